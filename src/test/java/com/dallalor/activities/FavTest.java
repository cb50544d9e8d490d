package com.dallalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the favourites screen (FavActivity), reached from the left menu. */
@RunWith(RobolectricTestRunner.class)
public class FavTest {

    /** The user's favourite made by the backend's user/fav* call, with the session the app logged in with. */
    private static void fav(String call, String param) {
        // Favourites are made straight at the backend, with the session and user id the app logged
        // in with, so the screen's first load already holds them.
        AppHost.fetch("http://api.dallalor.com/index.php?m=user&a=" + call, "session_id=" + MyApp.get().getSessionID()
                + "&uid=" + MyApp.get().getUserID() + "&" + param);
    }

    /**
     * The tab's title with its count in brackets, as "专辑收藏[1]"; tests wait on it to know a load
     * has come in.
     */
    private static String info(FavActivity fav) {
        return ((TextView) fav.findViewById(R.id.bang_time)).getText().toString();
    }

    /**
     * The menu's click starts FavActivity; openNext hands back the activity it started.
     */
    private static FavActivity open(MainActivity main) {
        main.findViewById(R.id.favorite_music).performClick();
        return AppHost.openNext(main);
    }

    /** Drags the list down from its top and lets go, as a user pulls to refresh. */
    private static void pullDown(ListView list) {
        // All four events share one down time; the moves go from y 10 to 500 in two steps, and the
        // up at 500 lets the list go.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /**
     * The four favourites are made before the screen opens, so each tab should count exactly 1.
     */
    @Test
    public void fourTabsOpenPlayAndRemove() {
        MainActivity main = AppHost.launch(MainActivity.class);
        AppHost.logIn(main);
        fav("favAlbum", "albumid=2001");   // catalogue: album 月光水岸 / Moonlit Shore
        fav("favArtist", "artistid=1001"); // artist 林海, shown by its original name Lin Hai
        fav("favCloud", "cloudid=5001");   // play list 午夜钢琴
        fav("favTrack", "musicid=3010");   // track 沉思 / Meditation
        FavActivity fav = open(main);
        ListView list = fav.findViewById(R.id.fav_list);

        assertTrue(AppHost.await(() -> "专辑收藏[1]".equals(info(fav)), 10000));
        assertEquals("月光水岸/Moonlit Shore\n", AppHost.shownRows(list));
        // A favourite album row opens DetailActivity, with no change to the playing track.
        AppHost.rows(list).get(0).performClick();
        Intent detail = shadowOf(fav).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is told the category by the library's button id, and the item by its
        // id as a string.
        assertEquals(R.id.music_album_btn, detail.getIntExtra("type", 0));
        assertEquals("2001", detail.getStringExtra("id"));

        fav.findViewById(R.id.fav_artist).performClick();
        assertTrue(AppHost.await(() -> "艺术家收藏[1]".equals(info(fav)), 10000));
        assertEquals("Lin Hai\n", AppHost.shownRows(list));
        fav.findViewById(R.id.fav_cloud).performClick();
        assertTrue(AppHost.await(() -> "乐单收藏[1]".equals(info(fav)), 10000));
        assertEquals("午夜钢琴\n", AppHost.shownRows(list));

        fav.findViewById(R.id.fav_track).performClick();
        assertTrue(AppHost.await(() -> "曲目收藏[1]".equals(info(fav)), 10000));
        assertEquals("沉思/Meditation\n", AppHost.shownRows(list));
        AppHost.rows(list).get(0).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && "3010".equals(MyApp.get().getCurrectMusicData().get_ID()), 10000));

