package com.dallalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

	@After
	public void settle() {
		LibHelp.settle();
	}

	/** the tab's chart as shown: name -> click count, in row order (the rows numbered from 1) */
	private static Map<String, Integer> chart(BangActivity charts, int tab) {
		charts.findViewById(tab).performClick();
		ListView list = charts.findViewById(R.id.bang_listview);
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		// Each row's number must be i+1. LinkedHashMap keeps row order, which assertRanked relies
		// on.
		for (int i = 0; i < LibHelp.count(list); i++) {
			View row = LibHelp.row(list, i);
			assertEquals("" + (i + 1), ((TextView) row.findViewById(R.id.bang_num)).getText().toString());
			m.put(((TextView) row.findViewById(R.id.class_name)).getText().toString(),
					Integer.parseInt(((TextView) row.findViewById(R.id.class_click)).getText().toString()));
		}
		return m;
	}

	/**
	 * Every catalogue item is shown once, ranked by its click count (the catalogue's plus the plays reported since);
	 * returns the items in the order shown.
	 */
	private static List<JSONObject> assertRanked(Map<String, Integer> shown, JSONArray items) throws Exception {
		// Sizes are checked before and after matching. A repeated name would collapse in the map,
		// and an unmatched name would leave ranked short.
		assertEquals(items.length(), shown.size());
		List<JSONObject> ranked = new ArrayList<JSONObject>();
		// Counts must not rise down the list. Each must be at least the catalogue's, since
		// reported plays only add clicks.
		int last = Integer.MAX_VALUE;
		for (Map.Entry<String, Integer> row : shown.entrySet()) {
			for (int i = 0; i < items.length(); i++) {
				if (LibHelp.name(items.getJSONObject(i)).equals(row.getKey())) {
					ranked.add(items.getJSONObject(i));
					assertTrue(row.getValue() <= last && row.getValue() >= items.getJSONObject(i).getInt("click"));
				}
			}
			last = row.getValue();
		}
		assertEquals(items.length(), ranked.size());
		return ranked;
	}

	private static BangActivity openCharts(BangActivity charts) {
		// The charts count as loaded once the spinner is gone. Tab switches after that read data
		// already fetched.
		assertTrue(AppHost.await(() -> charts.findViewById(R.id.loading_rotate).getVisibility() == View.GONE, 10000));
		return charts;
	}

	/** Job 16: the charts from the player's menu: album, artist and track charts, play a row, play all, open a detail page. */
	@Test
	public void chartsFromMenu() throws Exception {
		JSONObject cat = LibHelp.catalogue();
		MainActivity main = LibHelp.startPlayer();
		main.findViewById(R.id.dallalor_bang).performClick();
		BangActivity charts = openCharts(AppHost.openNext(main));
		ListView list = charts.findViewById(R.id.bang_listview);
		List<JSONObject> albums = assertRanked(chart(charts, R.id.album_bang), cat.getJSONArray("albums"));

		// an artist row plays that artist's tracks, in their order from the first
		String artist = assertRanked(chart(charts, R.id.artist_bang), cat.getJSONArray("artists")).get(0).getString("id");
		JSONArray tracks = cat.getJSONArray("tracks");
		List<String> his = new ArrayList<String>();
		for (int i = 0; i < tracks.length(); i++) {
			// Word boundaries keep an id from matching inside a longer id in the artists field.
			if (tracks.getJSONObject(i).getString("artists").matches(".*\\b" + artist + "\\b.*")) {
				his.add(tracks.getJSONObject(i).getString("id"));
			}
		}
		LibHelp.row(list, 0).findViewById(R.id.liston_btn).performClick();
		assertTrue(AppHost.await(() -> his.get(0).equals(LibHelp.playing()), 15000));
		// The temp list must be exactly this artist's tracks, in catalogue order.
		assertEquals(his, LibHelp.tempList());

		List<JSONObject> trackChart = assertRanked(chart(charts, R.id.music_bang), tracks);
		assertTrue(charts.findViewById(R.id.bang_liston_all).isShown());
		// play all: the whole chart goes to the temp list, the top track first
		charts.findViewById(R.id.bang_liston_all).performClick();
		String top = trackChart.get(0).getString("id");
		assertTrue(AppHost.await(() -> top.equals(LibHelp.playing()), 15000));
		assertEquals(top, LibHelp.tempList().get(0));
		String second = trackChart.get(1).getString("id");
		LibHelp.row(list, 1).findViewById(R.id.liston_btn).performClick();
		assertTrue(AppHost.await(() -> second.equals(LibHelp.playing()), 15000));

		// an album row opens the album's page
		charts.findViewById(R.id.album_bang).performClick();
		// The same ListView serves every tab, so list now holds the album chart.
		LibHelp.row(list, 0).performClick();
		TextView title = AppHost.openNext(charts).findViewById(R.id.detail_title);
		String name = LibHelp.name(albums.get(0));
		assertTrue(AppHost.await(() -> name.equals(title.getText().toString()), 10000));
	}

	/** A tab chosen while the charts load shows its own chart, and only it, once they arrive. */
	@Test
	public void tabChosenWhileLoading() throws Exception {
		AppHost.prepare();
		CountDownLatch slowNetwork = new CountDownLatch(1); // the charts' load queues behind this task until the tab is chosen
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					slowNetwork.await();
				} catch (InterruptedException e) {
					// The interrupt status is restored so the task still ends and frees the queue.
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}.execute();
		BangActivity charts = Robolectric.buildActivity(BangActivity.class).setup().get();
		// The tab is chosen before the held load can run.
		charts.findViewById(R.id.artist_bang).performClick();
		slowNetwork.countDown();
		openCharts(charts);
		ListView list = charts.findViewById(R.id.bang_listview);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < LibHelp.count(list); i++) {
			shown.add(((TextView) LibHelp.row(list, i).findViewById(R.id.class_name)).getText().toString());
		}
		// chart() clicks the tab again. The rows read before that must already equal it.
		assertEquals(new ArrayList<String>(chart(charts, R.id.artist_bang).keySet()), shown);
	}

	/** A signed-in user's play counts a click for the track and its album, the charts still ranked by clicks; a failed load says so. */
	@Test
	public void chartsRankedByClicks() throws Exception {
		JSONObject cat = LibHelp.catalogue();
		LibHelp.startPlayer();
		LibHelp.signIn(); // after the first track started: only the chart row's play below counts
		BangActivity charts = openCharts(Robolectric.buildActivity(BangActivity.class).setup().get());
		Map<String, Integer> albums = chart(charts, R.id.album_bang);
		List<JSONObject> trackChart = assertRanked(chart(charts, R.id.music_bang), cat.getJSONArray("tracks"));
		// The bottom row is played, and its count must rise by exactly one.
		int row = trackChart.size() - 1;
		JSONObject track = trackChart.get(row);
		String album = LibHelp.name(LibHelp.item(cat, "albums", track.getString("album")));
		int clicks = chart(charts, R.id.music_bang).get(LibHelp.name(track));
		LibHelp.row(charts.findViewById(R.id.bang_listview), row).findViewById(R.id.liston_btn).performClick();
		String id = track.getString("id");
		assertTrue(AppHost.await(() -> id.equals(LibHelp.playing()), 15000));

		// the play is reported once the track has started: charts opened after the report count it
		BangActivity[] opened = new BangActivity[1];
		String name = LibHelp.name(track);
		// The charts are reopened until the count rises, and opened[0] keeps the last page. The
		// wait's result is not asserted; the equality below fails if the count never rose.
		AppHost.await(() -> chart(opened[0] = openCharts(Robolectric.buildActivity(BangActivity.class).setup().get()), R.id.music_bang)
				.get(name) > clicks, 15000);
		BangActivity after = opened[0];
		Map<String, Integer> shown = chart(after, R.id.music_bang);
		assertRanked(shown, cat.getJSONArray("tracks"));
		assertEquals(clicks + 1, (int) shown.get(LibHelp.name(track)));
		shown = chart(after, R.id.album_bang);
		assertRanked(shown, cat.getJSONArray("albums"));
		// The played track's album also gains exactly one click.
		assertEquals(albums.get(album) + 1, (int) shown.get(album));

		// Offline, the load fails with a toast and the list stays empty.
		LibHelp.offline(() -> {
			BangActivity failed = openCharts(Robolectric.buildActivity(BangActivity.class).setup().get());
			assertEquals("获取数据失败!", ShadowToast.getTextOfLatestToast());
			assertEquals(0, LibHelp.count(failed.findViewById(R.id.bang_listview)));
		});
	}
}
