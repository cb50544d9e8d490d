// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
// A Weibo share message; the app sends text only.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
}
