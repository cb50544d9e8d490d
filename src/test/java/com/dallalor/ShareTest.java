/*
 * Robolectric tests for the share dialog opened from the player. openShare launches the app, waits
 * for a playing track, opens the dialog and builds the URL every share must carry from that
 * track's ID. The static main field keeps the activity, so weibo and the tests can read the
 * intents it started. Each button is checked through what it leaves behind: a started intent, a
 * toast, clipboard text, or a QR image decoded back with ZXing.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dallalor.activities.MainActivity;
import com.dallalor.dialog.QRDialog;
import com.dallalor.dialog.ShareDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 20: sharing the playing track. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Shared so that helpers and tests read started activities from the same activity's shadow.
     */
    private static MainActivity main;

    /** Launches, waits for the first track and opens the player's share dialog; answers the track's share URL. */
    private static String openShare() {
        main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.await(() -> MyApp.get().getCurrectMusicData() != null && MyApp.get().isPlaying(), 20000));
        main.findViewById(R.id.trackop_share).performClick();
        // The latest dialog must be a ShareDialog, so the click opened the share dialog and not
        // some other dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        return "http://m.musicbox.example/d/track/" + MyApp.get().getCurrectMusicData().get_ID();
    }

    private static Intent weibo(Dialog share) {
        share.findViewById(R.id.share_weibo).performClick();
        // A one-element array lets the lambda store the started intent, which it could not assign
        // to a local variable.
        Intent[] chooser = new Intent[1];
        assertTrue(AppHost.await(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null, 5000));
        // The started activity is a chooser, and the actual post is the intent wrapped in its
        // EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTheTrack() throws Exception {
        String url = openShare();
        Dialog share = ShadowDialog.getLatestDialog();

        Intent post = weibo(share);	// signs in to Weibo first
        assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        for (int id : new int[] {R.id.share_weixin, R.id.share_weixin_friend, R.id.share_qqzone}) {
            // Toasts are reset before each click, so a toast left by the previous button cannot
            // satisfy the wait.
            ShadowToast.reset();
            share.findViewById(id).performClick();
            assertTrue(AppHost.await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
        share.findViewById(R.id.share_message).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The message button starts a SENDTO intent whose sms_body ends with the track URL.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith(url));

        share.findViewById(R.id.share_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) MyApp.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getText().toString());

        share.findViewById(R.id.share_show_qr).performClick();
        // Showing the QR code closes the share dialog and opens a QRDialog in its place.
        assertFalse(share.isShowing());
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof QRDialog && qr.isShowing());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels feed ZXing's luminance source and binarizer, and the QR reader
        // must decode exactly the track URL.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void weiboSignsInOnce() {
        openShare();
        Dialog share = ShadowDialog.getLatestDialog();
        weibo(share);
        // The first weibo click signs in and leaves a token in MyApp.
        Oauth2AccessToken token = MyApp.get().getAccessToken();
        assertNotNull(token);
        share.findViewById(R.id.share_weibo).performClick();	// signed in: handed over at once
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // assertSame compares identity, so the second click reused the stored token object instead
        // of signing in again.
        assertSame(token, MyApp.get().getAccessToken());
    }

    /** A share dialog made without content shares as well. */
    @Test
    public void dialogWithoutContentShares() {
        main = AppHost.launch(MainActivity.class);
        // Built with only a style, the dialog has no track to share, yet its share button must
        // still report success.
        ShareDialog share = new ShareDialog(main, R.style.MyDialog);
        share.show();
        share.findViewById(R.id.share_qqzone).performClick();
        assertTrue(AppHost.await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
