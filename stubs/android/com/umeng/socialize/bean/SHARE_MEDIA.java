// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// The platforms the app signs in with or shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, SINA, TENCENT, WEIXIN, WEIXIN_CIRCLE
}
