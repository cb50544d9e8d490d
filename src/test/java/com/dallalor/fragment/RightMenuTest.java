/*
 * Tests the play lists and subscribed radios in MainActivity's right menu, and provides the static
 * helpers AddRadioTest imports. login registers and logs in a new account on the backend and
 * stores it in MyApp. openRightMenu launches the activity, waits for playback and shows the menu.
 * v, text, row and find locate views under the right frame by laying the tree out at a fixed size
 * and walking it; swipeLeft and pullToRefresh send synthetic touch sequences. Expected content
 * comes from the catalogue JSON the backend serves, and backend state is read back through ids;
 * the assertions use play-list keys -1, -2 and -5 for the temp, favourite and recommended lists.
 */
package com.dallalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.utils.HttpRequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Job 6: the right menu's play lists and subscribed radios. */
@RunWith(RobolectricTestRunner.class)
public class RightMenuTest {

    /**
     * Activity of the running test; closeMenu skips it while it is null.
     */
    private MainActivity main;

    /** No list of this test is to be laid out after it. */
    @After
    public void closeMenu() {
        if (main != null) {
            main.showContent();
        }
    }

    @Test
    public void openRecommendedListAndPlayATrack() throws Exception {
        login();
        main = openRightMenu();
        // The second track marked rec; the recommended list is headed by these picks, so its row
        // is shown.
        JSONObject second = recommended().get(1);
        openList(main, R.id.dallalor_reco, "姜饼推荐");
        row(main, second.getString("nameCh")).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && second.optString("id").equals(MyApp.get().getCurrectMusicData().get_ID()), 10000));
        // -5 is the key the app plays the recommended list under.
        assertEquals(-5, MyApp.get().getPlayMusicKey());

        // the player's 点歌 shows the playing list, again after the menu was closed
        String name = second.getString("nameCh");
        // Each pass closes the menu first, so type_temp must reopen the playing list both times.
        for (int i = 0; i < 2; i++) {
            main.showContent();
            main.findViewById(R.id.type_temp).performClick();
            // music_list is checked for null first because find would throw on a missing list.
            assertTrue(AppHost.await(() -> right(main) instanceof RadioRightMusicListFragment
                    && v(main, R.id.music_list) != null && find(v(main, R.id.music_list), name) != null, 10000));
        }
    }

    @Test
    public void rowActionsAddFavouriteDownloadToTopDelete() throws Exception {
        String[] user = login();
        main = openRightMenu();
        openList(main, R.id.dallalor_reco, "姜饼推荐");
        List<JSONObject> rec = recommended();
        // x gets the single-row actions and is later deleted; y is moved to the top.
        String x = rec.get(1).getString("nameCh"), y = rec.get(2).getString("nameCh");
        // dataOf returns the MusicData object the app holds, so equality checks below compare
        // against the app's own entries.
        final MusicData track = dataOf(x);

        // The swipe reveals the row's action panel; the row is looked up again before every click
        // because the list may rebind its rows.
        swipeLeft(row(main, x));
        assertEquals(View.VISIBLE, row(main, x).findViewById(R.id.track_controll).getVisibility());
        row(main, x).findViewById(R.id.track_add).performClick();
        // track_add puts the track at the head of the temp list, key -1.
        assertEquals(track, MyApp.get().getRadioMusicDatas(-1).get(0));
        row(main, x).findViewById(R.id.track_fav).performClick();
        // Favouriting completes asynchronously and must show both in the backend list and in the
        // track's isFav flag.
        assertTrue(AppHost.await(() -> ids(user[0], "getUserTrackFavList").contains(track.get_ID()) && track.isFav(), 10000));
        assertTrue(MyApp.get().getRadioMusicDatas(-2).contains(track));
        // AppHost must have seen the favTrack call made over TLS.
        assertTrue(AppHost.calledOverTls("m=user&a=favTrack"));
        row(main, x).findViewById(R.id.track_download).performClick();
        // A download record keyed by the track's URL footer and server id shows the download was
        // queued.
        assertTrue(AppHost.await(() -> DownloadSQLHelper.getInstance(MyApp.get())
                .getInfos(track.getListenURLFooterAndServerID()).size() > 0, 10000));

        swipeLeft(row(main, y));
        row(main, y).findViewById(R.id.track_uptop).performClick();
        // After track_uptop, y heads the recommended list.
        assertEquals(dataOf(y), MyApp.get().getRadioMusicDatas(-5).get(0));
        int before = MyApp.get().getRadioMusicDatas(-5).size();
        swipeLeft(row(main, x));
        row(main, x).findViewById(R.id.track_del).performClick();
        assertFalse(MyApp.get().getRadioMusicDatas(-5).contains(track));
        // The title carries the row count in parentheses: with 10 rows before the delete it must
        // read 姜饼推荐(9).
        assertEquals("姜饼推荐(" + (before - 1) + ")", text(main, R.id.contrller_title));

        // the track added above is in the temp list, and plays from there
        v(main, R.id.back_btn).performClick();
        // Only waited on; the next line's assertion fails if the menu did not return.
        AppHost.await(() -> right(main) instanceof MainRightFragment, 5000);
        // Exactly one track was added to the temp list in this test, so its counter reads 1.
        assertTrue(AppHost.await(() -> "1".equals(text(main, R.id.temp_list_num)), 5000));
        openList(main, R.id.temp_music_list, "临时列表");
        row(main, x).performClick();
        assertTrue(AppHost.await(() -> track.equals(MyApp.get().getCurrectMusicData()) && MyApp.get().isPlaying(), 10000));
        // Playing from the temp list switches the play key to -1.
        assertEquals(-1, MyApp.get().getPlayMusicKey());
    }

    @Test
    public void multiSelectAddsAndDeletesTheCheckedRows() throws Exception {
        login();
        main = openRightMenu();
        openList(main, R.id.dallalor_reco, "姜饼推荐");
        List<JSONObject> rec = recommended();
        MusicData a = dataOf(rec.get(1).getString("nameCh")), b = dataOf(rec.get(2).getString("nameCh"));

        // A long click enters multi-select with a checked; a plain click then checks b, giving 2
        // in check_num.
        row(main, a.getNameCh()).performLongClick();
        row(main, b.getNameCh()).performClick();
        assertEquals("2项", text(main, R.id.check_num));
        View console = v(main, R.id.control_console);
        assertEquals(View.VISIBLE, console.getVisibility());
        console.findViewById(R.id.track_add).performClick();
        assertTrue(MyApp.get().getRadioMusicDatas(-1).contains(a) && MyApp.get().getRadioMusicDatas(-1).contains(b));
        // The console's delete removes every checked row from the recommended list, key -5.
        console.findViewById(R.id.track_del).performClick();
        assertFalse(MyApp.get().getRadioMusicDatas(-5).contains(a) || MyApp.get().getRadioMusicDatas(-5).contains(b));
        // back_btn1 leaves multi-select, which hides the console again.
        v(main, R.id.back_btn1).performClick();
        assertEquals(View.GONE, console.getVisibility());
    }

    @Test
    public void favouriteListRefreshesFromTheServerAndLoadsMoreWithoutRepeats() throws Exception {
        String[] user = login();
        List<JSONObject> tracks = catalogue("tracks");
        // Two favourites are added on the backend before the app starts, so the list must come
        // from the server.
        add(user, "favTrack", "musicid", tracks.get(0).getString("id"));
        add(user, "favTrack", "musicid", tracks.get(1).getString("id"));
        main = openRightMenu();
        // the add page puts the favourite list back in the menu
        v(main, R.id.add_btn).performClick();
        AppHost.await(() -> right(main) instanceof AddFMFragment, 5000);
        // fav_add returns to the menu with the favourite list visible and its counter at 2.
        v(main, R.id.fav_add).performClick();
        assertTrue(AppHost.await(() -> right(main) instanceof MainRightFragment
                && v(main, R.id.fav_music_list).getVisibility() == View.VISIBLE
                && "2".equals(text(main, R.id.fav_music_list_num)), 10000));

        openList(main, R.id.fav_music_list, "收藏曲目");
        assertEquals("收藏曲目(2)", text(main, R.id.contrller_title));
        // A third favourite added after the list loaded appears only after a pull to refresh, at
        // the head of key -2.
        add(user, "favTrack", "musicid", tracks.get(2).getString("id"));
        pullToRefresh((ListView) v(main, R.id.music_list));
        assertTrue(AppHost.await(() -> "收藏曲目(3)".equals(text(main, R.id.contrller_title)), 10000));
        assertEquals(tracks.get(2).getString("id"), MyApp.get().getRadioMusicDatas(-2).get(0).get_ID());

        find(v(main, R.id.music_list), "查看更多").performClick();
        // The condition is never true, so await just waits the full 1.5 s for the load-more
        // request to finish.
        AppHost.await(() -> false, 1500);
        // Loading more must not append rows already shown, so the count stays 3.
        assertEquals("收藏曲目(3)", text(main, R.id.contrller_title));
    }

    @Test
    public void subscribedRadiosOpenPlayEditAndDelete() throws Exception {
        String[] user = login();
        JSONObject romantic = radio("浪漫主义电台"), piano = radio("钢琴电台");
        add(user, "favRadio", "radioid", romantic.getString("id"));
        add(user, "favRadio", "radioid", piano.getString("id"));
        main = openRightMenu();
        // The counter includes the two subscriptions: it reads 共4个电台 here and 共2个电台 after both are
        // deleted.
        assertTrue(AppHost.await(() -> text(main, R.id.music_list_num).startsWith("共4个电台"), 10000));
        assertEquals(View.GONE, v(main, R.id.fav_music_list).getVisibility());
        assertEquals(View.GONE, v(main, R.id.local_download).getVisibility());

        row(main, "浪漫主义电台").performClick();
        String first = tracksOf(romantic).get(0).getString("nameCh");
        assertTrue(AppHost.await(() -> right(main) instanceof RadioRightMusicListFragment
                && find(v(main, R.id.music_list), first) != null, 10000));
        row(main, first).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying() && first.equals(MyApp.get().getCurrectMusicData().getNameCh()), 10000));
        assertEquals(romantic.getString("id"), MyApp.get().getPlayMusicKey());

        v(main, R.id.back_btn).performClick();
        AppHost.await(() -> right(main) instanceof MainRightFragment, 5000);
        // A long click enters edit mode with this one radio selected.
        row(main, "钢琴电台").performLongClick();
        assertEquals(View.VISIBLE, v(main, R.id.right_edit_top).getVisibility());
        assertEquals("选中1项", text(main, R.id.edit_check_num));
        v(main, R.id.temp_music_list).performClick(); // system lists stay while editing
        assertEquals("系统电台无法进行修改！", ShadowToast.getTextOfLatestToast());
        assertTrue(right(main) instanceof MainRightFragment);
        // edit_del removes the selected radio on the backend and from radio_list.
        v(main, R.id.edit_del).performClick();
        assertTrue(AppHost.await(() -> !ids(user[0], "getUserRadio").contains(piano.optString("id"))
                && find(v(main, R.id.radio_list), "钢琴电台") == null, 10000));
        // The row's own radio_del button deletes the other radio without edit mode, leaving both
        // the backend list and MyApp's radio infos empty.
        row(main, "浪漫主义电台").findViewById(R.id.radio_del).performClick();
        assertTrue(AppHost.await(() -> ids(user[0], "getUserRadio").isEmpty() && MyApp.get().getRadioInfos().isEmpty()
                && text(main, R.id.music_list_num).startsWith("共2个电台"), 10000));
        assertTrue(AppHost.calledOverTls("m=user&a=favRadio"));
    }

    @Test
    public void rowActionsAskAGuestToLogIn() throws Exception {
        // No login: every row action must ask for one.
        main = openRightMenu();
        openList(main, R.id.dallalor_reco, "姜饼推荐");
        String x = recommended().get(1).getString("nameCh");
        swipeLeft(row(main, x));
        row(main, x).findViewById(R.id.track_add).performClick();
        assertEquals(main.getString(R.string.login_then_execute), ShadowToast.getTextOfLatestToast());
        // The refused add leaves the temp list empty, so its entry in the menu stays hidden.
        assertTrue(MyApp.get().getRadioMusicDatas(-1).isEmpty());
        v(main, R.id.back_btn).performClick();
        AppHost.await(() -> right(main) instanceof MainRightFragment, 5000);
        assertEquals(View.GONE, v(main, R.id.temp_music_list).getVisibility());
    }

    // ---- the user's side ----

    /** A returning user: registered and logged in on the backend, the account stored by the app. */
    static String[] login() throws Exception {
        // AppHost.prepare runs before any backend call; the nanoTime suffix makes each call
        // register a new account.
        AppHost.prepare();
        String name = "rm" + System.nanoTime(), pwd = "pw123456";
        api("user", "register", "username", name, "pwd", pwd);
        // The login reply's data array holds one user object with id, nickname and session_id.
        JSONObject u = new JSONObject(api("user", "login", "username", name, "pwd", pwd)).getJSONArray("data").getJSONObject(0);
        MyApp.get().setUserInfo(u.getString("id"), u.getString("nickname"), name, pwd, u.getString("session_id"));
        // The id and session pair is what add sends as uid and session_id.
        return new String[] { u.getString("id"), u.getString("session_id") };
    }

    /**
     * kv holds alternating keys and values; an odd count throws on the last key, and a repeated
     * key keeps its last value. Returns the response body as a string.
     */
    static String api(String m, String a, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=" + m + "&a=" + a, null, p);
    }

    /** The user's own call from elsewhere (another device): favTrack or favRadio. */
    static void add(String[] user, String a, String key, String id) throws Exception {
        // type add subscribes or favourites the given id under key, for example radioid for
        // favRadio.
        api("user", a, "uid", user[0], "session_id", user[1], "type", "add", key, id);
    }

    /** The ids the backend lists for the user (getUserTrackFavList, getUserRadio). */
    static List<String> ids(String uid, String a) {
        List<String> l = new ArrayList<String>();
        try {
            // The list module's reply nests the entries under data.result; only their id fields
            // are kept, in reply order.
            for (JSONObject o : list(new JSONObject(api("list", a, "UserID", uid)).getJSONObject("data").getJSONArray("result"))) {
                l.add(o.getString("id"));
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so ids can be called inside await lambdas, which
            // cannot throw them.
            throw new IllegalStateException(e);
        }
        return l;
    }

    /** The launcher activity, its recommended list playing, the right menu shown. */
    static MainActivity openRightMenu() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The app starts playing its recommended list on launch, which can take up to 20 s under
        // test.
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying(), 20000));
        main.showSecondaryMenu();
        // The result is not asserted here; callers check the fragment themselves.
        AppHost.await(() -> right(main) instanceof MainRightFragment, 5000);
        return main;
    }

    static Fragment right(MainActivity main) {
        // The fragment currently in the right frame, or null when none is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.right_frame);
    }

    static void openList(MainActivity main, int id, String title) {
        v(main, id).performClick();
        // The title starts with the list name and an opening parenthesis before the count, and the
        // adapter must hold more than two items before rows are clicked.
        assertTrue(AppHost.await(() -> right(main) instanceof RadioRightMusicListFragment
                && text(main, R.id.contrller_title).startsWith(title + "(")
                && ((ListView) v(main, R.id.music_list)).getAdapter().getCount() > 2, 10000));
    }

    /** A view of the right menu. */
    static View v(MainActivity main, int id) {
        // Searching only under right_frame keeps ids that also occur in the main content from
        // matching; null if absent.
        return main.findViewById(R.id.right_frame).findViewById(id);
    }

    static String text(MainActivity main, int id) {
        View view = v(main, id);
        // Returns an empty string when the view is absent, so await conditions can compare without
        // a null check.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** The row of the right menu's list that shows the text. */
    static View row(MainActivity main, String text) {
        // The first ListView in a depth-first walk of the right frame is used.
        View list = walk(main.findViewById(R.id.right_frame), x -> x instanceof ListView);
        View v = find(list, text);
        assertNotNull("no row " + text, v);
        // The matched TextView sits inside a row; climbing until the parent is the list yields the
        // list's direct child, the row that takes clicks.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The shown TextView containing the text, under the view laid out whole. */
    static View find(View list, String text) {
        // An exact 480x8000 layout makes a ListView create child rows for every item that fits;
        // without a layout Robolectric leaves it without children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        // isShown excludes hidden views, and contains matches substrings, so 电台 finds any row
        // whose text includes it.
        return walk(list, x -> x.isShown() && x instanceof TextView
                && ((TextView) x).getText().toString().contains(text));
    }

    /** The first view in the tree that the test accepts. */
    static View walk(View v, Predicate<View> test) {
        // Each view is tested before its children, so the first match in depth-first order is
        // returned; null if none matches.
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = walk(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger sliding left over the row, through its list. */
    static void swipeLeft(View row) {
        // The touches go to the parent list, which handles horizontal swipes over its rows.
        View list = (View) row.getParent();
        // Robolectric does not draw, so the fades a row started never end (and a GONE view animating takes touches)
        walk(row, x -> {
            x.clearAnimation();
            return false;
        });
        long t = SystemClock.uptimeMillis();
        // The row's top is relative to the list, so y is the row's middle in the list's
        // coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger moves 100 px left, from x 300 to 200, within 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        // The gesture ends with CANCEL rather than UP, so Android treats it as aborted rather than
        // as a tap on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 200, y, 0));
    }

    static void pullToRefresh(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The pull starts near the top edge and drags down 590 px before release.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0)); // taken from the rows
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    static MusicData dataOf(String nameCh) {
        // Only the list under the current play key is searched, so the track must belong to the
        // playing list.
        for (MusicData m : MyApp.get().getRadioMusicDatas(MyApp.get().getPlayMusicKey())) {
            if (nameCh.equals(m.getNameCh())) {
                return m;
            }
        }
        // Failing as an assertion reports the missing name like any other failed check.
        throw new AssertionError("no track " + nameCh);
    }

    // ---- the catalogue the backend serves ----

    static List<JSONObject> catalogue(String key) throws Exception {
        // The file is read again on each call, so callers that remove entries from their lists do
        // not change later results.
        return list(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")),
                StandardCharsets.UTF_8)).getJSONArray(key));
    }

    static List<JSONObject> list(JSONArray arr) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < arr.length(); i++) {
            l.add(arr.getJSONObject(i));
        }
        return l;
    }

    /** The catalogue's picks, which head the recommended list. */
    static List<JSONObject> recommended() throws Exception {
        List<JSONObject> l = catalogue("tracks");
        // optBoolean gives false when rec is missing, so only tracks marked rec remain.
        l.removeIf(t -> !t.optBoolean("rec"));
        return l;
    }

    static JSONObject radio(String nameCh) throws Exception {
        List<JSONObject> l = catalogue("radios");
        l.removeIf(r -> !nameCh.equals(r.optString("nameCh")));
        // The first radio with that name; an unknown name throws IndexOutOfBoundsException.
        return l.get(0);
    }

    /** The tracks a radio on a tag (style...) plays: those of the albums carrying it, in file order. */
    static List<JSONObject> tracksOf(JSONObject radio) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject album : catalogue("albums")) {
            // The album's array under the radio's type key is matched as text against ref as a
            // whole number: ref 3 matches [3,12] but not [13].
            if (album.optJSONArray(radio.getString("type")).toString().matches(".*\\b" + radio.getInt("ref") + "\\b.*")) {
                for (JSONObject t : catalogue("tracks")) {
                    // Tracks come out grouped by album in catalogue order, and in file order
                    // within each album.
                    if (t.getInt("album") == album.getInt("id")) {
                        l.add(t);
                    }
                }
            }
        }
        return l;
    }
}
