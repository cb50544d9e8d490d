// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /** values: "uid" and "access_token" (read with Oauth2AccessToken.parseAccessToken) */
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
