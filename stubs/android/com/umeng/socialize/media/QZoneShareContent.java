// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// What a QZone share carries (the stand-in's share sends nothing, so it is not kept).
package com.umeng.socialize.media;

public class QZoneShareContent {

    public void setShareContent(String shareContent) {
    }

    public void setTargetUrl(String targetUrl) {
    }

    public void setTitle(String title) {
    }

    public void setAppWebSite(String appWebSite) {
    }

    public void setShareImage(UMImage shareImage) {
    }
}
