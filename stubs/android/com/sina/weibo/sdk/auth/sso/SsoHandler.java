// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
// Plain sign-in: authorize completes (on the main thread, after the call returns) with a Bundle holding
// "uid" = this device's Weibo account (made once, then kept in the shared preferences
// "third_party_accounts" under "sina", the same account the Umeng stand-in gives for SHARE_MEDIA.SINA)
// and a new "access_token". No Weibo server or client is involved.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    private final Activity activity;

    /**
     * The WeiboAuth argument is ignored here; in the SDK its app key and redirect page drive the
     * sign-in.
     */
    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("uid", accountId());
                values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                listener.onComplete(values);
            }
        });
    }

    /** nothing is pending on another activity's result */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private String accountId() {
        SharedPreferences sp = activity.getSharedPreferences("third_party_accounts", Context.MODE_PRIVATE);
        String uid = sp.getString("sina", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("sina", uid).commit();
        }
        return uid;
    }
}
