/*
 * Shows a full-screen dialog whose WebView POSTs order details to the pay page. When the dialog is
 * dismissed, it posts a caller-supplied Runnable on a caller-supplied Handler. Callers set the
 * handler and runnable and then call setPerchaseParams to start loading.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallalor.R;

/**
 * 支付的dialog：在WebView里打开订单的支付页面，关闭时通知调用者刷新VIP信息
 */
public class PerchaseDialog extends Dialog {
    private static final String PAY_URL = "https://api.audiohub.example/index.php?m=user&a=pay";

    private WebView webView;
    private Handler parentHandler;
    private Runnable parentRunnable;

    public PerchaseDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_perchase);
        // Set after setContentView so that the window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = (WebView) findViewById(R.id.perchase_webview);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Both the handler and the runnable must have been set; otherwise dismissal
                // notifies nobody.
                if (parentHandler != null && parentRunnable != null) {
                    parentHandler.post(parentRunnable);
                }
            }
        });
    }

    public void setParentHandler(Handler handler) {
        this.parentHandler = handler;
    }

    public void setParentRunnable(Runnable runnable) {
        this.parentRunnable = runnable;
    }

    public void setPerchaseParams(String orderId, String sessionId, String uid, String fee) {
        // Builds an application/x-www-form-urlencoded body. Each value is encoded and null becomes
        // empty; for example an orderId of "a b" is sent as orderid=a+b.
        String postData = "orderid=" + encode(orderId) + "&session_id=" + encode(sessionId)
                + "&uid=" + encode(uid) + "&fee=" + encode(fee);
        // After encoding the body is ASCII, so the platform default charset used by getBytes gives
        // the same bytes.
        webView.postUrl(PAY_URL, postData.getBytes());
    }

    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
