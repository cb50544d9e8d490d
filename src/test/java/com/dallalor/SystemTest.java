/*
 * Robolectric tests for how the app reacts to phone calls, to mobile data and lost networks, to
 * the back key and exit, and to first-run guides. launchOn sets the active network before the
 * activity is built. shown waits for a dialog by its text, and guide reads the help picture from
 * whichever GuidDialog is showing. Messages are matched against the exact strings in the
 * constants, and pictures by resource id.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.dallalor.activities.MainActivity;
import com.dallalor.dialog.GuidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Job 21: phone calls, mobile data, offline mode, the exit dialog and the first-run guides. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * The exact texts of the mobile-data dialog, the offline dialog and the toast for no offline
     * tracks; dialogs and toasts are found by comparing against these.
     */
    private static final String MOBILE = "当前网络环境试听会产生流量费用";
    private static final String OFFLINE = "没有检测到任何网络环境客户端将开启离线模式";
    private static final String NO_OFFLINE_TRACKS = "没有离线资源可播放";

    /** Starts the app as AppHost.launch does, but on mobile data or (type -1) with no network. */
    private static MainActivity launchOn(int type) {
        AppHost.prepare();
        ConnectivityManager cm = (ConnectivityManager) MyApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, the offline case. Any other type gives a
        // connected network of that type, subtype 0, marked available.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The activity is built only after the network is set, so its first network check already
        // sees that network.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runHost();
        return main;
    }

    private static Dialog shown(String text) {
        // The text doubles as the assertion message, so a missing dialog names itself in the
        // failure.
        assertTrue(text, AppHost.await(() -> AppHost.dialogShowing(text) != null, 20000));
        return AppHost.dialogShowing(text);
    }

    private static void awaitPlaying() {
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 20000));
    }

    private static void back(MainActivity main) {
        // Only the key-down event is sent, and the 100 ms wait lets the app react before the
        // caller checks.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.await(() -> false, 100);
    }

    private static int picture(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static ImageView guideImage() {
        // Every dialog shown so far is scanned, and the first GuidDialog still showing wins.
        // Dismissed guides are skipped, so null means no guide is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof GuidDialog && dialog.isShowing()) {
                return (ImageView) dialog.findViewById(R.id.first_image);
            }
        }
        return null;
    }

    /** The guide picture on screen, 0 when no guide shows. */
    private static int guide() {
        // guideImage is called twice, once to test for null and once to read the picture; both
        // calls find the same dialog while nothing changes in between.
        return guideImage() == null ? 0 : picture(guideImage());
    }

    @Test
    public void phoneCallPausesMusic() {
        MainActivity main = AppHost.launch(MainActivity.class);
        awaitPlaying();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) MyApp.get().getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing alone pauses: the play button's icon turns back to ctrl_play and the playing
        // flag clears.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ImageView play = (ImageView) main.findViewById(R.id.ctrl_play);
        assertTrue(AppHost.await(() -> picture(play) == R.drawable.ctrl_play, 5000));
        assertFalse(MyApp.get().isPlaying());

        play.performClick();
        awaitPlaying();
        // An answered call also pauses, checked right after playback resumed.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);	// a call taken
        assertFalse(MyApp.get().isPlaying());
    }

    @Test
    public void mobileDataAsksBeforePlaying() {
        launchOn(ConnectivityManager.TYPE_MOBILE);
        Dialog notice = shown(MOBILE);
        // On mobile data nothing plays until the dialog is confirmed.
        assertFalse(MyApp.get().isPlaying());
        notice.findViewById(R.id.submit_btn).performClick();
        awaitPlaying();
        assertFalse(notice.isShowing());
    }

    @Test
    public void mobileDataAsksUntilToldNotTo() {
        MainActivity main = launchOn(ConnectivityManager.TYPE_MOBILE);
        // Cancelling closes the dialog and leaves the music stopped.
        shown(MOBILE).findViewById(R.id.cancel_btn).performClick();
        AppHost.await(() -> false, 500);
        assertNull(AppHost.dialogShowing(MOBILE));
        assertFalse(MyApp.get().isPlaying());

        main.findViewById(R.id.ctrl_play).performClick();	// asked again, this once
        shown(MOBILE).findViewById(R.id.submit_btn).performClick();
        awaitPlaying();
        main.findViewById(R.id.ctrl_play).performClick();
        main.findViewById(R.id.ctrl_next).performClick();	// the next track asks again: the box stays off
        Dialog notice = shown(MOBILE);
        notice.findViewById(R.id.check_box).performClick();	// don't ask again
        notice.findViewById(R.id.submit_btn).performClick();
        awaitPlaying();

        // With the box ticked, a later skip plays without any dialog.
        main.findViewById(R.id.ctrl_play).performClick();
        main.findViewById(R.id.ctrl_next).performClick();
        awaitPlaying();
        assertNull(AppHost.dialogShowing(MOBILE));
    }

    @Test
    public void offlineModeNotice() {
        // With no network at all, the offline dialog shows first.
        launchOn(-1);
        shown(OFFLINE).findViewById(R.id.submit_btn).performClick();	// plays the downloaded tracks: none here
        assertTrue(AppHost.await(() -> NO_OFFLINE_TRACKS.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the offline choice, the play key is -3.
        assertEquals(-3, MyApp.get().getPlayMusicKey());
    }

    /** Both notices turned off: offline, the list or an online track turns to the downloads, none here, and says so. */
    @Test
    public void offlineNoticeOffTellsOfNoDownloads() {
        MainActivity main = launchOn(ConnectivityManager.TYPE_MOBILE);
        Dialog mobile = shown(MOBILE);
        // Ticking the box before confirming stops the mobile dialog from asking again in this
        // test.
        mobile.findViewById(R.id.check_box).performClick();
        mobile.findViewById(R.id.submit_btn).performClick();
        awaitPlaying();
        ConnectivityManager cm = (ConnectivityManager) MyApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is taken away while music plays, so the next skip meets the offline case.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.ctrl_next).performClick();
        Dialog offline = shown(OFFLINE);
        offline.findViewById(R.id.check_box).performClick();
        ShadowToast.reset();
        offline.findViewById(R.id.submit_btn).performClick();
        // The toast count must rise by exactly one per action, to 1, 2 and 3. Each offline attempt
        // shows the message once, and no action shows it twice.
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == 1 && NO_OFFLINE_TRACKS.equals(ShadowToast.getTextOfLatestToast()), 10000));
        main.findViewById(R.id.ctrl_next).performClick();	// the empty list loads again, offline
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == 2 && NO_OFFLINE_TRACKS.equals(ShadowToast.getTextOfLatestToast()), 10000));
        main.playTrack(MyApp.get().getRadioMusicDatas(-5).get(0), -5);	// a recommended track, as its row plays it
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == 3 && NO_OFFLINE_TRACKS.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void exitDialog() {
        MainActivity main = AppHost.launch(MainActivity.class);
        awaitPlaying();
        back(main);
        // Confirming exit finishes the activity, kills the process and leaves no notification.
        shown(main.getString(R.string.sure_exit_app)).findViewById(R.id.submit_btn).performClick();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        NotificationManager nm = (NotificationManager) MyApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void backClosesMenuFirstAndExitCanBeCancelled() {
        MainActivity main = AppHost.launch(MainActivity.class);
        String ask = main.getString(R.string.sure_exit_app);
        main.getMainTopFragment().getBackIV().performClick();	// the left menu
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // With the menu open, back only closes it, and no exit dialog appears.
        back(main);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertNull(AppHost.dialogShowing(ask));

        back(main);
        Dialog exit = shown(ask);
        // Cancelling the exit dialog closes it and keeps the activity running.
        exit.findViewById(R.id.cancel_btn).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstRunGuidesShowOnce() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The play guide shows by itself on first launch, and one tap dismisses it.
        assertTrue(AppHost.await(() -> guide() == R.drawable.help_play, 5000));
        guideImage().performClick();	// tapped away
        assertEquals(0, guide());

        main.showSecondaryMenu();	// the right menu, first time
        assertTrue(AppHost.await(() -> guide() == R.drawable.help_add, 5000));
        guideImage().performClick();
        main.showContent();
        // The second time the right menu opens, no guide appears.
        main.showSecondaryMenu();	// second time: no guide
        AppHost.await(() -> false, 200);
        assertEquals(0, guide());

        main.findViewById(R.id.dallalor_reco).performClick();	// a track list, first time
        assertTrue(AppHost.await(() -> guide() == R.drawable.help_trackop, 5000));
        guideImage().performClick();
        backFromList(main);
        main.findViewById(R.id.dallalor_reco).performClick();
        AppHost.await(() -> false, 200);
        assertEquals(0, guide());
        backFromList(main);
    }

    /** Back from a track list to the right menu (list views left on screen would be laid out by later tests). */
    private static void backFromList(MainActivity main) {
        // The back button is looked up inside the secondary menu, where the track list is shown.
        main.getSlidingMenu().getSecondaryMenu().findViewById(R.id.back_btn).performClick();
        AppHost.await(() -> false, 200);
    }
}
