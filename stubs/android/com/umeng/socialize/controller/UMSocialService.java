// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// A plain sign-in/share service, no third-party server:
// - doOauthVerify completes with a Bundle holding "uid" and "access_token": the uid is this device's
//   account for the platform (made once, then kept in the shared preferences "third_party_accounts"),
//   the token is new each time;
// - getPlatformInfo answers status 200 with "openid" = that same uid;
// - directShare reports status 200 (nothing is posted anywhere); shareSms hands the text to the system's SMS app.
// The listeners are called on the main thread, after the call returns.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QZoneShareContent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {

    private final SocializeConfig config = new SocializeConfig();
    private final SocializeEntity entity = new SocializeEntity();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String shareContent;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setAppWebSite(SHARE_MEDIA platform, String url) {
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareMedia(QZoneShareContent media) {
    }

    public void doOauthVerify(final Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMAuthListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                Bundle value = new Bundle();
                value.putString("uid", accountId(context, platform));
                value.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(final Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMDataListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("openid", accountId(context, platform));
                listener.onComplete(200, info);
            }
        });
    }

    public void directShare(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.SnsPostListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(platform, 200, entity);
            }
        });
    }

    public void shareSms(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", shareContent);
        context.startActivity(intent);
    }

    /** 本机在该平台的账号 id：第一次生成，之后不变 */
    private static String accountId(Context context, SHARE_MEDIA platform) {
        SharedPreferences sp = context.getSharedPreferences("third_party_accounts", Context.MODE_PRIVATE);
        String key = platform.name().toLowerCase();
        String uid = sp.getString(key, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString(key, uid).commit();
        }
        return uid;
    }
}
