/*
 * Buys VIP through the menu's purchase page using the Account helpers. order picks the three-month
 * term, checks the price, presses pay and returns the PerchaseDialog it opened. The paid test
 * grants VIP on the backend's test endpoint before dismissing the dialog, while the unpaid test
 * dismisses it at once. Closing the dialog makes the app reload the VIP state, which console_title
 * and, after perchase_back, myvip_info show.
 */
package com.dallalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.dallalor.dialog.PerchaseDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: buy VIP from the menu: the order, the payment page, the VIP state refreshed when it closes. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    @Test
    public void orderPaymentPageAndVipRefreshed() throws Exception {
        MainActivity main = Account.openMenu();
        Account.newUser(main, "secret1");
        Dialog payment = order(main);
        // the payment stand-in never pays: the test grants VIP as a completed payment would
        HttpURLConnection grant = (HttpURLConnection) new URL(
                "http://api.dallalor.com/test/grantVip?uid=" + MyApp.get().getUserID()).openConnection();
        // A 200 reply means the grant was recorded, and it must come before dismiss, whose refresh
        // is what gets checked.
        assertEquals(200, grant.getResponseCode());
        payment.dismiss();
        TextView title = (TextView) main.findViewById(R.id.console_title);
        // The console title turns to VIP once the refresh after dismissing has arrived.
        assertTrue(AppHost.await(() -> "VIP".equals(title.getText().toString()), 5000));
        Account.click(main, R.id.perchase_back);
        // idle lets pending work run before the info text is read.
        Account.idle();
        // The VIP info line reports the days remaining on the granted membership.
        assertEquals("VIP,还有30天到期", Account.text(main, R.id.myvip_info));
    }

    @Test
    public void unpaidOrderLeavesUserNonVip() {
        MainActivity main = Account.openMenu();
        Account.newUser(main, "secret1");
        order(main).dismiss();
        // A non-null VipData shows the refresh has finished, so the title read next is its result.
        assertTrue(AppHost.await(() -> MyApp.get().getVipData() != null, 5000));
        assertEquals("美乐", ((TextView) main.findViewById(R.id.console_title)).getText().toString());
        Account.click(main, R.id.perchase_back);
        Account.idle();
        assertEquals("您不是vip,不能享受高音质服务", Account.text(main, R.id.myvip_info));
    }

    /** Opens the purchase page from the menu, picks three months, pays: the payment page opens. */
    private static Dialog order(MainActivity main) {
        Account.click(main, R.id.menu_vip_buy);
        ((SeekBar) Account.view(main, R.id.seekBar1)).setProgress(3);
        assertEquals("57.00", Account.text(main, R.id.charge_actrue));
        Account.click(main, R.id.charge_btn);
        // Both checks are needed: the latest dialog must be a PerchaseDialog and must still be
        // showing.
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof PerchaseDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }
}
