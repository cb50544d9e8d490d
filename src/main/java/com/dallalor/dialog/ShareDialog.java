/*
 * Shows a dialog of share buttons and sends shareContent or urlContent to the target behind each
 * clicked button. The QR button closes this dialog and opens a QRDialog for urlContent, and the
 * copy button puts urlContent on the clipboard. The Weibo button posts text through the Weibo SDK;
 * if no access token is stored, it authorizes first and AuthListener sends the text once a valid
 * token arrives. QZONE, TENCENT and both WEIXIN buttons go through share(), which loads content
 * into the shared Umeng controller and then calls directShare. The SMS button also uses that
 * controller. The hosting context must be a BaseActivity, because it supplies Sina authorization
 * and the Weibo share API.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;

/**
 * 分享的dialog
 *
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Cast from the constructor's Context, so building this dialog from any other Context throws
     * ClassCastException.
     */
    private BaseActivity mContext;
    private boolean isYunbo = false;
    private boolean isQR;
    /**
     * Bound to the thread that builds the dialog; the clipboard toast is posted through it.
     */
    private Handler handler = new Handler();
    private String shareContent;
    private String imageUrl;
    /**
     * One Umeng social service keyed "com.umeng.share"; each share writes its content into it
     * before sending, so the latest click's content wins.
     */
    UMSocialService mController;
    private String urlContent;

    /**
     * Leaves shareContent and urlContent null, so share actions send null text and the QR and copy
     * actions use a null URL.
     */
    public ShareDialog(Context context, int theme) {
        super(context, theme);
        mContext = (BaseActivity) context;
        mController = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);

    }

    /**
     * urlConent becomes the URL for QR, clipboard and QZONE target; shareContent is the text for
     * every platform.
     */
    public ShareDialog(Context context, int theme, String shareContent,
            String urlConent, String imageUrl, boolean isYunbo, boolean isQR) {
        super(context, theme);
        mContext = (BaseActivity) context;
        this.urlContent = urlConent;
        this.shareContent = shareContent;
        this.isYunbo = false;
        this.isQR = isQR;
        this.mController = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // Listeners are attached before the visibility checks, so hiding a button only stops users
        // from reaching it.
        findViewById(R.id.share_show_qr).setOnClickListener(this);
        findViewById(R.id.share_yunbo).setOnClickListener(this);
        if (isYunbo) {
            findViewById(R.id.share_yunbo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.share_yunbo).setVisibility(View.GONE);
        }
        if (isQR) {
            findViewById(R.id.share_show_qr).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.share_show_qr).setVisibility(View.GONE);
        }
        findViewById(R.id.share_qq_weibo).setOnClickListener(this);
        // Always hidden, so the TENCENT branch in onClick cannot be reached from this layout.
        findViewById(R.id.share_qq_weibo).setVisibility(View.GONE);
        findViewById(R.id.share_weixin_friend).setOnClickListener(this);
        findViewById(R.id.share_message).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_qqzone).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_copy_url).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_show_qr:
                // Dismissed first so the QR dialog replaces this one instead of stacking over it.
                dismiss();
                QRDialog qrDialog = new QRDialog(mContext, R.style.MyDialog,
                        urlContent);
                qrDialog.show();
                break;
            case R.id.share_yunbo:
                Toast.makeText(mContext, "这个怎么搞!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_weibo:
                // A stored token means the user has already authorized, so the text goes straight
                // to Weibo; otherwise sendMultiMessage runs later from AuthListener.onComplete.
                if (MyApp.get().getAccessToken() != null) {
                    sendMultiMessage(shareContent);
                } else {
                    mContext.authSina(new AuthListener());
                }
                break;
            case R.id.share_qq_weibo:
                share(SHARE_MEDIA.TENCENT);
                break;
            case R.id.share_qqzone:
                share(SHARE_MEDIA.QZONE);
                break;
            case R.id.share_weixin:
                // The WEIXIN circle handler is registered again on every click, and its title is
                // set to shareContent before sharing.
                UMWXHandler circleHandler = mController.getConfig()
                        .supportWXCirclePlatform(mContext,
                                mContext.getString(R.string.weixin_id),
                                "http://share-site.example");
                circleHandler.setCircleTitle(shareContent);
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.share_weixin_friend:
                UMWXHandler wxHandler = mController.getConfig()
                        .supportWXPlatform(mContext,
                                mContext.getString(R.string.weixin_id),
                                "http://share-site.example");
                wxHandler.setWXTitle(shareContent);
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.share_message:
                // SMS reads its text from the controller, so it must be set here and not through
                // share().
                mController.setShareContent(shareContent);
                mController.shareSms(mContext);
                break;
            case R.id.share_copy_url:
                ClipboardManager cmb = (ClipboardManager) MyApp.get().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                cmb.setText(urlContent);
                // Posted through the handler instead of shown straight away, so the toast is
                // queued on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApp.get(), "已经复制到系统剪切板！",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * QZONE gets a rich item with title, target URL, site and launcher icon; every other platform
     * gets only shareContent as plain text. Either way the controller is filled before directShare
     * reads it.
     */
    private void share(SHARE_MEDIA shareTo) {
        if (shareTo.equals(SHARE_MEDIA.QZONE)) {
            QZoneShareContent qqShareContent = new QZoneShareContent();
            qqShareContent.setShareContent(shareContent);
            qqShareContent.setTargetUrl(urlContent);
            qqShareContent.setTitle("来自诠音");
            qqShareContent.setAppWebSite("http://share-site.example/");
            qqShareContent.setShareImage(new UMImage(mContext, R.drawable.ic_launcher));
            mController.setShareMedia(qqShareContent);
        } else {
            mController.setShareContent(shareContent);

        }
        mController.directShare(mContext, shareTo, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,
                    SocializeEntity entity) {
                // The Umeng listener reports 200 for success; any other code, such as a cancel or
                // network error, shows the failure toast.
                if (eCode == 200) {
                    Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Wraps the text in a single TextObject and sends it through the activity's Weibo share API
     * without waiting for a result.
     */
    private void sendMultiMessage(String shareContent) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = new TextObject();
        weiboMessage.textObject.text = shareContent;
        // 发送多消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id, so each send
        // gets its own id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mContext.getmWeiboShareAPI().sendRequest(
                request);
    }

    /**
     * Receives the result of the Sina authorization started from the Weibo button; cancel and
     * error show the same failure toast.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid session is saved to the app, so the next Weibo click skips
            // authorization, and then the pending text is sent.
            if (mAccessToken.isSessionValid()) {
                MyApp.get().writeSinaAccessToken(mAccessToken);
                sendMultiMessage(shareContent);
            } else {
                Toast.makeText(mContext, "授权失败！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(mContext, "授权失败！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext, "授权失败！", Toast.LENGTH_SHORT).show();
        }

    }

}
