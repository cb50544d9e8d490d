// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    /** is the Weibo client (com.sina.weibo) installed? */
    boolean isWeiboAppInstalled();

    boolean registerApp();

    /** hands the request's text on to an app that shares it; true when handed on */
    boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
