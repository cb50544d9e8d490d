package com.dallalor.fragment;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.robolectric.shadows.ShadowDialog;

/** The user's steps in the left menu, shared by the account, third-party and VIP tests. */
final class Account {
    private Account() {
    }

    /** Starts the app, lets the player start, and opens the left menu as the player's menu button does. */
    static MainActivity openMenu() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The menu is opened only once playback has begun, which may take up to 30 s.
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 30000));
        main.showMenu();
        idle();
        return main;
    }

    static void idle() {
        // The condition already holds and no wait is allowed; called after each click so the
        // step's UI work settles before the next lookup.
        AppHost.await(() -> true, 0);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    static View view(MainActivity main, int id) {
        // Ids are looked up inside the menu frame only, so the same id elsewhere in the activity
        // is never picked up.
        return main.findViewById(R.id.menu_frame).findViewById(id);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    static void click(MainActivity main, int id) {
        view(main, id).performClick();
        idle();
    }

    static void type(MainActivity main, int id, String text) {
        ((TextView) view(main, id)).setText(text);
    }

    /** The menu header's picture is the one the image loader loaded from {@code url}. */
    static boolean headerShows(MainActivity main, String url) {
        Drawable shown = ((ImageView) view(main, R.id.user_header)).getDrawable();
        // The header must hold a bitmap drawable whose bitmap is the very one the loader cached
        // for url, not merely an equal picture.
        return shown instanceof BitmapDrawable && MemoryCacheUtil.findCachedBitmapsForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) shown).getBitmap());
    }

    /** A phone number no test used yet (the registration takes phone numbers). */
    static String newPhone() {
        // "139" plus eight zero-padded digits of nanoTime, always 11 characters; for example,
        // 1234567890123 % 10^8 = 67890123 gives "13967890123".
        return String.format("139%08d", System.nanoTime() % 100000000L);
    }

    /** Registers from the menu or the log-in page, and ends on the log-in page. */
    static void register(MainActivity main, String name, String pwd) {
        // On the log-in page the link is regist_tv; anywhere else the menu's register entry is
        // used.
        if (!(shown(main) instanceof RegistFragment)) {
            click(main, shown(main) instanceof LoginFragment ? R.id.regist_tv : R.id.menu_regist);
        }
        type(main, R.id.phone_no, name);
        type(main, R.id.pass, pwd);
        type(main, R.id.re_pass, pwd);
        click(main, R.id.regist_btn);
        // A successful registration lands on the log-in page; the caller's next step relies on it.
        assertTrue(AppHost.await(() -> shown(main) instanceof LoginFragment, 5000));
    }

    /** Fills the log-in page (opened from the menu when needed) and taps the button. */
    static void logIn(MainActivity main, String name, String pwd) {
        if (!(shown(main) instanceof LoginFragment)) {
            click(main, R.id.menu_login_btn);
        }
        type(main, R.id.user_name, name);
        type(main, R.id.user_pass, pwd);
        click(main, R.id.login_btn);
    }

    /** A new user registered and logged in; the nickname question answered "later"; back on the menu. */
    static String newUser(MainActivity main, String pwd) {
        String name = newPhone();
        register(main, name, pwd);
        logIn(main, name, pwd);
        assertTrue(AppHost.await(() -> MyApp.get().isLogin(), 5000));
        // The first log-in asks for a nickname; cancelling keeps the phone number as the name.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(AppHost.await(() -> shown(main) instanceof MenuFragment, 3000));
        return name;
    }
}
