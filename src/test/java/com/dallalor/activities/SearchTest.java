/*
 * Drives the search screen as a user would. It opens the screen from the main screen's search
 * button and gives its paged ViewFlow a fixed size. It then types words into the search box and
 * reads the albums, artists and tracks pages, which sit at indexes 0, 1 and 2 of the flow, by
 * swiping between them. The tests check the detail screens that album and artist rows start, the
 * track that a track row plays, the footer each list has, and that scrolling the tracks list pulls
 * in further results without loss or repeats.
 */
package com.dallalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.widget.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the search screen (SearchActivity), opened from the player's top bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /** The catalogue's matches for "in": three album names, the artist Lin Hai, twelve tracks (by name or artist). */
    private static final String WORD = "in";

    /**
     * Returns the search screen started by the main screen's search button. Its flow is first
     * measured and laid out at exactly 480 by 4000, so that the pages have bounds before any drag
     * or row lookup.
     */
    private static SearchActivity open() {
        MainActivity main = AppHost.launch(MainActivity.class);
        main.findViewById(R.id.search_btn).performClick();
        SearchActivity search = AppHost.openNext(main);
        ViewFlow flow = search.findViewById(R.id.viewflow);
        flow.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        flow.layout(0, 0, 480, 4000);
        return search;
    }

    /**
     * Opens the box, types the words and submits. The box must be visible before typing and gone
     * after submitting, whatever the words, so a blank search closes it too.
     */
    private static void search(SearchActivity search, String words) {
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_box).getVisibility());
        ((TextView) search.findViewById(R.id.search_words)).setText(words);
        search.findViewById(R.id.search).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.search_box).getVisibility());
    }

    /** The result list of the flow's page. */
    private static ListView page(SearchActivity search, int page) {
        ViewFlow flow = search.findViewById(R.id.viewflow);
        return flow.getChildAt(page).findViewById(R.id.search_result_list);
    }

    private static String text(SearchActivity search, int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    /** Drags from (x0, y0) to (x1, y1) and lets go. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Every event shares the down time t and is spaced 20 ms apart: five moves, then the up at
        // t + 120. For a drag from x 400 to 40 the moves land at 328, 256, 184, 112 and 40.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        // The condition never holds, so this only lets time pass, up to 300 ms, for the flow or
        // list to settle before the caller reads it.
        AppHost.await(() -> false, 300);
    }

    @Test
    public void albumsArtistsTracksPlayAndOpen() {
        SearchActivity search = open();
        search(search, WORD);
        assertEquals(WORD, text(search, R.id.search_text));
        assertEquals("专辑", text(search, R.id.viewflowindic));
        ListView albums = page(search, 0);
        // Results arrive asynchronously, so the test waits up to ten seconds for exactly the three
        // album matches before reading their text.
        assertTrue(AppHost.await(() -> AppHost.rows(albums).size() == 3, 10000));
        assertEquals("竹林清风  Breeze in the Bamboo\n浪漫小品  Romantic Miniatures\n高山流水  High Mountains, Flowing Water\n",
                AppHost.shownRows(albums));
        // The second album row opens the detail screen. The type extra carries the album button's
        // resource id, and is read with a default of 0; the album's id travels as a string.
        AppHost.rows(albums).get(1).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(R.id.music_album_btn, detail.getIntExtra("type", 0));
        assertEquals("2004", detail.getStringExtra("id"));

        ViewFlow flow = search.findViewById(R.id.viewflow);
        // Dragging right to left across most of the 480 width turns the flow to the next page,
        // which the indicator then names.
        drag(flow, 400, 100, 40, 100);
        assertEquals("艺术家", text(search, R.id.viewflowindic));
        assertEquals("林海  Lin Hai\n", AppHost.shownRows(page(search, 1)));
        AppHost.rows(page(search, 1)).get(0).performClick();
        detail = shadowOf(search).getNextStartedActivity();
        assertEquals(R.id.music_artist_btn, detail.getIntExtra("type", 0));
        assertEquals("1001", detail.getStringExtra("id"));

        drag(flow, 400, 100, 40, 100);
        assertEquals("曲目", text(search, R.id.viewflowindic));
        ListView tracks = page(search, 2);
        assertEquals(10, AppHost.rows(tracks).size()); // ten a page
        // Row 7 of the first ten shows the track whose id is 3012. Clicking it must start that
        // track playing within ten seconds.
        assertEquals("夜曲 第一号  Nocturne No. 1\n", AppHost.shownText(AppHost.rows(tracks).get(7)));
        AppHost.rows(tracks).get(7).performClick();
        assertTrue(AppHost.await(() -> MyApp.get().isPlaying()
                && "3012".equals(MyApp.get().getCurrectMusicData().get_ID()), 10000));
        // The played track must also be in the list the app returns for -1.
        assertTrue(MyApp.get().getRadioMusicDatas(-1).contains(MyApp.get().getCurrectMusicData()));
    }

    /** Albums, artists and tracks each have a footer of their own. */
    @Test
    public void eachListShowsItsFooter() {
        SearchActivity search = open();
        for (int i = 0; i < 3; i++) {
            AppHost.rows(page(search, i));
        }
        for (int i = 0; i < 3; i++) {
            TextView footer = page(search, i).findViewById(R.id.footer_text);
            assertEquals("正在载入更多...", footer.getText().toString());
            // The text's parent's parent must be this very list, so each list carries a footer
            // view of its own.
            assertSame(page(search, i), footer.getParent().getParent());
        }
    }

    @Test
    public void emptyWordsIgnoredAndScrollingLoadsTheNextPage() {
        SearchActivity search = open();
        search(search, " ");
        // A search of a single space is not taken up, and the shown search words stay empty.
        assertEquals("", text(search, R.id.search_text));

        search(search, WORD);
        ListView tracks = page(search, 2);
        // The tracks page must hold its first ten rows before any scrolling starts.
        assertTrue(AppHost.await(() -> AppHost.rows(tracks).size() == 10, 10000));
        // scrolled to the end: the next pages follow the first ten, none lost, none twice
        for (int i = 0; i < 3; i++) {
            // Each round drags from 5 px inside the top of the current last row up to y 0. It then
            // waits 700 ms so that a following page can arrive before the next drag.
            View last = AppHost.rows(tracks).get(AppHost.rows(tracks).size() - 1);
            drag(tracks, 200, last.getTop() + 5, 200, 0);
            AppHost.await(() -> false, 700);
        }
        String shown = AppHost.shownRows(tracks);
        // Twelve tracks match in all: the first ten plus two more. Three drags where one would do
        // check that extra scrolls at the end add no rows again.
        assertEquals(12, AppHost.rows(tracks).size());
        assertTrue(shown, shown.startsWith("月光水岸  Moonlit Shore\n"));
        assertTrue(shown, shown.endsWith("流水  Flowing Water\n渔舟唱晚  Fishing Boats at Dusk\n"));
    }
}
