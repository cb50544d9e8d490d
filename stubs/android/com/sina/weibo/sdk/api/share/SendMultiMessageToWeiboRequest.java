// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
// A share request for IWeiboShareAPI.sendRequest.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
