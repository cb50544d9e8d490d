/*
 * Binds two third-party accounts to a new user and logs in with each, using the Account helpers on
 * MainActivity's menu. The first test registers a user, binds both links from the user info page,
 * logs out, and then logs in once through each link, expecting the registered login name and a
 * return to MenuFragment. The second starts as a guest and expects the unbound-account toast, no
 * login and the login page still shown. Toasts are read through ShadowToast and backend calls
 * through AppHost.calledOverTls.
 */
package com.dallalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: bind Weibo and QQ to an account, then log in with them; an unbound account is refused. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {

    @Test
    public void bindThenLogInWithQQAndWeibo() {
        MainActivity main = Account.openMenu();
        String name = Account.newUser(main, "secret1");
        Account.click(main, R.id.user_info);
        for (int link : new int[] { R.id.link_qq, R.id.link_sina }) {
            // Resetting first makes await see only this link's toast, not the success toast left
            // by the previous one.
            ShadowToast.reset();
            Account.click(main, link);
            assertTrue(AppHost.await(() -> "绑定成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
        assertTrue(AppHost.calledOverTls("m=user&a=bindAccount"));
        Account.click(main, R.id.login_out_btn);
        assertFalse(MyApp.get().isLogin());

        Account.click(main, R.id.menu_login_btn);
        Account.click(main, R.id.login_qq);
        // The QQ login completes asynchronously, hence the wait before reading the login name.
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
        assertEquals(name, MyApp.get().getUserLoginName());
        assertTrue(AppHost.calledOverTls("m=user&a=connectThirdParty"));
        // After login the menu fragment comes back, showing the bound account's name.
        assertTrue(AppHost.await(() -> Account.shown(main) instanceof MenuFragment, 3000));
        assertEquals(name, Account.text(main, R.id.user_name));

        Account.click(main, R.id.user_info);
        Account.click(main, R.id.login_out_btn);
        // The second login goes through menu_other_link from the menu instead of the login page.
        Account.click(main, R.id.menu_other_link);
        Account.click(main, R.id.link_sina);
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
        assertEquals(name, MyApp.get().getUserLoginName());
        assertTrue(AppHost.await(() -> Account.shown(main) instanceof MenuFragment, 3000));
    }

    @Test
    public void unboundAccountRefused() {
        MainActivity main = Account.openMenu();
        Account.click(main, R.id.menu_login_btn);
        Account.click(main, R.id.login_sina);
        assertTrue(AppHost.await(() -> "该账户未绑定！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(MyApp.get().isLogin());
        // A refused login leaves the login page in place.
        assertTrue(Account.shown(main) instanceof LoginFragment);
    }
}
