/*
 * Drives the right menu's add-radio page end to end under Robolectric, using the static helpers of
 * RightMenuTest to log in, find rows and query the backend. One path walks the category levels by
 * clicking rows; after each click AppHost.await waits until the expected fragment and row appear
 * in the right frame. The other path presses a scan button, feeds a generated QR image through
 * CaptureActivity's camera preview, and hands the activity's result back to the main activity.
 * Subscriptions are checked both on screen and in the backend's getUserRadio list for the
 * logged-in user, and the main field lets the @After hook close the menu.
 */
package com.dallalor.fragment;

import static com.dallalor.fragment.RightMenuTest.find;
import static com.dallalor.fragment.RightMenuTest.login;
import static com.dallalor.fragment.RightMenuTest.openRightMenu;
import static com.dallalor.fragment.RightMenuTest.right;
import static com.dallalor.fragment.RightMenuTest.row;
import static com.dallalor.fragment.RightMenuTest.text;
import static com.dallalor.fragment.RightMenuTest.ids;
import static com.dallalor.fragment.RightMenuTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.CaptureActivity;
import com.dallalor.activities.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Job 7: adding a radio from the category tree or by scanning a QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddRadioTest {
    /**
     * Activity of the running test; it stays null if the test fails before openRightMenu returns,
     * and then closeMenu does nothing.
     */
    private MainActivity main;

    @After
    public void closeMenu() {
        if (main != null) {
            main.showContent();
        }
    }

    @Test
    public void subscribeFromTheCategoriesThenPlayTheRadio() throws Exception {
        // login returns the user id at index 0 and the session id at index 1; only the id is
        // needed here to query the backend.
        String[] user = login();
        main = openRightMenu();
        // The radio is read from the catalogue file first, so its id can be compared with the
        // backend's subscription list at the end.
        JSONObject radio = RightMenuTest.radio("浪漫主义电台");
        openAdd();
        // The category list fills asynchronously; waiting for a known top-level row keeps the
        // clicks below from missing their rows.
        assertTrue(AppHost.await(() -> find(v(main, R.id.radio_cate_list), "场景电台") != null, 10000));
        row(main, "风格电台").performClick();
        // A category that is not a last level opens AddFMNextFragment, whose title is the clicked
        // category.
        shows(AddFMNextFragment.class, "古典风格");
        assertEquals("风格电台", text(main, R.id.title));
        row(main, "古典风格").performClick();
        // A last level opens AddFMListFragment, whose header shows the level's name instead.
        shows(AddFMListFragment.class, "巴洛克电台");
        assertEquals("古典风格", text(main, R.id.add_fm_name));

        // Clicking a radio row subscribes the logged-in user and returns the menu to
        // MainRightFragment, where the radio appears in radio_list.
        row(main, "浪漫主义电台").performClick();
        assertTrue(AppHost.await(() -> right(main) instanceof MainRightFragment
                && find(v(main, R.id.radio_list), "浪漫主义电台") != null, 10000));
        // The fresh user must hold exactly this one radio, so an extra or repeated subscription
        // fails the equality.
        assertEquals(Arrays.asList(radio.getString("id")), ids(user[0], "getUserRadio"));
        row(main, "浪漫主义电台").performClick();
        // The first track, by catalogue order of the albums carrying the radio's tag, is the row
        // expected on the radio's track list.
        String first = RightMenuTest.tracksOf(radio).get(0).getString("nameCh");
        shows(RadioRightMusicListFragment.class, first);
        row(main, first).performClick();
        // Playback starts asynchronously; await polls until the app plays and the current track
        // has that name.
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying() && first.equals(MyApp.get().getCurrectMusicData().getNameCh()), 10000));
    }

    @Test
    public void lastLevelOpensTheRadiosOtherLevelsTheNextLevelAndAGuestMustLogIn() throws Exception {
        // No login in this test, so the user is a guest and the last click must be refused.
        main = openRightMenu();
        openAdd();
        assertTrue(AppHost.await(() -> find(v(main, R.id.radio_cate_list), "场景电台") != null, 10000));
        row(main, "场景电台").performClick();
        shows(AddFMNextFragment.class, "冥想");
        row(main, "冥想").performClick(); // a last level: its radios
        shows(AddFMListFragment.class, "冥想电台");

        // add_back returns to the top-level category list, which is awaited again before the
        // second walk.
        v(main, R.id.add_back).performClick();
        assertTrue(AppHost.await(() -> find(v(main, R.id.radio_cate_list), "场景电台") != null, 10000));
        row(main, "场景电台").performClick();
        shows(AddFMNextFragment.class, "夜晚");
        row(main, "夜晚").performClick(); // not a last level: the next level
        shows(AddFMNextFragment.class, "夜读");
        assertEquals("夜晚", text(main, R.id.title));
        row(main, "夜读").performClick();
        shows(AddFMListFragment.class, "阅读电台");

        row(main, "阅读电台").performClick();
        // The guest gets a toast instead of a subscription, and the next line checks that the page
        // was not left.
        assertEquals("请登陆后进行此项操作", ShadowToast.getTextOfLatestToast());
        assertTrue(right(main) instanceof AddFMListFragment);
    }

    @Test
    public void scanningASharedItemsCodeOffersItsRadio() throws Exception {
        String[] user = login();
        main = openRightMenu();
        openAdd();
        // The detail page's share URL must be mapped to its radio, listed on AddFMListFragment
        // under the info text.
        scan(R.id.qr_add, "http://m.melodyhub.example/d/instrument/4201"); // the detail page's share URL of the piano
        assertTrue(AppHost.await(() -> right(main) instanceof AddFMListFragment
                && text(main, R.id.qr_info).equals("扫描到乐器电台，点击添加"), 10000));
        // The right menu must still be open after the capture activity delivered its result.
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        row(main, "钢琴").performClick();
        assertTrue(AppHost.await(() -> right(main) instanceof MainRightFragment
                && find(v(main, R.id.radio_list), "钢琴电台") != null, 10000));
        // The subscription reached the backend: the fresh user's list holds only the piano radio.
        assertEquals(Arrays.asList(RightMenuTest.radio("钢琴电台").getString("id")), ids(user[0], "getUserRadio"));
    }

    @Test
    public void scanBranchesForeignCodeAndTrackCode() throws Exception {
        main = openRightMenu();
        openAdd();
        // A text that is not a recognised link leaves AddFMListFragment with the unrecognised-code
        // message and no radio rows.
        scan(R.id.qr_add, "hello, not a DallaLor link");
        assertTrue(AppHost.await(() -> right(main) instanceof AddFMListFragment
                && text(main, R.id.qr_info).equals("无法识别此二维码，请重新扫描"), 10000));
        // find matches substrings of shown TextViews, so null here means no listed row mentions a
        // radio at all.
        assertNull(find(v(main, R.id.add_fm_list), "电台"));

        // The fifth catalogue track; its id goes into the player's track share URL.
        JSONObject track = RightMenuTest.catalogue("tracks").get(4);
        // reqrsacn scans again from the result page the first scan left open.
        scan(R.id.reqrsacn, "http://m.musicbox.example/d/track/" + track.getString("id")); // the player's share URL of a track
        assertTrue(AppHost.await(() -> right(main) instanceof RadioRightMusicListFragment
                && find(v(main, R.id.music_list), track.optString("nameCh")) != null, 10000));
        // A scanned track goes to the head of the list under key -1, the key RightMenuTest's
        // temp-list test plays from.
        assertEquals(track.getString("id"), MyApp.get().getRadioMusicDatas(-1).get(0).get_ID());
    }

    /**
     * add_btn replaces the right frame's fragment with AddFMFragment; the test fails if it does
     * not appear within 5 s.
     */
    private void openAdd() {
        v(main, R.id.add_btn).performClick();
        assertTrue(AppHost.await(() -> right(main) instanceof AddFMFragment, 5000));
    }

    private void shows(Class<?> fragment, String rowText) {
        // The failure message names both the fragment class and the row, so a timeout shows which
        // page or row was missing.
        assertTrue(fragment.getSimpleName() + " with " + rowText, AppHost.await(() -> fragment.isInstance(right(main))
                && find(main.findViewById(R.id.right_frame), rowText) != null, 10000));
    }

    /** A scan: the camera activity started for a result sees the code in a preview frame; its result goes back. */
    private void scan(int button, String code) throws Exception {
        // The button must start CaptureActivity for a result; the intent is checked and then used
        // to build that activity.
        v(main, button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its camera is open before
        // the field is read.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The preview callback must be invoked on the exact Camera instance the activity holds,
        // which is only reachable through its private field.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        // Frames are sized from the preview size the activity configured, so the decoder gets the
        // buffer length it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes, hence *3/2;
        // an all-zero frame holds no code, so the activity must keep running.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // nothing in sight yet
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        // A decoded code finishes the capture activity, so only the second frame turns isFinishing
        // true.
        assertTrue(capture.isFinishing());
        // Passing the capture's result code and intent to main plays the part of Android
        // delivering onActivityResult to the caller.
        shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** A YUV (NV21) preview frame: the QR code in black on white amid the picture. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code square is three quarters of the shorter edge: a 640x480 preview gives side 360,
        // placed at left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Only the luma plane is filled; the chroma bytes after width*height stay zero, and the
        // decoder reads luminance.
        byte[] yuv = new byte[width * height * 3 / 2];
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels outside the centred square stay white, which gives the code a blank
                // margin around it.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                // Luma is row-major at y*width+x; (byte) 255 is stored as -1 but reads back as 255
                // unsigned.
                yuv[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return yuv;
    }
}
