// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// The service's configuration (UMSocialService.getConfig()). The platform registrations only configure
// the real SDK's clients, which the stand-in has none of, so they keep nothing.
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

public class SocializeConfig {

    public void supportQQPlatform(Activity activity, String appId, String targetUrl) {
    }

    public UMWXHandler supportWXPlatform(Context context, String appId, String targetUrl) {
        return new UMWXHandler();
    }

    public UMWXHandler supportWXCirclePlatform(Context context, String appId, String targetUrl) {
        return new UMWXHandler();
    }

    public void openQQZoneSso() {
    }

    public void openTencentWBSso() {
    }

    public void setTencentWBSsoHandler(TencentWBSsoHandler handler) {
    }

    public void setSsoHandler(QZoneSsoHandler handler) {
    }
}
