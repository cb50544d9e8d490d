// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// WeChat share settings: the titles only style the real SDK's WeChat message.
package com.umeng.socialize.controller;

public class UMWXHandler {

    public void setWXTitle(String title) {
    }

    public void setCircleTitle(String title) {
    }
}
