// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
// The app's Weibo registration (key, redirect page, scope), handed to SsoHandler; the stand-in's
// sign-in reaches no Weibo server, so it keeps nothing.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
