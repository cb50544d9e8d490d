/*
 * Robolectric tests of the high-quality stream switch. A VIP gets the high-quality URL, a non-VIP
 * is refused at once, and a user whose VIP status lapses on the server after sign-in falls back to
 * the normal stream. VIP status is set through a test-only backend endpoint. Whether a stream
 * plays is judged by whether a file named by the MD5 of its URL exists under TEMP_PATH.
 */
package com.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallalor.activities.MainActivity;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Job 3: the high-quality stream switch, VIP only. */
@RunWith(RobolectricTestRunner.class)
public class HighQualityTest {
    static final String REFUSED = "对不起，此功能仅有VIP用户可以使用!";

    /** The test-only backend call that makes the user VIP for that many days (0: no longer VIP). */
    static void grantVip(String uid, int days) throws Exception {
        // With days set to 0 the user is no longer VIP. The extra argument is passed as null.
        HttpRequestUtil.sendGet("http://api.dallalor.com/test/grantVip?uid=" + uid + "&days=" + days, null);
    }

    /** Signs in a VIP, starts the player and waits until it knows the user is VIP. */
    static MainActivity startAsVip(String uid) throws Exception {
        grantVip(uid, 30);
        MainActivity main = PlayerTest.start();
        // The console title reading VIP shows the app has loaded the VIP state before the test
        // touches the switch.
        assertTrue(AppHost.await(() -> "VIP".equals(PlayerTest.text(main, R.id.console_title)), 15000));
        return main;
    }

    /** Whether the player caches (plays) the stream of this URL. */
    static boolean streams(String url) {
        // The name is the MD5 of the URL's bytes, so each distinct URL maps to its own file.
        return new File(FileUtil.TEMP_PATH, MD5.getMD5(url.getBytes())).exists();
    }

    @Test
    public void vipSwitchesToTheHighQualityStream() throws Exception {
        String uid = PlayerTest.signIn();
        MainActivity main = startAsVip(uid);
        main.findViewById(R.id.hq_on).performClick();
        assertTrue(ShadowToast.showedToast("正在为您切换高音质，请稍后"));
        // The icon switches to on right away, before the server confirms.
        assertEquals(R.drawable.hq_on, PlayerTest.imageRes(main, R.id.hq_on));
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("切换成功，将为您重新播放当前曲目"), 20000));

        Map<String, String> form = new HashMap<String, String>();
        form.put("id", PlayerTest.current());
        form.put("uid", uid);
        form.put("session_id", MyApp.get().getSessionID());
        // Asks the backend directly for the current track's high-quality URL with the same form
        // fields, so the test knows which file the player should have cached.
        String hq = new JSONObject(HttpRequestUtil.getHttpResponseStr(1,
                "http://api.dallalor.com/index.php?m=list&a=playHighQuolity", null, form)).getString("data");
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying() && streams(hq), 20000));
        // The normal stream's file must be absent, so the player fetched only the high-quality
        // stream.
        assertFalse(streams(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()));
    }

    @Test
    public void nonVipIsRefusedTheSwitch() throws Exception {
        PlayerTest.signIn();
        MainActivity main = PlayerTest.start();
        // Waiting for the VIP data means the refusal reflects a non-VIP answer, not data that has
        // not loaded yet.
        assertTrue(AppHost.await(() -> MyApp.get().getVipData() != null, 15000));
        main.findViewById(R.id.hq_on).performClick();
        assertTrue(ShadowToast.showedToast(REFUSED));
        assertFalse(MyApp.get().isHQMusic());
        assertEquals(R.drawable.hq_off, PlayerTest.imageRes(main, R.id.hq_on));
    }

    @Test
    public void expiredVipIsRefusedTheHighQualityStreamAndHearsTheNormalOne() throws Exception {
        String uid = PlayerTest.signIn();
        MainActivity main = startAsVip(uid);
        // VIP is revoked only on the server while the app still believes the user is VIP, so the
        // app attempts the switch and the server's answer decides it.
        grantVip(uid, 0);
        main.findViewById(R.id.hq_on).performClick();
        // The app must announce the fallback to normal quality instead of showing the success
        // toast.
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("本曲尚未有高音质文件，自动为您切换普通音质！"), 20000));
        assertFalse(ShadowToast.showedToast("切换成功，将为您重新播放当前曲目"));
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && streams(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID()), 20000));
    }
}
