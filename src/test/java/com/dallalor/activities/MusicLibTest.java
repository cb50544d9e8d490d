/*
 * Robolectric tests of the music library screen, checked against the catalogue JSON that LibHelp
 * reads from the stub backend. One test reaches the screen the user's way, from the started
 * player's menu; the others build it directly through openLibrary. Background loads are awaited
 * with AppHost.await, and rows are counted and read through LibHelp, which unwraps the XListView's
 * header and footer adapter. Two tests alter what the app has kept on disk: the time-limited cache
 * file for the overview counts and the saved focus answer. The focus test also runs its steps with
 * every request failing, to check the fallbacks. After each test, settle drains the app's queued
 * AsyncTasks so late answers cannot reach the next test.
 */
package com.dallalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.adapter.MusicIndexAdapter;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.MD5;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

@RunWith(RobolectricTestRunner.class)
public class MusicLibTest {

	@After
	public void settle() {
		// The app's AsyncTasks run one after another, so a no-op task queued last can finish only
		// after every earlier one has delivered.
		LibHelp.settle();
	}

	/** Job 14: from the player's menu: focus banner, rank list, a category, search in it, play a list, the overview counts. */
	@Test
	public void libraryFromMenu() throws Exception {
		JSONObject cat = LibHelp.catalogue();
		MainActivity main = LibHelp.startPlayer();
		main.findViewById(R.id.my_music_lib).performClick();
		MusicLibIndexActivity lib = AppHost.openNext(main);

		JSONObject focus = cat.getJSONObject("focus");
		JSONObject firstBottom = focus.getJSONArray("bottom").getJSONObject(0);
		int bottoms = focus.getJSONArray("bottom").length();
		XListView rank = lib.findViewById(R.id.ting_rank);
		// The rank list holds one row per "bottom" entry of the catalogue's focus, and the banner
		// tip shows the first "top" entry's name.
		assertTrue(AppHost.await(() -> LibHelp.count(rank) == bottoms, 10000));
		assertEquals(focus.getJSONArray("top").getJSONObject(0).getString("name"), ((TextView) lib.findViewById(R.id.image_tip)).getText().toString());
		String rankRow = AppHost.shownText(LibHelp.row(rank, 0));
		// The row must show the Chinese name of the album that typeid points to, and the prop text
		// followed by propInfo in 《》.
		assertTrue(rankRow, rankRow.contains(LibHelp.item(cat, "albums", firstBottom.getString("typeid")).getString("nameCh"))
				&& rankRow.contains(firstBottom.getString("prop") + "《" + firstBottom.getString("propInfo") + "》"));

		// the album category: every album of the catalogue, in its order
		lib.findViewById(R.id.music_album_btn).performClick();
		XListView list = lib.findViewById(R.id.musical_list);
		JSONArray albums = cat.getJSONArray("albums");
		int albumCount = albums.length();
		assertTrue(AppHost.await(() -> LibHelp.count(list) == albumCount, 10000));
		for (int i = 0; i < albumCount; i++) {
			String shown = AppHost.shownText(LibHelp.row(list, i));
			assertTrue(shown, shown.contains(albums.getJSONObject(i).getString("nameCh")) && shown.contains(albums.getJSONObject(i).getString("nameEn")));
		}
		// The count label is the album count with 张 appended; with 5 albums it reads "5张".
		assertEquals(albumCount + "张", ((TextView) lib.findViewById(R.id.musical_num)).getText().toString());

		// search inside the category, then play the whole album found
		JSONObject seasons = albums.getJSONObject(2);
		((EditText) lib.findViewById(R.id.musical_search)).setText(seasons.getString("nameEn").split(" ")[2]);
		// The search word is the third space-separated word of the third album's English name, and
		// the test expects it to match only that album.
		lib.findViewById(R.id.lib_search_btn).performClick();
		assertTrue(AppHost.await(() -> LibHelp.count(list) == 1, 10000));
		View found = LibHelp.row(list, 0);
		assertTrue(AppHost.shownText(found).contains(seasons.getString("nameEn")));
		found.findViewById(R.id.liston_btn).performClick();
		// The whole album plays in CD order, which albumTracks rebuilds by walking cds 1..n over
		// the catalogue's tracks.
		List<String> expected = LibHelp.albumTracks(cat, seasons.getString("id"));
		assertTrue(AppHost.await(() -> expected.get(0).equals(LibHelp.playing()), 15000));
		assertEquals(expected, LibHelp.tempList());
		// Key -1 is the temp list, the same list that tempList reads through
		// getRadioMusicDatas(-1).
		assertEquals(-1, MyApp.get().getPlayMusicKey());
		// a second list goes after the first in the temp list and plays from its own first track
		lib.findViewById(R.id.music_album_btn).performClick();
		assertTrue(AppHost.await(() -> LibHelp.count(list) == albumCount, 10000));
		LibHelp.row(list, 0).findViewById(R.id.liston_btn).performClick();
		List<String> second = LibHelp.albumTracks(cat, albums.getJSONObject(0).getString("id"));
		assertTrue(AppHost.await(() -> second.get(0).equals(LibHelp.playing()), 15000));
		// The second album's tracks are appended, so they start at the index equal to the first
		// album's track count.
		assertEquals(second, LibHelp.tempList().subList(expected.size(), LibHelp.tempList().size()));

		// the overview tiles with the catalogue's counts
		lib.findViewById(R.id.music_libindex_btn).performClick();
		// keys and tiles are parallel arrays: tile i must be visible and show the length of
		// catalogue array keys[i].
		String[] keys = { "albums", "artists", "tracks", "cates", "corps", "styles", "countries", "instruments", "functions", "series" };
		int[] tiles = { R.id.album_num, R.id.artist_num, R.id.track_num, R.id.music_cale_num, R.id.corpration_num, R.id.music_style_num,
				R.id.country_num, R.id.music_instruent_num, R.id.music_function_num, R.id.music_series_num };
		for (int i = 0; i < tiles.length; i++) {
			TextView num = lib.findViewById(tiles[i]);
			assertTrue(keys[i], num.isShown() && num.getText().toString().equals("" + cat.getJSONArray(keys[i]).length()));
		}
	}

