// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): only the members DallaLor calls.
// The share API hands the message's text to the system's share chooser (ACTION_SEND, text/plain),
// where the Weibo client, when installed, is one of the choices.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareAPI(context);
    }

    private static class ShareAPI implements IWeiboShareAPI {
        private final Context context;

        ShareAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp() {
            return true; // 没有客户端要注册
        }

        @Override
        public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, request.multiMessage.textObject.text);
            context.startActivity(Intent.createChooser(send, null));
            return true;
        }
    }
}