        // edit mode: the row's button removes the favourite at the backend, and the list reloads without it
        fav.findViewById(R.id.fav_choose).performClick();
        // Rows only show their remove button while edit mode is on.
        AppHost.rows(list).get(0).findViewById(R.id.liston_btn).performClick();
        assertTrue(AppHost.await(() -> "取消收藏成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The removal must go to the backend over TLS, not only drop the row on the screen.
        assertTrue(AppHost.calledOverTls("m=user&a=favTrack"));
        assertTrue(AppHost.await(() -> "曲目收藏[0]".equals(info(fav)), 10000));
        // Without this reload, a row removed only on the screen would also pass the checks above.
        pullDown(list); // reloaded from the first page: the backend has it no more
        // await with a condition that is never true is a plain wait of the given time.
        AppHost.await(() -> false, 1000);
        assertEquals("曲目收藏[0]", info(fav));
        assertEquals("", AppHost.shownRows(list));
    }

    /** Taps the list's footer ("查看更多"), which loads the next page. */
    private static void tapFooter(ListView list) {
        // Its result is dropped; it is called before the list's children are read.
        AppHost.rows(list);
        // The last child is the footer only while every row and the footer fit on the screen.
        View footer = list.getChildAt(list.getChildCount() - 1);
        ((ViewGroup) footer).getChildAt(0).performClick();
    }

    /**
     * A guest opening the screen is refused, and only a later log-in shows favourites.
     */
    @Test
    public void guestRefusedThenPagingRefreshAndSearch() {
        MainActivity main = AppHost.launch(MainActivity.class);
        FavActivity guest = open(main);
        // Opening the screen as a guest shows the log-in toast and loads nothing, so the count
        // stays 0.
        assertEquals("请登陆！", ShadowToast.getTextOfLatestToast());
        assertEquals("专辑收藏[0]", info(guest));

        AppHost.logIn(main);
        fav("favAlbum", "albumid=2001"); // 月光水岸 / Moonlit Shore
        FavActivity fav = open(main);
        ListView list = fav.findViewById(R.id.fav_list);
        assertTrue(AppHost.await(() -> "专辑收藏[1]".equals(info(fav)), 10000));

        // a newer favourite comes first at the backend: the next page holds nothing more, a refresh shows both
        fav("favAlbum", "albumid=2005"); // 夜曲集 / Nocturnes
        // Asking for the next page must not show the new favourite; it sorts first, so only a
        // refresh from page one brings it in.
        tapFooter(list);
        // Waits for the page to come in, since an empty page changes nothing that could be
        // awaited.
        AppHost.await(() -> false, 1500);
        assertEquals("月光水岸/Moonlit Shore\n", AppHost.shownRows(list));
        pullDown(list);
        assertTrue(AppHost.await(() -> "专辑收藏[2]".equals(info(fav)), 10000));
        assertEquals("夜曲集/Nocturnes\n月光水岸/Moonlit Shore\n", AppHost.shownRows(list));

        // search inside the tab: an empty word is refused; a word finds the matching favourite; no more after it
        fav.findViewById(R.id.lib_search_btn).performClick();
        // No request is sent for an empty word; the refusal toast comes at once, so there is no
        // await.
        assertEquals("请输入搜索关键字!", ShadowToast.getTextOfLatestToast());
        ((TextView) fav.findViewById(R.id.musical_search)).setText("noct");
        fav.findViewById(R.id.lib_search_btn).performClick();
        assertTrue(AppHost.await(() -> "夜曲集/Nocturnes\n".equals(AppHost.shownRows(list)), 10000));
        tapFooter(list);
        // The search's single match is a short page, so the footer reports no more results and
        // adds nothing.
        assertTrue(AppHost.await(() -> "没有更多搜索结果".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("夜曲集/Nocturnes\n", AppHost.shownRows(list));
    }

    /** A track search whose answer comes after the user went to the album tab leaves the album tab's list. */
    @Test
    public void searchAnsweredOnAnotherTab() {
        MainActivity main = AppHost.launch(MainActivity.class);
        AppHost.logIn(main);
        fav("favAlbum", "albumid=2001"); // 月光水岸 / Moonlit Shore
        fav("favTrack", "musicid=3010"); // 沉思 / Meditation
        FavActivity fav = open(main);
        ListView list = fav.findViewById(R.id.fav_list);
        assertTrue(AppHost.await(() -> "专辑收藏[1]".equals(info(fav)), 10000));
        // the screen's right menu loads the favourite tracks itself; the tab shows them once they are in
        assertTrue(AppHost.await(() -> MyApp.get().getRadioMusicDatas(-2).size() == 1, 10000));
        // The right menu has loaded its one favourite track by now, so the tab opens showing it.
        fav.findViewById(R.id.fav_track).performClick();
        assertTrue(AppHost.await(() -> "曲目收藏[1]".equals(info(fav)), 10000));
        ((TextView) fav.findViewById(R.id.musical_search)).setText("medit");
        fav.findViewById(R.id.lib_search_btn).performClick();
        // The album tab is tapped before the track search can answer.
        fav.findViewById(R.id.fav_ablum).performClick();
        // Gives the track search time to answer; it must not replace the album tab's rows.
        AppHost.await(() -> false, 1500);
        assertEquals("月光水岸/Moonlit Shore\n", AppHost.shownRows(list));
    }

    /** A failed load of a tab or a failed search is told to the user. */
    @Test
    public void failedLoadAndSearchShown() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        AppHost.logIn(main);
        // Only steps run inside offline() fail; logging in before it still reaches the backend.
        LibHelp.offline(() -> {
            FavActivity fav = open(main);
            assertTrue(LibHelp.toast("获取数据失败!"));
            // Cleared so the search's toast is checked on its own, not the load's.
            ShadowToast.reset();
            ((TextView) fav.findViewById(R.id.musical_search)).setText("noct");
            fav.findViewById(R.id.lib_search_btn).performClick();
            assertTrue(LibHelp.toast("搜索失败，请稍后重试!"));
        });
    }
}
