package com.dallalor.activities;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.data.MusicData;
import com.dallalor.utils.HttpRequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared by the library, detail and charts tests: the catalogue, list rows, a signed-in user. */
final class LibHelp {
	/**
	 * Only static helpers; never made.
	 */
	private LibHelp() {
	}

	/**
	 * Read from the working folder, as the backend's stubs hold the catalogue; the checks compare
	 * the pages with it.
	 */
	static JSONObject catalogue() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")), StandardCharsets.UTF_8));
	}

	/** launches the player and waits until its first track plays (until then its loading cover keeps the menus shut) */
	static MainActivity startPlayer() {
		MainActivity main = AppHost.launch(MainActivity.class);
		if (!AppHost.await(() -> playing() != null, 15000)) {
			throw new AssertionError("the player does not start");
		}
		return main;
	}

	/** lets the app's queued AsyncTasks (run one after another) deliver, so that no page of a test changes in the next one */
	static void settle() {
		boolean[] done = { false };
		// AsyncTask.execute runs on the serial executor, so this empty task only finishes after
		// every task queued before it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		// Returns after 20 s even if the queue never drains; settle does not fail.
		AppHost.await(() -> done[0], 20000);
	}

	static JSONObject item(JSONObject cat, String key, String id) throws Exception {
		JSONArray arr = cat.getJSONArray(key);
		for (int i = 0; i < arr.length(); i++) {
			if (arr.getJSONObject(i).optString("id").equals(id)) {
				return arr.getJSONObject(i);
			}
		}
		// Callers dereference the result, so an id missing from the catalogue fails the test with
		// a NullPointerException.
		return null;
	}

	/** the ids of an album's tracks in CD order, as the catalogue holds them */
	static List<String> albumTracks(JSONObject cat, String albumId) throws Exception {
		List<String> ids = new ArrayList<String>();
		JSONArray tracks = cat.getJSONArray("tracks");
		// CDs count from 1 up to the album's number of CDs; tracks with a cd outside that range
		// are left out. Within a CD the catalogue's order is kept.
		for (int cd = 1; cd <= item(cat, "albums", albumId).getJSONArray("cds").length(); cd++) {
			for (int i = 0; i < tracks.length(); i++) {
				if (tracks.getJSONObject(i).getString("album").equals(albumId) && tracks.getJSONObject(i).getInt("cd") == cd) {
					ids.add(tracks.getJSONObject(i).getString("id"));
				}
			}
		}
		return ids;
	}

	/** the name the pages show for a catalogue item: "中文/English" */
	static String name(JSONObject item) throws Exception {
		// Example: nameCh 夜曲集 with nameEn Nocturnes gives "夜曲集/Nocturnes".
		return item.getString("nameCh") + "/" + item.getString("nameEn");
	}

	/** the id of the track playing, or null */
	static String playing() {
		MusicData m = MyApp.get().getCurrectMusicData();
		// null also while a track is loaded but not playing.
		return m == null || !MyApp.get().isPlaying() ? null : m.get_ID();
	}

	static List<String> tempList() {
		List<String> ids = new ArrayList<String>();
		// Key -1 is the temp list, the one the library's play buttons fill.
		for (MusicData m : MyApp.get().getRadioMusicDatas(-1)) {
			ids.add(m.get_ID());
		}
		return ids;
	}

	static boolean toast(String text) {
		return AppHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The list's own adapter counts the header and footer as items too; unwrapping leaves only
		// the data rows.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static int count(ListView list) {
		return rows(list).getCount();
	}

	/** the row view the list's adapter gives for item i (with the adapter's click listeners) */
	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row each call; the row is never
		// attached to the list.
		return rows(list).getView(i, null, list);
	}

	/** the list's footer view ("查看更多"), as the user taps it */
	static View footer(ListView list) {
		// Goes by the wrapped adapter on purpose: its last item is the footer, and child 0 is the
		// part that takes the tap.
		return ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	/** registers a new user with the backend and logs in, keeping the session in the app as the log-in does */
	static void signIn() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// nanoTime makes each call's name new, so the register call never meets an existing user.
		form.put("username", "lib" + System.nanoTime());
		form.put("pwd", "secret1");
		// The register answer is not read; the log-in answer shows whether it worked.
		HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=user&a=register", null, form);
		JSONObject user = new JSONObject(HttpRequestUtil.getHttpResponseStr(1, "http://api.dallalor.com/index.php?m=user&a=login", null, form))
				.getJSONArray("data").getJSONObject(0);
		// The log-in answer's first data item holds the user's id and session_id.
		MyApp.get().setUserInfo(user.getString("id"), "", form.get("username"), "secret1", user.getString("session_id"));
	}

	interface Steps {
		void run() throws Exception;
	}

	/** runs the steps with every HTTP(S) request of the app failing (the JVM's proxies point at a closed port) */
	static void offline(Steps steps) throws Exception {
		// Both schemes are set, as the app calls the backend over HTTP and TLS.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			// Connections go through a proxy at local port 9, so every request of the app fails.
			System.setProperty(scheme + ".proxyPort", "9");
		}
		try {
			steps.run();
		} finally {
			// Cleared in finally so a failing step cannot leave later tests in the same JVM
			// offline.
			for (String scheme : new String[] { "http", "https" }) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}
}
