/*
 * Tests the detail page against the catalogue that LibHelp reads. An album is opened from the
 * library's rank list, then its track, introduction and related panels are walked. Favourite,
 * radio and rating are refused to a guest and kept for a signed-in user. A related album stays
 * current over a pause, and each item type opens its own page. The helper open builds a page
 * straight from an intent and waits for its loading cover to disappear, and trackRows derives the
 * expected track panel from the catalogue.
 */
package com.dallalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dallalor.AppHost;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@After
	public void settle() {
		LibHelp.settle();
	}

	/** Job 15: an album's page from the library's rank list: panels, related albums, share, play a track. */
	@Test
	public void albumPageFromLibrary() throws Exception {
		JSONObject cat = LibHelp.catalogue();
		JSONArray albums = cat.getJSONArray("albums");
		// This is the album named by the typeid of the first bottom focus entry, which the rank
		// list's first row is expected to open.
		JSONObject album = LibHelp.item(cat, "albums", cat.getJSONObject("focus").getJSONArray("bottom").getJSONObject(0).getString("typeid"));
		MainActivity main = LibHelp.startPlayer();
		main.findViewById(R.id.my_music_lib).performClick();
		MusicLibIndexActivity lib = AppHost.openNext(main);
		XListView rank = lib.findViewById(R.id.ting_rank);
		// The rank list fills only after a load.
		assertTrue(AppHost.await(() -> LibHelp.count(rank) > 0, 10000));
		LibHelp.row(rank, 0).performClick();
		DetailActivity detail = AppHost.openNext(lib);
		TextView title = detail.findViewById(R.id.detail_title);
		String name = LibHelp.name(album);
		// The title arrives after loading, and this same view is checked again when a related
		// album opens below.
		assertTrue(AppHost.await(() -> name.equals(title.getText().toString()), 10000));
		// the track panel: each CD's name, then its tracks
		XListView tracks = detail.findViewById(R.id.detail_track_list);
		assertEquals(View.VISIBLE, tracks.getVisibility());
		// laid out in the window, the header leaves room for the tab bar and the track list
		assertTrue(AppHost.await(() -> detail.findViewById(R.id.relativeLayout_detail_bottom).getHeight() > 0 && tracks.getHeight() > 0, 5000));
		List<String> rows = trackRows(cat, album);
		assertEquals(rows.size(), LibHelp.count(tracks));
		for (int i = 0; i < rows.size(); i++) {
			// The check uses contains, not equals, because a row may show more text than the name.
			assertTrue(AppHost.shownText(LibHelp.row(tracks, i)).contains(rows.get(i)));
		}
		detail.findViewById(R.id.detail_introduction).performClick();
		assertEquals(View.GONE, tracks.getVisibility());
		assertTrue(detail.findViewById(R.id.detail_synopsis).isShown());
		assertEquals(album.getString("intro"), ((TextView) detail.findViewById(R.id.detail_synopsis)).getText().toString());

		// related: the albums sharing its category or style; a tap opens one here
		detail.findViewById(R.id.detail_sames).performClick();
		XListView sames = detail.findViewById(R.id.same_list);
		assertTrue(sames.isShown());
		List<JSONObject> related = new ArrayList<JSONObject>();
		for (int i = 0; i < albums.length(); i++) {
			JSONObject al = albums.getJSONObject(i);
			// An album counts as related when its cate text contains the page album's first cate,
			// or its style text contains its first style. The album itself is skipped, and
			// catalogue order is kept, which the first-row check relies on.
			if (al.getInt("id") != album.getInt("id") && (al.getString("cate").contains(album.getJSONArray("cate").getString(0))
					|| al.getString("style").contains(album.getJSONArray("style").getString(0)))) {
				related.add(al);
			}
		}
		assertEquals(related.size(), LibHelp.count(sames));
		JSONObject other = related.get(0);
		assertTrue(AppHost.shownText(LibHelp.row(sames, 0)).contains(other.getString("nameEn")));
		LibHelp.row(sames, 0).performClick();
		String otherName = LibHelp.name(other);
		// The title view taken from the first album's page changes, so the related album opens in
		// this same activity.
		assertTrue(AppHost.await(() -> otherName.equals(title.getText().toString()), 10000));

		detail.findViewById(R.id.detail_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// play a track of the page (row 0 is the CD's name)
		String trackId = LibHelp.albumTracks(cat, other.getString("id")).get(0);
		// The page now shows the related album, so the expected track is that album's first track.
		LibHelp.row(tracks, 1).performClick();
		assertTrue(AppHost.await(() -> trackId.equals(LibHelp.playing()), 15000));
	}

	/** the rows an album's track panel shows: each CD's name, then its tracks */
	private static List<String> trackRows(JSONObject cat, JSONObject album) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Starting at 0 makes the first track add its CD's name, and a name is added again each
		// time the cd number changes. The cds list is indexed from cd 1: cd values 1, 1, 2 give
		// cds[0], two tracks, cds[1], one track. A CD's tracks must be adjacent in albumTracks
		// order, or its name repeats.
		int cd = 0;
		for (String id : LibHelp.albumTracks(cat, album.getString("id"))) {
			JSONObject t = LibHelp.item(cat, "tracks", id);
			if (t.getInt("cd") != cd) {
				cd = t.getInt("cd");
				rows.add(album.getJSONArray("cds").getString(cd - 1));
			}
			rows.add(LibHelp.name(t));
		}
		return rows;
	}

	private static DetailActivity open(Activity from, int type, String id) {
		// The type extra is a view id such as R.id.music_album_btn, and the id extra is the
		// catalogue item's id.
		Intent intent = new Intent(from, DetailActivity.class).putExtra("type", type).putExtra("id", id).putExtra("isFinish", true);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// setup takes the page through create, start and resume, and the page counts as loaded
		// once its loading cover is gone.
		assertTrue(AppHost.await(() -> detail.findViewById(R.id.load_cover).getVisibility() == View.GONE, 10000));
		return detail;
	}

	private static int icon(Activity activity, int id) {
		// Returns the drawable resource id the icon was built from, as reported by Robolectric's
		// drawable shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String rated(Activity activity) {
		// Strips the label text so the rater count parses as an integer.
		return ((TextView) activity.findViewById(R.id.detial_avg_mood_point_num)).getText().toString().replace("人评分", "");
	}

	/** Favourite, add the album's radio, rate: refused to a guest; a signed-in user's choices come back with the page. */
	@Test
	public void favouriteRadioAndRating() throws Exception {
		String albumId = LibHelp.catalogue().getJSONArray("albums").getJSONObject(0).getString("id");
		MainActivity main = LibHelp.startPlayer();
		// Opened before signing in, so each action below is refused, and each toast is read at
		// once, without a wait.
		DetailActivity guest = open(main, R.id.music_album_btn, albumId);
		guest.findViewById(R.id.detail_fav).performClick();
		assertEquals("请先登陆!", ShadowToast.getTextOfLatestToast());
		guest.findViewById(R.id.detail_add).performClick();
		assertEquals("请登陆后进行此项操作", ShadowToast.getTextOfLatestToast());
		guest.findViewById(R.id.user_grade).performClick();
		assertEquals("请登陆!", ShadowToast.getTextOfLatestToast());

		LibHelp.signIn();
		// A new page is opened after signing in so that it loads the user's state for the album.
		DetailActivity detail = open(main, R.id.music_album_btn, albumId);
		assertEquals(R.drawable.icon_fav, icon(detail, R.id.detail_fav));
		assertEquals(R.drawable.icon_add, icon(detail, R.id.detail_add));
		detail.findViewById(R.id.detail_fav).performClick();
		assertTrue(LibHelp.toast("收藏成功!"));
		assertTrue(AppHost.calledOverTls("m=user&a=favAlbum"));
		detail.findViewById(R.id.detail_add).performClick();
		assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof DefaultDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
		ShadowDialog.getLatestDialog().dismiss();
		detail.findViewById(R.id.user_grade).performClick();
		// Setting the rating on the popup's bar in code is expected to submit it, which the toast
		// below confirms.
		PopupWindow grade = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((RatingBar) grade.getContentView().findViewById(R.id.rating_bar)).setRating(4);
		assertTrue(LibHelp.toast("评分成功，谢谢您的参与!"));

		DetailActivity again = open(main, R.id.music_album_btn, albumId);
		assertEquals(R.drawable.icon_fav2, icon(again, R.id.detail_fav));
		assertEquals(R.drawable.icon_addcheck, icon(again, R.id.detail_add));
		// The earlier page's count was loaded before the rating, so the fresh page must show
		// exactly one more rater.
		assertEquals(Integer.parseInt(rated(detail)) + 1, Integer.parseInt(rated(again)));
	}

	/** A related album opened on the page stays the page's item after the user leaves the app and comes back. */
	@Test
	public void relatedItemKeptOverPause() throws Exception {
		String albumId = LibHelp.catalogue().getJSONArray("albums").getJSONObject(0).getString("id");
		MainActivity main = LibHelp.startPlayer();
		LibHelp.signIn();
		Intent intent = new Intent(main, DetailActivity.class).putExtra("type", R.id.music_album_btn).putExtra("id", albumId).putExtra("isFinish", true);
		// The controller is kept so the test can drive the lifecycle after setup.
		ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		DetailActivity detail = page.get();
		XListView sames = detail.findViewById(R.id.same_list);
		TextView title = detail.findViewById(R.id.detail_title);
		assertTrue(AppHost.await(() -> LibHelp.count(sames) > 0, 10000));
		String first = title.getText().toString();
		LibHelp.row(sames, 0).performClick();
		// Waits for both the new title and the cover to disappear, so the related album has fully
		// loaded before the pause.
		assertTrue(AppHost.await(() -> !first.equals(title.getText().toString()) && detail.findViewById(R.id.load_cover).getVisibility() == View.GONE, 10000));
		// Leaves and returns the way switching apps does, without recreating the activity.
		page.pause().stop().restart().resume();
		detail.findViewById(R.id.detail_fav).performClick();
		assertTrue(LibHelp.toast("收藏成功!"));
		// the album shown was made the favourite, not the one the page opened with
		assertEquals(R.drawable.icon_fav, icon(open(main, R.id.music_album_btn, albumId), R.id.detail_fav));
	}

	/** The ten item types open pages with their item; a style's related artists and albums: nothing past the first page, a tap opens one. */
	@Test
	public void tenTypesAndMoreRelated() throws Exception {
		JSONObject cat = LibHelp.catalogue();
		MainActivity main = LibHelp.startPlayer();
		// Nine type ids with their catalogue arrays are listed here, and the series type is
		// checked below, which makes ten.
		Object[][] types = { { R.id.music_album_btn, "albums" }, { R.id.music_artist_btn, "artists" }, { R.id.music_style_btn, "styles" },
				{ R.id.music_classic_btn, "cates" }, { R.id.music_company_btn, "corps" }, { R.id.music_country_btn, "countries" },
				{ R.id.music_function_btn, "functions" }, { R.id.music_instruments_btn, "instruments" }, { R.id.music_track_btn, "clouds" } };
		for (Object[] type : types) {
			JSONObject item = cat.getJSONArray((String) type[1]).getJSONObject(0);
			String shown = AppHost.shownText(open(main, (Integer) type[0], item.getString("id")).getWindow().getDecorView());
			assertTrue(type[1] + ": " + shown, shown.contains(item.getString("nameCh")));
		}
		// a series' page lists its albums
		String seriesId = cat.getJSONArray("series").getJSONObject(0).getString("id");
		int inSeries = 0;
		for (int i = 0; i < cat.getJSONArray("albums").length(); i++) {
			// Counts the albums whose series text contains the series id.
			inSeries += cat.getJSONArray("albums").getJSONObject(i).getString("series").contains(seriesId) ? 1 : 0;
		}
		XListView seriesAlbums = open(main, R.id.music_series_btn, seriesId).findViewById(R.id.album_list);
		assertTrue(seriesAlbums.isShown());
		assertEquals(inSeries, LibHelp.count(seriesAlbums));

		DetailActivity page = open(main, R.id.music_style_btn, cat.getJSONArray("styles").getJSONObject(0).getString("id"));
		int[][] panels = { { R.id.detail_album_bottom, R.id.album_list }, { R.id.detail_artist_bottom, R.id.artist_list } };
		for (int[] panel : panels) {
			page.findViewById(panel[0]).performClick();
			XListView related = page.findViewById(panel[1]);
			assertTrue(related.isShown());
			int first = LibHelp.count(related);
			assertTrue(first > 0);
			// Cleared so the first panel's toast cannot satisfy the second panel's check.
			ShadowToast.reset();
			LibHelp.footer(related).performClick();
			assertTrue(LibHelp.toast("没有更多！"));
			// The footer tap adds nothing, so the row count is unchanged.
			assertEquals(first, LibHelp.count(related));
		}
		// a related artist's row opens an artist's page
		LibHelp.row(page.findViewById(R.id.artist_list), 0).performClick();
		TextView kind = page.findViewById(R.id.console_title);
		// The console title turns to the artist type's name, showing that the row opened an artist
		// page in this activity.
		assertTrue(AppHost.await(() -> MyApp.get().getTypeChName(R.id.music_artist_btn).equals(kind.getText().toString()), 10000));
	}
}