	/**
	 * Builds the library on its own, without the player. setup() runs create, start and resume
	 * before returning.
	 */
	private static ActivityController<MusicLibIndexActivity> openLibrary() {
		AppHost.prepare();
		return Robolectric.buildActivity(MusicLibIndexActivity.class).setup();
	}

	/** A closed library screen is let go once the next one opens: the fragments kept for it no longer hold it. */
	@Test
	public void closedLibraryLetGo() {
		ActivityController<MusicLibIndexActivity> first = openLibrary();
		// The weak reference lets the test see when the closed screen is collected. The strong
		// local is nulled, so only the app's own references can keep it alive.
		WeakReference<MusicLibIndexActivity> closed = new WeakReference<>(first.get());
		first.pause().stop().destroy();
		first = null;
		openLibrary();
		// gc runs on every poll until the reference clears or ten seconds pass.
		assertTrue(AppHost.await(() -> {
			System.gc();
			return closed.get() == null;
		}, 10000));
	}

	/** The overview counts come through NOThreadLoader: within the file's age the kept file is shown, after it a fresh one. */
	@Test
	public void overviewCountsKeptForTheirAge() throws Exception {
		String albums = "" + LibHelp.catalogue().getJSONArray("albums").length();
		ActivityController<MusicLibIndexActivity> lib = openLibrary();
		TextView albumNum = lib.get().findViewById(R.id.album_num);
		assertTrue(AppHost.await(() -> albums.equals(albumNum.getText().toString()), 10000));

		// The kept file's last-modified time is set in the future and marks when it expires, which
		// the next assertion checks.
		File kept = MyApp.get().getCache(DiscCacheAware.Type.LimitedTime).get("https://api.musicsite.example/index.php?m=list&a=getMusicIndex");
		long runsOut = kept.lastModified();
		assertTrue(runsOut > System.currentTimeMillis());
		JSONObject index = new JSONObject(FileUtil.getStringFromFile(kept.getPath()));
		// The kept copy gets a count the backend never gives: 12 albums would become "120". Seeing
		// it on screen proves the file was read.
		String keptAlbums = albums + "0";
		index.getJSONObject("data").put("album", Integer.parseInt(keptAlbums));
		Files.write(kept.toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
		// Writing the file moved its time to now. Restoring it keeps the file within its age.
		kept.setLastModified(runsOut);
		// Pausing and resuming makes the screen load the counts again.
		lib.pause().resume();
		assertTrue(AppHost.await(() -> keptAlbums.equals(albumNum.getText().toString()), 10000));

		// A time one second in the past marks the file expired, so the real count is fetched
		// again.
		kept.setLastModified(System.currentTimeMillis() - 1000);
		lib.pause().resume();
		assertTrue(AppHost.await(() -> albums.equals(albumNum.getText().toString()), 10000));
	}

	/** When the focus request fails the library shows the focus answer it kept; with none kept it shows nothing. */
	@Test
	public void focusFallsBackToKeptFile() throws Exception {
		JSONObject focus = LibHelp.catalogue().getJSONObject("focus");
		int bottoms = focus.getJSONArray("bottom").length();
		// The focus answer is kept in the cache folder under the MD5 of its request URL.
		File kept = new File(FileUtil.CACHE_PATH + "/" + MD5.getMD5("https://api.musiclib.example/index.php?m=list&a=getFocus".getBytes()));
		MusicLibIndexActivity online = openLibrary().get();
		assertTrue(AppHost.await(() -> LibHelp.count(online.findViewById(R.id.ting_rank)) == bottoms, 10000));
		assertTrue(kept.exists());
		LibHelp.offline(() -> {
			MusicLibIndexActivity offline = openLibrary().get();
			assertTrue(AppHost.await(() -> LibHelp.count(offline.findViewById(R.id.ting_rank)) == bottoms, 10000));
			assertEquals(focus.getJSONArray("top").getJSONObject(0).getString("name"),
					((TextView) offline.findViewById(R.id.image_tip)).getText().toString());
			// With the kept file removed, nothing can stand in for the failed request. A fixed
			// two-second wait then confirms the list stays empty.
			assertTrue(kept.delete());
			MusicLibIndexActivity empty = openLibrary().get();
			AppHost.await(() -> false, 2000);
			assertEquals(0, LibHelp.count(empty.findViewById(R.id.ting_rank)));
		});
	}

	/** A category's next page is appended after the first 20; past the last page nothing is added; a short search page has no more. */
	@Test
	public void categorySecondPageAppended() throws Exception {
		JSONArray countries = LibHelp.catalogue().getJSONArray("countries");
		int all = countries.length();
		MusicLibIndexActivity lib = openLibrary().get();
		lib.findViewById(R.id.music_country_btn).performClick();
		XListView list = lib.findViewById(R.id.musical_list);
		// A category's first page holds 20 rows, and the footer loads the next one.
		assertTrue(AppHost.await(() -> LibHelp.count(list) == 20, 10000));
		LibHelp.footer(list).performClick();
		assertTrue(AppHost.await(() -> LibHelp.count(list) == all, 10000));
		// Appended rows keep the catalogue's order after the first 20.
		for (int i = 0; i < all; i++) {
			assertTrue(AppHost.shownText(LibHelp.row(list, i)).contains(countries.getJSONObject(i).getString("nameCh")));
		}
		LibHelp.footer(list).performClick();
		// No change can be awaited past the last page, so a fixed wait stands in before the count
		// is checked.
		AppHost.await(() -> false, 1500);
		assertEquals(all, LibHelp.count(list));

		((EditText) lib.findViewById(R.id.musical_search)).setText(countries.getJSONObject(all - 1).getString("nameEn"));
		lib.findViewById(R.id.lib_search_btn).performClick();
		// The last country's English name matches one row only. A search page shorter than a full
		// page makes the footer report that there are no more results.
		assertTrue(AppHost.await(() -> LibHelp.count(list) == 1, 10000));
		LibHelp.footer(list).performClick();
		assertTrue(LibHelp.toast("没有更多搜索结果"));
		assertEquals(1, LibHelp.count(list));
	}

	/** Rows handed over through setmData are the rows the list counts and shows. */
	@Test
	public void replacedRowsShown() throws Exception {
		JSONObject country = LibHelp.catalogue().getJSONArray("countries").getJSONObject(0);
		MusicLibIndexActivity lib = openLibrary().get();
		lib.findViewById(R.id.music_country_btn).performClick();
		XListView list = lib.findViewById(R.id.musical_list);
		assertTrue(AppHost.await(() -> LibHelp.count(list) == 20, 10000));
		Map<String, String> row = new HashMap<String, String>();
		row.put("id", country.getString("id"));
		row.put("ch_name", "新行");
		row.put("en_name", "");
		row.put("image_path", "");
		row.put("currect_type", "" + R.id.music_country_btn);
		((MusicIndexAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).setmData(new ArrayList<>(List.of(row)));
		assertEquals(1, LibHelp.count(list));
		assertEquals("新行\n", AppHost.shownText(LibHelp.row(list, 0)));
	}
}
