/*
 * Checks registration, log-in and log-out from the left menu, and the menu header in each state.
 * The first test registers with a text-message code, first a wrong one and then the real one
 * fetched over HTTP. It then logs in and checks the header's name, picture, VIP line and visible
 * panels, and that the register, log-in and VIP list calls went over TLS. Finally it logs out. The
 * second test checks the toasts that refuse empty fields and a wrong password.
 */
package com.dallalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.dallalor.utils.HttpRequestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: register, log in, log out, the left menu's header; the log-in and registration rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerLogInAndOut() throws Exception {
        MainActivity main = Account.openMenu();
        // A guest sees this panel until someone logs in.
        assertEquals(View.VISIBLE, Account.view(main, R.id.menu_youke).getVisibility());
        Account.click(main, R.id.menu_find_pass);
        assertTrue(AppHost.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("http://www.musicsite.example"));
        ShadowDialog.getLatestDialog().dismiss();

        String name = Account.newPhone();
        Account.click(main, R.id.menu_regist);
        Account.type(main, R.id.phone_no, name);
        // Asking for a code turns the button into a countdown whose text ends with the expiry
        // phrase.
        Account.click(main, R.id.resend_message_btn);
        TextView codeBtn = (TextView) Account.view(main, R.id.resend_message_btn);
        assertTrue(AppHost.await(() -> codeBtn.getText().toString().endsWith("后验证码失效"), 5000));
        Account.type(main, R.id.pass, "secret1");
        Account.type(main, R.id.re_pass, "secret1");
        Account.type(main, R.id.message_auth_np, "wrong");
        // A wrong code is refused by the server with a toast.
        Account.click(main, R.id.regist_btn);
        assertTrue(AppHost.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The right code is fetched from a test endpoint for this phone number.
        Account.type(main, R.id.message_auth_np, HttpRequestUtil.sendGet("http://api.dallalor.com/test/checkCode?no=" + name, null));
        Account.click(main, R.id.regist_btn);
        assertTrue(AppHost.await(() -> Account.shown(main) instanceof LoginFragment, 5000));
        assertEquals("注册成功，请登陆", ShadowToast.getTextOfLatestToast());

        Account.logIn(main, name, "secret1");
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick(); // "set the nickname now?" - later
        assertTrue(AppHost.await(() -> Account.shown(main) instanceof MenuFragment
                && Account.text(main, R.id.myvip_info).equals("您不是vip,不能享受高音质服务"), 5000));
        assertEquals(View.GONE, Account.view(main, R.id.menu_youke).getVisibility());
        assertTrue(AppHost.calledOverTls("m=user&a=register") && AppHost.calledOverTls("m=user&a=login") && AppHost.calledOverTls("m=user&a=getMyVipList"));
        assertEquals(View.VISIBLE, Account.view(main, R.id.menu_regist_user).getVisibility());
        assertEquals(name, Account.text(main, R.id.user_name));
        // The head picture address must be an http one, and the header must show the image the
        // loader cached for it.
        assertTrue(AppHost.await(() -> MyApp.get().getUserHeadPicUrl().startsWith("http://")
                && Account.headerShows(main, MyApp.get().getUserHeadPicUrl()), 5000));

        Account.click(main, R.id.user_info);
        assertTrue(Account.shown(main) instanceof UserInfoSettingFragment);
        Account.click(main, R.id.login_out_btn);
        // Logging out from the user info page ends the session at once and returns to the menu
        // with the guest panel shown again.
        assertFalse(MyApp.get().isLogin());
        assertTrue(Account.shown(main) instanceof MenuFragment);
        assertEquals(View.VISIBLE, Account.view(main, R.id.menu_youke).getVisibility());
        assertEquals(View.GONE, Account.view(main, R.id.menu_regist_user).getVisibility());
    }

    @Test
    public void emptyOrWrongCredentialsRefused() {
        MainActivity main = Account.openMenu();
        String name = Account.newPhone();
        Account.click(main, R.id.menu_regist);
        Account.type(main, R.id.phone_no, name);
        // Registering with no password is refused locally and stays on the registration page.
        Account.click(main, R.id.regist_btn);
        assertEquals("手机号、密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(Account.shown(main) instanceof RegistFragment);

        Account.register(main, name, "secret1");
        // An empty password or an empty name each get the same local refusal.
        Account.logIn(main, name, "");
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        Account.logIn(main, "", "secret1");
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        Account.logIn(main, name, "wrong");
        // A wrong password gets the server's refusal: the user stays logged out on the log-in
        // page.
        assertTrue(AppHost.await(() -> "用户名或密码错误，请重新登陆!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(MyApp.get().isLogin());
        assertTrue(Account.shown(main) instanceof LoginFragment);
    }
}
