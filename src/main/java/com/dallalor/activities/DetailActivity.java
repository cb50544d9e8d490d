/*
 * Shows one music-library entry (an album, artist, style, category, company, country, instrument,
 * function, series or cloud item) on a tabbed page, where the user can play its tracks, page
 * through related lists, rate, comment, favourite, add it as a radio and share it. onResume takes
 * a type and id from the Intent. loadData clears five shared lists and starts two requests, one
 * for the entry and one for its comments. getData hands the parsed reply to one set* method chosen
 * by type, and that method fills the views and the lists behind the adapters. Links on the page
 * change type and id and call loadData, so the page reloads in place.
 */
package com.dallalor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.MusicData;
import com.dallalor.dialog.CommentDialog;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.dialog.ShareDialog;
import com.dallalor.fragment.RadioRightMusicListFragment;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.ImageUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详情页
 */
public class DetailActivity extends BaseActivity {
	/**
	 * Points at the live time label of the row that TrackAdapter last drew as the current track.
	 * The play callback writes the remaining time into it, so nothing is shown until such a row
	 * has been drawn.
	 */
	private TextView timeTV;
	/**
	 * Server id of the entry shown. A link on the page replaces it together with type before
	 * calling loadData.
	 */
	private String id;
	/**
	 * Entry kind, held as the R.id of the matching music-library button. It picks the set* method
	 * in getData, the English type name sent with every request, the share link and the favourite
	 * endpoint used by fav().
	 */
	private int type;
	private XListView cdListView;
	private XListView sameListView;
	private XListView artistListView;
	private XListView albumListView;
	private XListView commentListView;

	private String nameEN;
	private String nameCH;

	/**
	 * Backing lists shared with the adapters built in initView. loadData clears them and the
	 * parsers only append, so each list shows what arrived since the last reload. Track rows hold
	 * id, show_id, names and TimeLength; album CD header rows hold only CdName.
	 */
	private List<Map<String, String>> cdTrackList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> sameList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> artistList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> albumList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> commitList = new ArrayList<Map<String, String>>();

	private TrackAdapter myTrackAdapter;
	private SameAdapter mySameAdapter;
	private SameAdapter myArtistAdapter;
	private SameAdapter myAlbumAdapter;
	private CommentAdapter mCommentAdapter;

	/**
	 * Current paging task for each list. A new load-more cancels the previous task before starting
	 * another, so at most one task per list is the live one.
	 */
	private TrackListTask trackListTask;
	private ArtistListTask artistListTask;
	private AlbumListTask albumListTask;

	/**
	 * radioID comes from the entry's RadioId and is what addRadio sends. isFav and isRadioAdd
	 * mirror the server flags: they pick the icons and decide whether the next request adds or
	 * deletes.
	 */
	private String radioID = null;
	private boolean isFav = false;
	private boolean isRadioAdd = false;
	/**
	 * Ids of the first linked album, artist, category, style, series, instrument and function,
	 * filled while parsing so that tapping a detail row can open that entry. loadData does not
	 * reset them, so each keeps its value until a later parse overwrites it.
	 */
	private String artistID = null;
	private String albumID = null;
	private String cateID = null;
	private String styleID = null;
	private String seriesID = null;
	private String instrumentID = null;
	private String functionID = null;
	private TextView consoleTitleTV;

	/**
	 * Daemon timer used only through delayNotice. onPause cancels it and delayNotice builds a new
	 * one each time, since a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask;
	private Handler handler = new Handler();

	/**
	 * isResumeData stays true until loadData runs. Links on the page set it and then call loadData
	 * at once, so in practice only the first onResume reads the Intent and loads. isFinish comes
	 * from the Intent and decides whether leaving reopens the library index.
	 */
	private boolean isResumeData = true;
	private boolean isFinish = false;

	/**
	 * 播放状态回调
	 */
	private PlayPositionCallBack playPositionCallBack = new PlayPositionCallBack() {

		// Shows the remaining time of the playing track, with a leading minus sign. For example,
		// all 300 and process 120 format 180. Until the adapter has set timeTV, the call does
		// nothing.
		@Override
		public void onPlayStateCallBack(int all, int process, int second) {
			if (timeTV != null)
				timeTV.setText("-" + Utils.getFormatTime(all - process));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// Views and adapters must exist before onResume, because loadData notifies these adapters
		// and hides or shows these views.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// The Intent is read only while a load is pending and it carries a type. -1 is the marker
		// for a missing type extra, and in that case the current type and id are kept.
		if (isResumeData && intent.getIntExtra("type", -1) != -1) {
			type = intent.getIntExtra("type", -1);
			id = intent.getStringExtra("id");
			isFinish = intent.getBooleanExtra("isFinish", false);
		}
		// Registered on every resume and removed only in onDestroy.
		registPlayStatCallBack();
		startTimer();
		// Later resumes skip loading, so returning to the page keeps its content, including
		// entries reached through in-page links.
		if (isResumeData) {
			loadData();
		}
	}

	private void loadData() {
		// Cleared first, so that a load started by a link does not run again on the next onResume.
		isResumeData = false;
		// 释放数据
		cdTrackList.clear();
		sameList.clear();
		artistList.clear();
		albumList.clear();
		commitList.clear();
		// The list views are told at once that their data is gone, before the asynchronous replies
		// refill the lists.
		myTrackAdapter.notifyDataSetChanged();
		mySameAdapter.notifyDataSetChanged();
		myArtistAdapter.notifyDataSetChanged();
		myAlbumAdapter.notifyDataSetChanged();
		mCommentAdapter.notifyDataSetChanged();
		// The cover hides the page until getData succeeds and hides it again. If getData fails,
		// the cover stays up and a toast is shown.
		findViewById(R.id.load_cover).setVisibility(View.VISIBLE);
		// 初始化
		consoleTitleTV.setText(MyApp.get().getTypeChName(type));
		// Posted instead of called directly, so both requests start on a later pass of the main
		// thread's queue, after loadData returns. getData fills the entry and onLoadComment fills
		// the comments, and their replies may arrive in either order.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				getData();
				onLoadComment();
			}
		});

	}

	private void registPlayStatCallBack() {
		// 注册播放位置变化监听
		addPlayPositionCallBacks(playPositionCallBack);
	}

	@Override
	protected void onPause() {
		// Stops a pending highlight refresh. The field is set to null so that delayNotice skips
		// the cancel and simply builds a new Timer.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		super.onPause();
	}

	private void startTimer() {
	}

	/**
	 * Restarts the single-shot refresh: any earlier Timer is cancelled and dropped, and
	 * PlayListTypeTask runs 500 ms later to redraw the track rows, which then pick the highlighted
	 * row from the app's current music data. Several quick taps therefore lead to a single redraw,
	 * 500 ms after the last tap.
	 */
	private void delayNotice() {
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		mTimerTask = null;
		mTimer = new Timer(true);
		mTimerTask = new PlayListTypeTask();
		mTimer.schedule(mTimerTask, 500);
	}

	/**
	 * Starts with the tracks tab marked and every content panel hidden; each set* method later
	 * picks a panel through resetBottom. The comment and similar lists never page. The artist and
	 * album lists page through their listeners. The track list gets a listener, but pull-to-load
	 * is turned off.
	 */
	private void initView() {
		consoleTitleTV = (TextView) findViewById(R.id.console_title);
		findViewById(R.id.detail_tracks).setBackgroundResource(R.color.music_lib_index_bg_1);
		findViewById(R.id.archives).setVisibility(View.GONE);
		findViewById(R.id.synopsis).setVisibility(View.GONE);
		findViewById(R.id.comments).setVisibility(View.GONE);
		findViewById(R.id.detail_track_list).setVisibility(View.GONE);
		findViewById(R.id.sames).setVisibility(View.GONE);
		findViewById(R.id.artist).setVisibility(View.GONE);
		findViewById(R.id.album).setVisibility(View.GONE);

		// 评论
		commentListView = (XListView) findViewById(R.id.detail_comment);
		commentListView.setPullLoadEnable(false);
		commentListView.setPullRefreshEnable(false);

		// 原盘/专辑列表
		cdListView = (XListView) findViewById(R.id.detail_track_list);
		cdListView.setPullLoadEnable(false);
		cdListView.setPullRefreshEnable(false);
		cdListView.setXListViewListener(new TrackIXListViewListener());

		// 相似
		sameListView = (XListView) findViewById(R.id.same_list);
		sameListView.setPullLoadEnable(false);
		sameListView.setPullRefreshEnable(false);

		// 音乐人
		artistListView = (XListView) findViewById(R.id.artist_list);
		artistListView.setPullLoadEnable(true);
		artistListView.setPullRefreshEnable(false);
		artistListView.setXListViewListener(new ArtistIXListViewListener());

		// 专辑
		albumListView = (XListView) findViewById(R.id.album_list);
		albumListView.setPullLoadEnable(true);
		albumListView.setPullRefreshEnable(false);
		albumListView.setXListViewListener(new AlbumIXListViewListener());

		myTrackAdapter = new TrackAdapter(cdTrackList);
		mySameAdapter = new SameAdapter(sameList, type);
		myArtistAdapter = new SameAdapter(artistList, R.id.music_artist_btn);
		myAlbumAdapter = new SameAdapter(albumList, R.id.music_album_btn);
		mCommentAdapter = new CommentAdapter(commitList);
		cdListView.setAdapter(myTrackAdapter);
		sameListView.setAdapter(mySameAdapter);
		commentListView.setAdapter(mCommentAdapter);
		artistListView.setAdapter(myArtistAdapter);
		albumListView.setAdapter(myAlbumAdapter);
	}

	private void getData() {
		// Fetches the entry on a background thread, using the type's English name and the id. uid
		// and session_id are added only when a user id is present. A failed request leaves data
		// null, which then fails in onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "https://api.melodyhub.example/index.php?m=list&a=content";
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", MyApp.get().getTypeEnName(type));
				map.put("id", id);
				if (null != MyApp.get().getUserID()) {
					map.put("uid", MyApp.get().getUserID());
					map.put("session_id", MyApp.get().getSessionID());
				}
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String resultStr) {
				try {
					// A null or malformed reply throws here. It ends in the failure toast below,
					// and the cover stays visible.
					JSONObject jsonObj = new JSONObject(resultStr);
					JSONObject dataObj = jsonObj.optJSONObject("data");
					// Dispatch by entry kind. Style and category share setStyle. Company, country
					// and instrument share setCountry, which picks its logo field by type. An
					// unknown type matches no case, yet the icons are still set and the cover is
					// hidden.
					switch (type) {
					case R.id.music_album_btn:
						setAlbum(dataObj);
						break;
					case R.id.music_artist_btn:
						setArtist(dataObj);
						break;
					case R.id.music_style_btn:
						setStyle(dataObj);
						break;

					case R.id.music_classic_btn:
						setStyle(dataObj);
						break;

					case R.id.music_company_btn:
						setCountry(dataObj);
						break;

					case R.id.music_country_btn:
						setCountry(dataObj);
						break;

					case R.id.music_function_btn:
						setFunction(dataObj);
						break;

					case R.id.music_instruments_btn:
						setCountry(dataObj);
						break;

					// setSeries receives the whole reply instead of its data object, so it reads
					// RadioId and the "data" array from the top level.
					case R.id.music_series_btn:
						setSeries(jsonObj);
						break;

					case R.id.music_track_btn:
						setCloud(dataObj);
						break;
					}
					try {
						// A value of 1 means favourited; anything else or a missing flag means
						// not. This block has its own catch, so a failure here cannot skip hiding
						// the cover.
						isFav = 1 == dataObj.optInt("isFav", 0);
						if (isFav) {
							((ImageView) findViewById(R.id.detail_fav)).setImageResource(R.drawable.icon_fav2);
						} else {
							((ImageView) findViewById(R.id.detail_fav)).setImageResource(R.drawable.icon_fav);
						}
						isRadioAdd = 1 == dataObj.optInt("isRadioFav", 0);
						if (isRadioAdd) {
							((ImageView) findViewById(R.id.detail_add)).setImageResource(R.drawable.icon_addcheck);
						} else {
							((ImageView) findViewById(R.id.detail_add)).setImageResource(R.drawable.icon_add);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The return skips the failure toast, so that toast is reached only through an
					// exception.
					findViewById(R.id.load_cover).setVisibility(View.GONE);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(DetailActivity.this, "获取信息失败！", Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * Switches the tab strip. Every tab background is cleared and v is marked, all seven panels
	 * are hidden, and then the panel matching v's id is shown. An id with no matching tab shows
	 * the control-details panel. set* methods call this with a tab view to choose the opening
	 * panel.
	 */
	public void resetBottom(View v) {
		findViewById(R.id.detail_archives).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_tracks).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_comments).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_introduction).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_sames).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_album_bottom).setBackgroundResource(R.color.null_color);
		findViewById(R.id.detail_artist_bottom).setBackgroundResource(R.color.null_color);
		v.setBackgroundResource(R.color.music_lib_index_bg_1);
		// 控制详情
		findViewById(R.id.archives).setVisibility(View.GONE);
		// 简介
		findViewById(R.id.synopsis).setVisibility(View.GONE);
		// 评论
		findViewById(R.id.comments).setVisibility(View.GONE);
		// 原盘列表
		findViewById(R.id.detail_track_list).setVisibility(View.GONE);
		// 相似
		findViewById(R.id.sames).setVisibility(View.GONE);
		// 相关音乐人
		findViewById(R.id.artist).setVisibility(View.GONE);
		// 相关专辑
		findViewById(R.id.album).setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.detail_archives:
			// 控制详情
			findViewById(R.id.archives).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_introduction:
			// 简介
			findViewById(R.id.synopsis).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_artist_bottom:
			// 相关音乐人
			findViewById(R.id.artist).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_album_bottom:
			// 相关专辑
			findViewById(R.id.album).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_tracks:
			// 原盘列表
			findViewById(R.id.detail_track_list).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_comments:
			// 评论
			findViewById(R.id.comments).setVisibility(View.VISIBLE);
			break;
		case R.id.detail_sames:
			// 相似
			findViewById(R.id.sames).setVisibility(View.VISIBLE);
			break;
		default:
			findViewById(R.id.archives).setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * 流派
	 */
	public void setStyle(JSONObject dataObj) throws Exception {
		// Style and category pages have no picture header; the no_pic block shows the two names
		// instead. After the GONE calls below, only the tracks, introduction, album and artist
		// tabs stay visible.
		findViewById(R.id.no_pic).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.GONE);
		findViewById(R.id.detail_comments).setVisibility(View.GONE);
		findViewById(R.id.detail_sames).setVisibility(View.GONE);
		findViewById(R.id.synopsis_line_up).setVisibility(View.GONE);
		findViewById(R.id.album).findViewById(R.id.line_up).setVisibility(View.GONE);
		// Opens on the tracks tab.
		resetBottom(findViewById(R.id.detail_tracks));
		// RadioId may be absent, which leaves radioID null for addRadio.
		radioID = dataObj.optString("RadioId", null);
		nameCH = dataObj.optString("ChnName", "");
		nameEN = dataObj.optString("EngName", "");
		((TextView) findViewById(R.id.no_pic_title_ch)).setText(nameCH);
		((TextView) findViewById(R.id.no_pic_title_en)).setText(nameEN);
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("Intro", ""));

		// 相关音乐人
		try {
			// Each related section has its own try, so a bad array cannot stop the others, and
			// rows added before a failure stay. Artist rows store OriName as EngName and HeadPic
			// as LogoURLs, so SameAdapter can draw artists and albums alike. typeid makes a tap
			// open an artist page.
			JSONArray artistArr = dataObj.optJSONArray("ArtistList");
			if (null != artistArr) {
				for (int i = 0; i < artistArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", artistArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", artistArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", artistArr.optJSONObject(i).optString("OriName", ""));
					map.put("LogoURLs", artistArr.optJSONObject(i).optString("HeadPic", ""));
					map.put("typeid", String.valueOf(R.id.music_artist_btn));
					artistList.add(map);
				}
				myArtistAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 相关专辑
		try {
			// Album rows carry the album type id, so a tap opens that album with the album layout.
			JSONArray albumArr = dataObj.optJSONArray("AlbumList");
			if (null != albumArr) {
				for (int i = 0; i < albumArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", albumArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", albumArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", albumArr.optJSONObject(i).optString("EngName", ""));
					map.put("LogoURLs", albumArr.optJSONObject(i).optString("LogoURLs", ""));
					map.put("typeid", String.valueOf(R.id.music_album_btn));
					albumList.add(map);
				}
				myAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 原盘列表
		try {
			JSONArray trackArr = dataObj.optJSONArray("TrackList");
			if (null != trackArr) {
				for (int i = 0; i < trackArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", trackArr.optJSONObject(i).optString("id", null));
					// show_id is the 1-based position, padded to at least two digits: index 0
					// gives "01", index 11 gives "12", and index 99 gives "100".
					map.put("show_id", new DecimalFormat("00").format((i + 1)));
					map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
					map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
					cdTrackList.add(map);
				}
				myTrackAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能
	 * 
	 * @param dataObj
	 * @throws Exception
	 */
	public void setFunction(JSONObject dataObj) throws Exception {
		// Same layout as setStyle without the artist tab. Only the tracks, introduction and album
		// tabs remain, and no artist list is parsed.
		findViewById(R.id.no_pic).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.GONE);
		findViewById(R.id.detail_comments).setVisibility(View.GONE);
		findViewById(R.id.detail_sames).setVisibility(View.GONE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.GONE);
		findViewById(R.id.synopsis_line_up).setVisibility(View.GONE);
		findViewById(R.id.album).findViewById(R.id.line_up).setVisibility(View.GONE);
		resetBottom(findViewById(R.id.detail_tracks));
		radioID = dataObj.optString("RadioId", null);
		nameCH = dataObj.optString("ChnName", "");
		nameEN = dataObj.optString("EngName", "");
		((TextView) findViewById(R.id.no_pic_title_ch)).setText(nameCH);
		((TextView) findViewById(R.id.no_pic_title_en)).setText(nameEN);
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("Intro", ""));

		// 相关专辑
		try {
			// Related albums are parsed as in setStyle, and each is tagged with the album type so
			// a tap switches the page kind.
			JSONArray albumArr = dataObj.optJSONArray("AlbumList");
			if (null != albumArr) {
				for (int i = 0; i < albumArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", albumArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", albumArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", albumArr.optJSONObject(i).optString("EngName", ""));
					map.put("LogoURLs", albumArr.optJSONObject(i).optString("LogoURLs", ""));
					map.put("typeid", String.valueOf(R.id.music_album_btn));
					albumList.add(map);
				}
				myAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 原盘列表
		try {
			// Tracks are numbered from 01 in reply order. TimeLength defaults to "0", because
			// TrackAdapter parses it as an integer.
			JSONArray trackArr = dataObj.optJSONArray("TrackList");
			if (null != trackArr) {
				for (int i = 0; i < trackArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", trackArr.optJSONObject(i).optString("id", null));
					map.put("show_id", new DecimalFormat("00").format((i + 1)));
					map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
					map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
					cdTrackList.add(map);
				}
				myTrackAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 系列
	 */
	public void setSeries(JSONObject dataObj) throws Exception {
		// Series pages open on the album tab. They hide the top block and both detail bottom rows,
		// and only the album list is filled. Its rows carry no typeid, so tapping one keeps the
		// series type and only changes id.
		resetBottom(findViewById(R.id.detail_album_bottom));
		findViewById(R.id.no_pic).setVisibility(View.GONE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.relativeLayout_detail_bottom_1).setVisibility(View.GONE);
		findViewById(R.id.relativeLayout_detail_bottom).setVisibility(View.GONE);
		findViewById(R.id.layout_top).setVisibility(View.GONE);
		findViewById(R.id.album).findViewById(R.id.line_up).setVisibility(View.GONE);
		radioID = dataObj.optString("RadioId", null);
		try {
			JSONArray albumArr = dataObj.optJSONArray("data");
			if (null != albumArr) {
				for (int i = 0; i < albumArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", albumArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", albumArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", albumArr.optJSONObject(i).optString("EngName", ""));
					map.put("LogoURLs", albumArr.optJSONObject(i).optString("LogoURLs", ""));
					albumList.add(map);
				}
				myAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 国家/公司/乐器
	 */
	public void setCountry(JSONObject dataObj) throws Exception {
		// Country, company and instrument pages use the picture header instead of no_pic. After
		// the GONE calls, the tracks, introduction, album and artist tabs are the ones left
		// visible.
		findViewById(R.id.no_pic).setVisibility(View.GONE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.GONE);
		findViewById(R.id.detail_comments).setVisibility(View.GONE);
		findViewById(R.id.detail_sames).setVisibility(View.GONE);
		resetBottom(findViewById(R.id.detail_tracks));
		radioID = dataObj.optString("RadioId", null);
		nameCH = dataObj.optString("ChnName", "");
		nameEN = dataObj.optString("EngName", "");
		((TextView) findViewById(R.id.detail_title)).setText(Utils.getFormatName(nameCH, nameEN, "/"));
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("Intro", ""));
		String logoImageStr = null;
		// The logo field depends on the kind: Flag for a country, CorpLogo for a company,
		// PictureURL for an instrument. getData sends only these three kinds here, and optString
		// gives "" when a field is missing, so on that path a load is attempted every time.
		switch (type) {

		// 国家
		case R.id.music_country_btn:
			logoImageStr = dataObj.optString("Flag", "");
			break;
		// 公司
		case R.id.music_company_btn:
			logoImageStr = dataObj.optString("CorpLogo", "");
			break;
		case R.id.music_instruments_btn:
			logoImageStr = dataObj.optString("PictureURL", "");
			break;

		default:
			break;
		}
		if (null != logoImageStr) {
			// loadImage only fetches the bitmap; onLoadingComplete places it by hand so it can be
			// cropped round and framed. The start, failure and cancel callbacks do nothing, so the
			// header keeps whatever it showed before.
			ImageLoader.getInstance().loadImage(logoImageStr, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					try {
						// The frame drawable is decoded and copied as a mutable ARGB_8888 bitmap.
						// The logo is cropped round and scaled to 90% of the frame width (a
						// 200-pixel frame gives a 180-pixel logo), then combined with the frame by
						// ImageUtil.addFace.
						Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_0).copy(Bitmap.Config.ARGB_8888, true);
						int imageSize = (int) (backBitmap.getWidth() * 0.9f);
						((ImageView) findViewById(R.id.detail_head_image)).setImageBitmap(ImageUtil.addFace(backBitmap,
								ImageUtil.zoomImage(ImageUtil.toRoundBitmap(loadedImage), imageSize, imageSize)));
						// Tapping the header shows the full loaded bitmap, not the framed copy, in
						// a full-screen popup.
						findViewById(R.id.detail_head_image).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showBigLogo(loadedImage, findViewById(R.id.detail_head_image));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		// 相关音乐人
		try {
			// Related artists are parsed as in setStyle, with the artist type id, so a tap opens
			// an artist page.
			JSONArray artistArr = dataObj.optJSONArray("ArtistList");
			if (null != artistArr) {
				for (int i = 0; i < artistArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", artistArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", artistArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", artistArr.optJSONObject(i).optString("OriName", ""));
					map.put("LogoURLs", artistArr.optJSONObject(i).optString("HeadPic", ""));
					map.put("typeid", String.valueOf(R.id.music_artist_btn));
					artistList.add(map);
				}
				myArtistAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 相关专辑
		try {
			JSONArray albumArr = dataObj.optJSONArray("AlbumList");
			if (null != albumArr) {
				for (int i = 0; i < albumArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", albumArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", albumArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", albumArr.optJSONObject(i).optString("EngName", ""));
					map.put("LogoURLs", albumArr.optJSONObject(i).optString("LogoURLs", ""));
					map.put("typeid", String.valueOf(R.id.music_album_btn));
					albumList.add(map);
				}
				myAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 原盘列表
		try {
			JSONArray trackArr = dataObj.optJSONArray("TrackList");
			if (null != trackArr) {
				for (int i = 0; i < trackArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", trackArr.optJSONObject(i).optString("id", null));
					map.put("show_id", new DecimalFormat("00").format((i + 1)));
					map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
					map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
					cdTrackList.add(map);
				}
				myTrackAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 音乐人
	 */
	public void setArtist(JSONObject dataObj) throws Exception {
		// Artist pages show the picture header, the detail_ctrl block and the favourite button.
		// Detail rows 2, 3, 7 and 8 are hidden. Of the tabs, all except the artist tab remain
		// visible after the GONE call.
		findViewById(R.id.no_pic).setVisibility(View.GONE);
		findViewById(R.id.detail_ctrl).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_fav).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_2).setVisibility(View.GONE);
		findViewById(R.id.layout_detail_3).setVisibility(View.GONE);
		findViewById(R.id.layout_detail_7).setVisibility(View.GONE);
		findViewById(R.id.layout_detail_8).setVisibility(View.GONE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.GONE);
		resetBottom(findViewById(R.id.detail_tracks));
		radioID = dataObj.optString("RadioId", null);
		nameCH = dataObj.optString("ChnName", "");
		// For artists the second name comes from OriName, and the title puts it first.
		nameEN = dataObj.optString("OriName", "");
		// AlbumId defaults to "". A missing id, or a JSON null (read back as the text "null"),
		// hides row 1, the latest-album row that a tap would open.
		albumID = dataObj.optString("AlbumId", "");

		if ("".equals(albumID) || "null".equals(albumID))
			findViewById(R.id.layout_detail_1).setVisibility(View.GONE);

		((TextView) findViewById(R.id.detail_title)).setText(Utils.getFormatName(nameEN, nameCH, "/"));
		((TextView) findViewById(R.id.detail_cd_list)).setText(dataObj.optString("Period", ""));
		// Same framed head image as in setCountry, taken from HeadPic.
		String logoImageStr = dataObj.optString("HeadPic", "");
		ImageLoader.getInstance().loadImage(logoImageStr, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				try {
					Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_0).copy(Bitmap.Config.ARGB_8888, true);
					int imageSize = (int) (backBitmap.getWidth() * 0.9f);
					((ImageView) findViewById(R.id.detail_head_image)).setImageBitmap(ImageUtil.addFace(backBitmap,
							ImageUtil.zoomImage(ImageUtil.toRoundBitmap(loadedImage), imageSize, imageSize)));
					findViewById(R.id.detail_head_image).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showBigLogo(loadedImage, findViewById(R.id.detail_head_image));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

		// 最新专辑

		ImageLoader.getInstance().displayImage(dataObj.optString("AlbumLogoURLs", ""), (ImageView) findViewById(R.id.artist_head));
		((TextView) findViewById(R.id.detail_artist)).setText(Utils.getFormatName(dataObj.optString("AlbumEngName", ""),
				dataObj.optString("AlbumChnName", ""), "/"));
		// The issue date is cut to its first ten characters. A shorter value makes substring
		// throw, and then the value is shown whole.
		try {
			((TextView) findViewById(R.id.detial_artist_birthdate)).setText(dataObj.optString("AlbumIssueDate", "").substring(0, 10));
		} catch (Exception e) {
			((TextView) findViewById(R.id.detial_artist_birthdate)).setText(dataObj.optString("AlbumIssueDate", ""));
		}

		// 特性:详情特性中如果是0，则交互变；如果有，则可点击，进入列表。
		boolean isShow = false;
		// Categories are joined one per line as "English Chinese", and the first one's id becomes
		// cateID for row 4's link. A missing Cate array throws on length(); the empty catch
		// swallows it and leaves isShow false, so row 4 is hidden.
		try {
			StringBuffer cateStr = new StringBuffer();
			JSONArray cateArr = dataObj.optJSONArray("Cate");
			for (int i = 0; i < cateArr.length(); i++) {
				isShow = true;
				if (i > 0)
					cateStr.append("\n");
				if (i == 0)
					cateID = cateArr.optJSONObject(i).optString("id", "");
				cateStr.append(cateArr.optJSONObject(i).optString("EngName", "") + " ");
				cateStr.append(cateArr.optJSONObject(i).optString("ChnName", "") + " ");
				((TextView) findViewById(R.id.detial_cate)).setText(cateStr);
			}
		} catch (Exception e) {
		}
		if (isShow) {
			findViewById(R.id.layout_detail_4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_4).setVisibility(View.GONE);
		}

		// 风格:详情风格中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		// Styles are joined one per line with the Chinese name first, and the first id becomes
		// styleID. A missing array throws, and row 5 is then hidden.
		try {
			StringBuffer styleStr = new StringBuffer();
			for (int i = 0; i < dataObj.optJSONArray("Style").length(); i++) {
				isShow = true;
				if (i > 0)
					styleStr.append("\n");
				styleStr.append(dataObj.optJSONArray("Style").optJSONObject(i).optString("ChnName", ""));
				styleStr.append(" ");
				styleStr.append(dataObj.optJSONArray("Style").optJSONObject(i).optString("EngName", ""));
				if (i == 0)
					styleID = dataObj.optJSONArray("Style").optJSONObject(i).optString("id", "");
			}
			((TextView) findViewById(R.id.detial_style)).setText(styleStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_5).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_5).setVisibility(View.GONE);
		}

		// 乐器:详情乐器中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		// Instruments are joined on one line, separated by ", ". Unlike the two loops above, a
		// missing array is checked for directly, and then row 6 is simply hidden.
		try {
			StringBuffer instrStr = new StringBuffer();
			JSONArray instrArr = dataObj.optJSONArray("Instrument");
			if (null != instrArr) {
				for (int i = 0; i < instrArr.length(); i++) {
					isShow = true;
					instrStr.append(instrArr.optJSONObject(i).optString("ChnName", "") + " "
							+ instrArr.optJSONObject(i).optString("EngName", ""));
					if (i < instrArr.length() - 1)
						instrStr.append(", ");
					if (i == 0)
						instrumentID = dataObj.optJSONArray("Instrument").optJSONObject(i).optString("id", "");
				}
				((TextView) findViewById(R.id.detial_instr)).setText(instrStr.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_6).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_6).setVisibility(View.GONE);
		}

		// 显示隐藏的多个线
		LinearLayout layoutAll = (LinearLayout) findViewById(R.id.layout_detail_all); // 所有li
		// Stripes the visible detail rows and draws their separators. Each visible row first shows
		// the bottom line of the previous visible row, then gets one of two colours by its rank
		// among the visible rows. Example: rows 0, 1, 2 with row 1 GONE — row 0 gets the first
		// colour and keeps its line, row 2 gets the second. The empty catch skips rows without
		// v_line_down.
		int lastVisble = 0;
		int j = 0;
		for (int i = 0; i < layoutAll.getChildCount(); i++) {
			if (layoutAll.getChildAt(i).getVisibility() == View.VISIBLE) {
				try {
					layoutAll.getChildAt(lastVisble).findViewById(R.id.v_line_down).setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				lastVisble = i;
				if ((j % 2) == 0) {
					layoutAll.getChildAt(i).setBackgroundColor(0xffdcf2f2);
				} else {
					layoutAll.getChildAt(i).setBackgroundColor(0xffe9f4f4);
				}
				j++;
			}
		}
		// Hides the separator of the last visible row. When no row is visible, lastVisble is still
		// 0, so row 0's line is hidden.
		layoutAll.getChildAt(lastVisble).findViewById(R.id.v_line_down).setVisibility(View.GONE);

		// 简介
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("Intro", ""));
		// 专辑的音轨

		try {
			Map<String, String> map = new HashMap<String, String>();
			// In an artist reply, Tracks is an array of arrays, and only the first inner array is
			// listed, numbered from 01. A missing Tracks throws and is caught, leaving the track
			// list empty.
			JSONArray trackArr = dataObj.optJSONArray("Tracks").optJSONArray(0);
			if (null != trackArr) {
				for (int i = 0; i < trackArr.length(); i++) {
					map = new HashMap<String, String>();
					map.put("id", trackArr.optJSONObject(i).optString("id", null));
					map.put("show_id", new DecimalFormat("00").format((i + 1)));
					map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
					map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
					cdTrackList.add(map);
				}
				myTrackAdapter.notifyDataSetChanged();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// 相似
		try {
			// Similar artists get no typeid, so a tap keeps the artist type and opens that artist
			// by id.
			for (int i = 0; i < dataObj.optJSONArray("similar").length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", dataObj.optJSONArray("similar").optJSONObject(i).optString("id", null));
				map.put("ChnName", dataObj.optJSONArray("similar").optJSONObject(i).optString("ChnName", ""));
				map.put("EngName", dataObj.optJSONArray("similar").optJSONObject(i).optString("OriName", ""));
				map.put("LogoURLs", dataObj.optJSONArray("similar").optJSONObject(i).optString("HeadPic", ""));
				sameList.add(map);
			}
			mySameAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 相关专辑
		try {
			// Related albums carry the album type id, so a tap switches the page to that album.
			JSONArray alubmArr = dataObj.optJSONArray("AlbumList");
			if (null != alubmArr) {
				for (int i = 0; i < alubmArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", alubmArr.optJSONObject(i).optString("id", null));
					map.put("ChnName", alubmArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", alubmArr.optJSONObject(i).optString("EngName", ""));
					map.put("LogoURLs", alubmArr.optJSONObject(i).optString("LogoURLs", ""));
					map.put("typeid", String.valueOf(R.id.music_album_btn));
					albumList.add(map);
				}
				myAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 云播
	 * 
	 * @param dataObj
	 * @throws Exception
	 */
	public void setCloud(JSONObject dataObj) throws Exception {
		// Cloud items show the picture header, the controls and the favourite button. After the
		// GONE calls, only the tracks, comments and introduction tabs remain. The synopsis comes
		// from ExpContent, the title from ShowTitle and the header image from PicCache.
		findViewById(R.id.no_pic).setVisibility(View.GONE);
		findViewById(R.id.detail_ctrl).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_fav).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.GONE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.GONE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.GONE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.GONE);
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("ExpContent", ""));
		resetBottom(findViewById(R.id.detail_tracks));
		((TextView) findViewById(R.id.detail_title)).setText(dataObj.optString("ShowTitle", ""));
		String logoImageStr = dataObj.optString("PicCache", "");
		ImageLoader.getInstance().loadImage(logoImageStr, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				try {
					Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_0).copy(Bitmap.Config.ARGB_8888, true);
					int imageSize = (int) (backBitmap.getWidth() * 0.9f);
					((ImageView) findViewById(R.id.detail_head_image)).setImageBitmap(ImageUtil.addFace(backBitmap,
							ImageUtil.zoomImage(ImageUtil.toRoundBitmap(loadedImage), imageSize, imageSize)));
					findViewById(R.id.detail_head_image).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showBigLogo(loadedImage, findViewById(R.id.detail_head_image));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		radioID = dataObj.optString("RadioId", null);
		// 原盘列表
		try {
			JSONArray trackArr = dataObj.optJSONArray("TrackList");
			if (null != trackArr) {
				for (int i = 0; i < trackArr.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", trackArr.optJSONObject(i).optString("id", null));
					map.put("show_id", new DecimalFormat("00").format((i + 1)));
					map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
					map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
					map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
					cdTrackList.add(map);
				}
				myTrackAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 专辑
	 */
	public void setAlbum(final JSONObject dataObj) throws Exception {
		// Albums show the full header. Rows 1, 2, 3, 7 and 8 are made visible again, because an
		// earlier artist page on this same activity may have hidden them. Rows 3 to 8 are then
		// decided by the data below. The visible tabs end up as archives, tracks, comments,
		// introduction and similar.
		findViewById(R.id.no_pic).setVisibility(View.GONE);
		findViewById(R.id.detail_ctrl).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_tracks).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_comments).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_introduction).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_sames).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_1).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_2).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_3).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_7).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_detail_8).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_artist_bottom).setVisibility(View.GONE);
		findViewById(R.id.detail_album_bottom).setVisibility(View.GONE);

		findViewById(R.id.detail_archives).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_fav).setVisibility(View.VISIBLE);
		resetBottom(findViewById(R.id.detail_tracks));
		radioID = dataObj.optString("RadioId", null);
		nameCH = dataObj.optString("AlbumChnName", "");
		nameEN = dataObj.optString("AlbumEngName", "");
		((TextView) findViewById(R.id.detail_title)).setText(Utils.getFormatName(nameCH, nameEN, "/"));

		// CD原盘号
		try {
			// Each CD becomes one line, "name-duration". TimeLength must parse as an integer; a
			// failure, or a missing CDInfo array, skips setText and leaves the earlier text of
			// detail_cd_list.
			JSONArray cdArray = dataObj.optJSONArray("CDInfo");
			StringBuffer cdStr = new StringBuffer();
			for (int i = 0; i < cdArray.length(); i++) {
				cdStr.append(cdArray.optJSONObject(i).optString("name", "") + "-"
						+ Utils.getFormatSecond(Integer.valueOf(cdArray.optJSONObject(i).optString("TimeLength", ""))) + "\n");
			}
			((TextView) findViewById(R.id.detail_cd_list)).setText(cdStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String logoImageStr = dataObj.optString("LogoURLs", "");
		ImageLoader.getInstance().loadImage(logoImageStr, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				try {
					Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_0).copy(Bitmap.Config.ARGB_8888, true);
					int imageSize = (int) (backBitmap.getWidth() * 0.9f);
					((ImageView) findViewById(R.id.detail_head_image)).setImageBitmap(ImageUtil.addFace(backBitmap,
							ImageUtil.zoomImage(ImageUtil.toRoundBitmap(loadedImage), imageSize, imageSize)));
					findViewById(R.id.detail_head_image).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showBigLogo(loadedImage, findViewById(R.id.detail_head_image));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		// The artist block uses HeadPic and the artist names. artistID is taken from ArtistID,
		// with "" when missing, and feeds row 1's link to the artist page.
		ImageLoader.getInstance().displayImage(dataObj.optString("HeadPic", null), (ImageView) findViewById(R.id.artist_head));
		artistID = dataObj.optString("ArtistID");
		try {
			((TextView) findViewById(R.id.detail_artist)).setText(Utils.getFormatName(dataObj.optString("ArtistEngName", ""),
					dataObj.optString("ArtistChnName", ""), "/"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			((TextView) findViewById(R.id.detial_artist_birthdate)).setText(dataObj.optString("BirthDate", "").substring(0, 10));
		} catch (Exception e) {
			((TextView) findViewById(R.id.detial_artist_birthdate)).setText(dataObj.optString("BirthDate", ""));
		}
		// 评分
		final float rating = (float) Math.round(Float.valueOf(dataObj.optString("AvgMoodPoint", "0")) * 100) / (float) 100;
		String MoodCount = dataObj.optString("MoodCount", "");
		TextView detial_avg_mood_point_num = (TextView) findViewById(R.id.detial_avg_mood_point_num);
		detial_avg_mood_point_num.setText(new StringBuilder(String.valueOf(MoodCount)).append("人评分").toString());
		// The score above is rounded to two decimals: "7.456" gives round(745.6) = 746, then 7.46.
		// The bar shows half of that (3.73), while the label shows 7.46. The count label is
		// MoodCount followed by a fixed suffix.
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.grade_bar);
		ratingBar.setRating(rating / 2);
		((TextView) findViewById(R.id.detial_avg_mood_point)).setText(String.valueOf(rating));

		// Tapping the grade area opens the rating popup. showRating checks the login itself.
		findViewById(R.id.user_grade).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRating(findViewById(R.id.user_grade));
			}
		});

		// 企业标志
		try {
			// The company logo comes from the first Corp entry. A missing array or entry is
			// ignored silently.
			ImageLoader.getInstance().displayImage(dataObj.optJSONArray("Corp").optJSONObject(0).optString("CorpLogo", null),
					(ImageView) findViewById(R.id.corp_logo));
		} catch (Exception e) {
		}

		// 国家
		boolean isShow = false;
		try {
			// Row 3 is shown when the flag URL is not blank, or when the text built below has
			// content besides the fixed word. A missing Country object throws and is caught here.
			if (!"".equals(dataObj.optJSONObject("Country").optString("Flag", "").trim())) {
				isShow = true;
			}
			ImageLoader.getInstance().displayImage(dataObj.optJSONObject("Country").optString("Flag", ""),
					(ImageView) findViewById(R.id.detail_country_flag));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The text is built as date prefix, company, the fixed word 发行于, then country. The
			// prefix is the first 11 characters of IssueDate plus a newline; a shorter value
			// throws and the prefix stays empty. The names are joined by Utils.getFormatName with
			// "/".
			String cropCountryStr1 = "";
			try {
				cropCountryStr1 = dataObj.optString("IssueDate", "").subSequence(0, 11) + "\n";
			} catch (Exception e) {
			}
			final String cropCountryStr2 = Utils.getFormatName(dataObj.optJSONArray("Corp").optJSONObject(0).optString("ChnName", ""), dataObj
					.optJSONArray("Corp").optJSONObject(0).optString("EngName", ""), "/");
			String cropCountryStr3 = "发行于";
			final String cropCountryStr4 = Utils.getFormatName(dataObj.optJSONObject("Country").optString("ChnName", ""), dataObj
					.optJSONObject("Country").optString("EngName", ""), "/");

			if (!"".equals((cropCountryStr1 + cropCountryStr2 + cropCountryStr4).trim()))
				isShow = true;
			// Two ranges are made clickable and coloured with the theme colour. With a
			// 12-character prefix and a 3-character company name, the company span covers [12, 15)
			// and the country span starts at 18, after the three characters of the fixed word. A
			// tap switches type and id to that company or country and reloads in place.
			final SpannableString cropCountryStr = new SpannableString(cropCountryStr1 + cropCountryStr2 + cropCountryStr3 + cropCountryStr4);
			// 公司、国家可点击跳转
			cropCountryStr.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					type = R.id.music_company_btn;
					id = dataObj.optJSONArray("Corp").optJSONObject(0).optString("id", "");
					isResumeData = true;
					loadData();
				}
			}, cropCountryStr1.length(), cropCountryStr1.length() + cropCountryStr2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			cropCountryStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_bg)), cropCountryStr1.length(), cropCountryStr1
					.length() + cropCountryStr2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			cropCountryStr.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					type = R.id.music_country_btn;
					id = dataObj.optJSONObject("Country").optString("id", "");
					isResumeData = true;
					loadData();
				}
			}, (cropCountryStr1 + cropCountryStr2 + cropCountryStr3).length(), (cropCountryStr1 + cropCountryStr2 + cropCountryStr3
					+ cropCountryStr4).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			cropCountryStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_bg)),
					(cropCountryStr1 + cropCountryStr2 + cropCountryStr3).length(), (cropCountryStr1 + cropCountryStr2 + cropCountryStr3
							+ cropCountryStr4).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) findViewById(R.id.detail_crop_country)).setText(cropCountryStr);
			((TextView) findViewById(R.id.detail_crop_country)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_3).setVisibility(View.GONE);
		}

		// 特性:详情特性中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		// Same category handling as on an artist page, except that a missing array is checked in
		// the loop condition instead of being caught. So row 4 is hidden and cateID keeps its old
		// value.
		JSONArray cateArr = dataObj.optJSONArray("Cate");
		StringBuffer cateStr = new StringBuffer();
		for (int i = 0; null != cateArr && i < cateArr.length(); i++) {
			isShow = true;
			if (i > 0)
				cateStr.append("\n");
			cateStr.append(cateArr.optJSONObject(i).optString("EngName", "") + " ");
			cateStr.append(cateArr.optJSONObject(i).optString("ChnName", "") + " ");
			if (i == 0)
				cateID = cateArr.optJSONObject(i).optString("id", "");
			((TextView) findViewById(R.id.detial_cate)).setText(cateStr);
		}
		if (isShow) {
			findViewById(R.id.layout_detail_4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_4).setVisibility(View.GONE);
		}

		// 风格:详情风格中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		try {
			StringBuffer styleStr = new StringBuffer();
			for (int i = 0; i < dataObj.optJSONArray("Style").length(); i++) {
				isShow = true;
				if (i > 0)
					styleStr.append("\n");
				styleStr.append(dataObj.optJSONArray("Style").optJSONObject(i).optString("ChnName", ""));
				styleStr.append(" ");
				styleStr.append(dataObj.optJSONArray("Style").optJSONObject(i).optString("EngName", ""));
				if (i == 0)
					styleID = dataObj.optJSONArray("Style").optJSONObject(i).optString("id", "");
			}
			((TextView) findViewById(R.id.detial_style)).setText(styleStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_5).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_5).setVisibility(View.GONE);
		}

		// 乐器:详情乐器中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		try {
			StringBuffer instrStr = new StringBuffer();
			// Instruments are formatted by Utils.getFormatName with a space and joined by ", ".
			// The first id feeds row 6's link, and a missing array is caught and hides the row.
			for (int i = 0; i < dataObj.optJSONArray("Instrument").length(); i++) {
				isShow = true;
				instrStr.append(Utils.getFormatName(dataObj.optJSONArray("Instrument").optJSONObject(i).optString("ChnName", ""), dataObj
						.optJSONArray("Instrument").optJSONObject(i).optString("EngName", ""), " "));
				if (i < dataObj.optJSONArray("Instrument").length() - 1)
					instrStr.append(", ");
				if (i == 0)
					instrumentID = dataObj.optJSONArray("Instrument").optJSONObject(i).optString("id", "");
			}
			((TextView) findViewById(R.id.detial_instr)).setText(instrStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_6).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_6).setVisibility(View.GONE);
		}

		// 功能:详情功能中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		// Functions are built the same way as instruments. The first id becomes functionID for row
		// 7.
		try {
			StringBuffer functionStr = new StringBuffer();
			for (int i = 0; i < dataObj.optJSONArray("Function").length(); i++) {
				isShow = true;
				functionStr.append(Utils.getFormatName(dataObj.optJSONArray("Function").optJSONObject(i).optString("ChnName", ""), dataObj
						.optJSONArray("Function").optJSONObject(i).optString("EngName", ""), " "));
				if (i < dataObj.optJSONArray("Function").length() - 1)
					functionStr.append(", ");
				if (i == 0)
					functionID = dataObj.optJSONArray("Function").optJSONObject(i).optString("id", "");
			}
			((TextView) findViewById(R.id.detial_function)).setText(functionStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_7).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_7).setVisibility(View.GONE);
		}

		// 系列:详情系列中如果是0，则交互变；如果有，则可点击，进入列表。
		isShow = false;
		// Series rows show SeriesName only, joined by ", ". The first id becomes seriesID for row
		// 8.
		try {
			StringBuffer seriesStr = new StringBuffer();
			for (int i = 0; i < dataObj.optJSONArray("Series").length(); i++) {
				isShow = true;
				seriesStr.append(dataObj.optJSONArray("Series").optJSONObject(i).optString("SeriesName", ""));
				if (i < dataObj.optJSONArray("Series").length() - 1)
					seriesStr.append(", ");
				if (i == 0)
					seriesID = dataObj.optJSONArray("Series").optJSONObject(i).optString("id", "");
			}
			((TextView) findViewById(R.id.detial_series)).setText(seriesStr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShow) {
			findViewById(R.id.layout_detail_8).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_detail_8).setVisibility(View.GONE);
		}

		// 显示隐藏的多个线
		LinearLayout layoutAll = (LinearLayout) findViewById(R.id.layout_detail_all); // 所有li
		// Same striping and separator pass as on an artist page, now applied to the album's rows.
		int lastVisble = 0;
		int j = 0;
		for (int i = 0; i < layoutAll.getChildCount(); i++) {
			if (layoutAll.getChildAt(i).getVisibility() == View.VISIBLE) {
				try {
					layoutAll.getChildAt(lastVisble).findViewById(R.id.v_line_down).setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				lastVisble = i;
				if ((j % 2) == 0) {
					layoutAll.getChildAt(i).setBackgroundColor(0xffdcf2f2);
				} else {
					layoutAll.getChildAt(i).setBackgroundColor(0xffe9f4f4);
				}
				j++;
			}
		}
		layoutAll.getChildAt(lastVisble).findViewById(R.id.v_line_down).setVisibility(View.GONE);

		// 简介
		((TextView) findViewById(R.id.detail_synopsis)).setText(dataObj.optString("Intro", ""));
		// 专辑的音轨

		try {
			// Album tracks are a flat list tagged with CDNo. Each CDNo not seen before inserts a
			// header row holding only CdName and restarts numbering: CDNo values A, A, B give
			// header A, 01, 02, header B, 01. A later A adds no header and continues from B's
			// count.
			LOG.e("-------" + "Tracks : " + dataObj.optJSONArray("Tracks").length());
			List<String> cdName = new ArrayList<String>();
			int start = 1;
			for (int i = 0; i < dataObj.optJSONArray("Tracks").length(); i++) {
				if (!cdName.contains(dataObj.optJSONArray("Tracks").optJSONObject(i).optString("CDNo", null))) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("CdName", dataObj.optJSONArray("Tracks").optJSONObject(i).optString("CDNo", null));
					cdName.add(dataObj.optJSONArray("Tracks").optJSONObject(i).optString("CDNo", null));
					cdTrackList.add(map);
					start = 1;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", dataObj.optJSONArray("Tracks").optJSONObject(i).optString("id", null));
				map.put("ChnName", dataObj.optJSONArray("Tracks").optJSONObject(i).optString("ChnName", ""));
				map.put("show_id", new DecimalFormat("00").format(start));
				map.put("EngName", dataObj.optJSONArray("Tracks").optJSONObject(i).optString("EngName", ""));
				map.put("TimeLength", dataObj.optJSONArray("Tracks").optJSONObject(i).optString("TimeLength", "0"));
				start++;
				cdTrackList.add(map);
			}
			myTrackAdapter.notifyDataSetChanged();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// 相似
		try {
			// Similar albums also store the first ArtistInfo entry's names as artist_name for the
			// third line. An entry without ArtistInfo throws, so the list keeps only the rows
			// added before it.
			for (int i = 0; i < dataObj.optJSONArray("similar").length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", dataObj.optJSONArray("similar").optJSONObject(i).optString("id", null));
				map.put("ChnName", dataObj.optJSONArray("similar").optJSONObject(i).optString("ChnName", ""));
				map.put("EngName", dataObj.optJSONArray("similar").optJSONObject(i).optString("EngName", ""));
				map.put("LogoURLs", dataObj.optJSONArray("similar").optJSONObject(i).optString("LogoURLs", ""));
				map.put("artist_name", Utils.getFormatName(dataObj.optJSONArray("similar").optJSONObject(i).optJSONArray("ArtistInfo")
						.optJSONObject(0).optString("engName", ""), dataObj.optJSONArray("similar").optJSONObject(i).optJSONArray("ArtistInfo")
						.optJSONObject(0).optString("chnName", ""), "/"));
				sameList.add(map);
			}
			mySameAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * super.onClick runs first, then the ids this page knows. Tab ids go to resetBottom, and
	 * detail rows open linked entries in place.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.home_image:
			homeBtn();
			break;
		case R.id.back_btn:

			// Unless the Intent set isFinish, the library index is started before this page
			// finishes.
			if (!isFinish)
				startActivity(new Intent(this, MusicLibIndexActivity.class));
			finish();
			break;
		case R.id.detail_add:
			addRadio();
			break;
		case R.id.detail_fav:
			fav();
			break;
		case R.id.detail_share:
			// isYunbo is true for albums and artists and is passed to ShareDialog. The link is
			// built from the type's English name and the id; cloud tracks use a separate short
			// path with only the id.
			boolean isYunbo = false;
			if (type == R.id.music_album_btn || type == R.id.music_artist_btn)
				isYunbo = true;
			String url = "http://m.melodyhub.example" + "/d/" + MyApp.get().getTypeEnName(type) + "/" + id;
			if (type == R.id.music_track_btn)
				url = "http://m.melodyhub.example" + "/y/" + id;
			// The share text joins the link, the type's Chinese name and the entry names,
			// separated by "-".
			ShareDialog shareDialog = new ShareDialog(DetailActivity.this, R.style.MyDialog, "分享好音乐，" + url + "，来自悦音的" + MyApp.get().getTypeChName(type)
					+ "《" + Utils.getFormatName(nameCH, nameEN, "-") + "》", url, "", isYunbo, true);
			shareDialog.show();
			break;
		case R.id.detail_archives:
		case R.id.detail_introduction:
		case R.id.detail_artist_bottom:
		case R.id.detail_album_bottom:
		case R.id.detail_tracks:
		case R.id.detail_comments:
		case R.id.detail_sames:
			resetBottom(v);
			break;
		case R.id.write_comment:
			writeComment(v);
			break;
		// Row 1 links album and artist pages both ways: an artist page opens its latest album, and
		// an album page opens its artist. Other kinds ignore the tap. A null id shows a toast and
		// stays on the page.
		case R.id.layout_detail_1:// 专辑/音乐人
			if (type == R.id.music_artist_btn) {
				if (null == albumID) {
					Toast.makeText(this, "缺id,无法跳转！", Toast.LENGTH_SHORT).show();
					return;
				}
				type = R.id.music_album_btn;
				id = albumID;
			} else if (type == R.id.music_album_btn) {
				if (null == artistID) {
					Toast.makeText(this, "缺id,无法跳转！", Toast.LENGTH_SHORT).show();
					return;
				}
				type = R.id.music_artist_btn;
				id = artistID;
			} else
				return;
			isResumeData = true;
			loadData();
			break;
		// Rows 4 to 8 open the first category, style, instrument, function or series as a page of
		// that kind. The id stays null only if no parse has ever set it.
		case R.id.layout_detail_4:
			if (null == cateID)
				return;
			type = R.id.music_classic_btn;
			id = cateID;
			isResumeData = true;
			loadData();
			break;
		case R.id.layout_detail_5:
			if (null == styleID)
				return;
			type = R.id.music_style_btn;
			id = styleID;
			isResumeData = true;
			loadData();
			break;
		case R.id.layout_detail_6:
			if (null == instrumentID)
				return;
			type = R.id.music_instruments_btn;
			id = instrumentID;
			isResumeData = true;
			loadData();
			break;
		case R.id.layout_detail_7:
			if (null == functionID)
				return;
			type = R.id.music_function_btn;
			id = functionID;
			isResumeData = true;
			loadData();
			break;
		case R.id.layout_detail_8:
			if (null == seriesID)
				return;
			type = R.id.music_series_btn;
			id = seriesID;
			isResumeData = true;
			loadData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration made in onResume.
		removePlayPositionCallBacks(playPositionCallBack);
		super.onDestroy();
	}

	/**
	 * Toggles the radio subscription. The request type is "del" when isRadioAdd is set and "add"
	 * otherwise, sent with the type's English name and radioID. Only code "200" changes the state;
	 * any other reply, or a parse failure, shows the failure toast that matches the unchanged
	 * state.
	 */
	private void addRadio() {
		if (!MyApp.get().isLogin()) {
			Toast.makeText(DetailActivity.this, "请登陆后进行此项操作", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "https://api.melodyhub.example/index.php?m=user&a=favRadio";
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				map.put("uid", MyApp.get().getUserID());
				if (isRadioAdd) {
					map.put("type", "del");
				} else {
					map.put("type", "add");
				}
				map.put("radioType", MyApp.get().getTypeEnName(type));
				map.put("radioid", radioID);
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					String excuteCode = jsonObj.optString("code");
					if ("200".equals(excuteCode)) {
						// On success, the app-wide radio data changes too: removeRadio after a
						// delete, updateUserRadio after an add.
						if (isRadioAdd) {
							isRadioAdd = false;
							((ImageView) findViewById(R.id.detail_add)).setImageResource(R.drawable.icon_add);
							MyApp.get().removeRadio(radioID);
							Toast.makeText(DetailActivity.this, "电台删除成功！", Toast.LENGTH_SHORT).show();
						} else {
							isRadioAdd = true;
							((ImageView) findViewById(R.id.detail_add)).setImageResource(R.drawable.icon_addcheck);
							MyApp.get().updateUserRadio(null, null);
							// After an add, the user may jump straight to the radio's track list.
							// A title longer than 10 characters keeps its first 10 plus "...", so
							// a 14-character title shows 10. The fragment gets the title, radioID
							// and English type before it is shown in the secondary menu.
							final DefaultDialog dialog = new DefaultDialog(DetailActivity.this, R.style.MyDialog);
							DialogListener dialogListener = new DialogListener() {
								@Override
								public void submit() {
									String controllTitle = ((TextView) findViewById(R.id.detail_title)).getText().toString();
									if (controllTitle.length() > 10)
										controllTitle = controllTitle.substring(0, 10) + "...";
									RadioRightMusicListFragment.setControllTitle(controllTitle);
									RadioRightMusicListFragment.setListKey(radioID);
									RadioRightMusicListFragment.setRadioType(MyApp.get().getTypeEnName(type));
									replaceRightFragment(RadioRightMusicListFragment.getInstance(DetailActivity.this));
									showSecondaryMenu();
									dialog.dismiss();
								}

								@Override
								public void cancel() {
									dialog.dismiss();
								}
							};
							dialog.setSubmit("是").setCancel("否");
							dialog.setCanceledOnTouchOutside(false);
							dialog.setContent("添加成功，是否转到电台曲目列表?").setSubmit(getString(R.string.ok)).setCancel(getString(R.string.cancel))
									.setDialogListener(dialogListener);
							dialog.show();
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isRadioAdd) {
					Toast.makeText(DetailActivity.this, "电台删除失败!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailActivity.this, "电台添加失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Toggles a favourite for albums, artists and cloud tracks, each with its own id key and
	 * endpoint. For any other kind doInBackground returns null, which onPostExecute reports the
	 * same way as a request that got no reply.
	 */
	private void fav() {
		if (!MyApp.get().isLogin()) {
			Toast.makeText(DetailActivity.this, "请先登陆!", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "";
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				if (isFav) {
					map.put("type", "del");
				} else {
					map.put("type", "add");
				}
				map.put("uid", MyApp.get().getUserID());
				if (type == R.id.music_album_btn) {
					map.put("albumid", id);
				} else if (type == R.id.music_artist_btn) {
					map.put("artistid", id);
				} else if (type == R.id.music_track_btn) {
					map.put("cloudid", id);
				} else {
					return null;
				}
				String data = null;
				try {
					if (type == R.id.music_album_btn) {
						httpurl = "https://api.melodyhub.example/index.php?m=user&a=favAlbum";
					} else if (type == R.id.music_artist_btn) {
						httpurl = "https://api.melodyhub.example/index.php?m=user&a=favArtist";
					} else if (type == R.id.music_track_btn) {
						httpurl = "https://api.melodyhub.example/index.php?m=user&a=favCloud";
					} else {
						return null;
					}
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Toast.makeText(DetailActivity.this, "操作失败：服务器未响应！请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Only code "200" flips isFav and the icon. Any other code adds the server's
					// message to the failure toast.
					if ("200".equals(jsonObj.optString("code", ""))) {
						if (isFav) {
							Toast.makeText(DetailActivity.this, "取消收藏成功!", Toast.LENGTH_SHORT).show();
							((ImageView) findViewById(R.id.detail_fav)).setImageResource(R.drawable.icon_fav);
							isFav = false;
						} else {
							Toast.makeText(DetailActivity.this, "收藏成功!", Toast.LENGTH_SHORT).show();
							isFav = true;
							((ImageView) findViewById(R.id.detail_fav)).setImageResource(R.drawable.icon_fav2);
						}
					} else {
						Toast.makeText(DetailActivity.this, "操作失败！" + jsonObj.optString("message", ""), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(DetailActivity.this, "操作失败：未知原因", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Fetches full info for one track and plays it. The reply's data object becomes a MusicData,
	 * which is passed with the list from getRadioMusicDatas(-1) to checkAndGetMusicDataHeader; the
	 * result goes to playTrack with -1. Any failure, including a null reply, shows the
	 * cannot-fetch toast.
	 */
	private void getAndAddTempList(final String id) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "https://api.melodyhub.example/index.php?m=list&a=getMusicInfo";
				String data = null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				if (null != MyApp.get().getUserID())
					map.put("uid", MyApp.get().getUserID());
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					MusicData musicData = MusicData.createMusicData(new JSONObject(result).optJSONObject("data").toString());
					playTrack(MyApp.get().checkAndGetMusicDataHeader(MyApp.get().getRadioMusicDatas(-1), musicData), -1);
					Toast.makeText(DetailActivity.this, "添加至临时列表准备播放！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(DetailActivity.this, "无法获取歌曲信息！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Pull listener that only stops both indicators and sets the refresh-time label.
	 */
	private class SameIXListViewListener implements XListView.IXListViewListener {
		private void onLoad() {
			sameListView.stopRefresh();
			sameListView.stopLoadMore();
			sameListView.setRefreshTime("刚刚");
		}

		@Override
		public void onRefresh() {
			onLoad();
		}

		@Override
		public void onLoadMore() {
			onLoad();
		}
	}

	/**
	 * Artist list pager: each load-more stops the indicator at once, then replaces any running
	 * ArtistListTask with a new one that appends the next page.
	 */
	private class ArtistIXListViewListener implements XListView.IXListViewListener {
		private void onLoad() {
			artistListView.stopRefresh();
			artistListView.stopLoadMore();
			artistListView.setRefreshTime("刚刚");
		}

		@Override
		public void onRefresh() {
			onLoad();
		}

		@Override
		public void onLoadMore() {
			onLoad();
			if (artistListTask != null) {
				artistListTask.cancel(true);
			}
			artistListTask = new ArtistListTask();
			artistListTask.execute();
		}
	}

	/**
	 * Album list pager, working the same way as the artist pager but with AlbumListTask.
	 */
	private class AlbumIXListViewListener implements XListView.IXListViewListener {
		private void onLoad() {
			albumListView.stopRefresh();
			albumListView.stopLoadMore();
			albumListView.setRefreshTime("刚刚");
		}

		@Override
		public void onRefresh() {
			onLoad();
		}

		@Override
		public void onLoadMore() {
			onLoad();
			if (albumListTask != null) {
				albumListTask.cancel(true);
			}
			albumListTask = new AlbumListTask();
			albumListTask.execute();
		}
	}

	/**
	 * Track list pager, replacing any running TrackListTask with a new one.
	 */
	private class TrackIXListViewListener implements XListView.IXListViewListener {
		private void onLoad() {
			cdListView.stopRefresh();
			cdListView.stopLoadMore();
			cdListView.setRefreshTime("刚刚");
		}

		@Override
		public void onRefresh() {
			onLoad();
		}

		@Override
		public void onLoadMore() {
			onLoad();
			if (trackListTask != null) {
				trackListTask.cancel(true);
			}
			trackListTask = new TrackListTask();
			trackListTask.execute();
		}
	}

	/**
	 * Fetches the next 20 tracks of the current entry and appends them to the shared track list.
	 */
	private class TrackListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String httpurl = "https://api.melodyhub.example/index.php?m=list&a=getTrackListByType";
			String data = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", MyApp.get().getTypeEnName(type));
			map.put("id", id);
			map.put("count", "20");
			// The page is the number of pages already loaded plus one. For albums only rows with
			// show_id count, since CD header rows are not tracks. With 20 tracks under one header,
			// the plain size 21 would give ceil(21/20) + 1 = 3; counting tracks gives ceil(1.0) +
			// 1 = 2.
			String pageNum = "" + ((int) Math.ceil(cdTrackList.size() / 20.0f) + 1);
			if (type == R.id.music_album_btn) {
				int trackNum = 0;
				for (int i = 0; i < cdTrackList.size(); i++) {
					if (cdTrackList.get(i).containsKey("show_id")) {
						trackNum++;
					}
				}
				pageNum = "" + ((int) Math.ceil(trackNum / 20.0f) + 1);
			}
			map.put("page", "" + pageNum);
			try {
				LOG.e("----" + httpurl + " : " + map);
				data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
			} catch (Exception e) {
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task's result is dropped, so only the task started by the latest
			// load-more appends.
			if (!isCancelled()) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray trackArr = jsonObj.getJSONObject("data").getJSONArray("result");
					if (trackArr.length() >= 1) {

						// 标记
						List<String> cdName = new ArrayList<String>();
						// Numbering continues from the list. For other kinds, start is the row
						// count, so with 20 rows the new tracks become 21, 22 and so on. For
						// albums, the known CD names are collected and start becomes the last
						// show_id, so 12 shown tracks lead to 13 next. A new CDNo adds a header
						// and resets start to 1.
						int start = cdTrackList.size();
						if (type == R.id.music_album_btn) {
							for (int i = 0; i < cdTrackList.size(); i++) {

								if (cdTrackList.get(i).containsKey("CdName")) {
									String key = cdTrackList.get(i).get("CdName");
									if (!cdName.contains(key)) {
										cdName.add(key);
									}
								}
								if (cdTrackList.get(i).containsKey("show_id")) {
									start = Integer.valueOf(cdTrackList.get(i).get("show_id"));
								}
							}
						}

						for (int i = 0; i < trackArr.length(); i++) {
							if (type == R.id.music_album_btn) {
								if (!cdName.contains(trackArr.optJSONObject(i).optString("CDNo", null))) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("CdName", trackArr.optJSONObject(i).optString("CDNo"));
									cdName.add(trackArr.optJSONObject(i).optString("CDNo"));
									cdTrackList.add(map);
									start = 1;
								}
							}
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", trackArr.optJSONObject(i).optString("id", null));
							map.put("show_id", new DecimalFormat("00").format((start + i + 1)));
							map.put("ChnName", trackArr.optJSONObject(i).optString("ChnName", ""));
							map.put("EngName", trackArr.optJSONObject(i).optString("EngName", ""));
							map.put("TimeLength", trackArr.optJSONObject(i).optString("TimeLength", "0"));
							cdTrackList.add(map);
						}
						myTrackAdapter.notifyDataSetChanged();
					} else {
						// An empty page, or any parse failure including a null reply, is reported
						// as nothing more to load.
						Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches the next 20 related artists and appends them with the artist type id.
	 */
	private class ArtistListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String httpurl = "https://api.melodyhub.example/index.php?m=list&a=getArtistListByType";
			String data = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", MyApp.get().getTypeEnName(type));
			map.put("id", id);
			map.put("count", "20");
			// The page is ceil(loaded / 20) + 1 computed in floating point: 0 loaded artists give
			// 1, and 20 give 2.
			map.put("page", "" + (Math.ceil(artistList.size() / 20.0f) + 1));
			try {
				data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				LOG.e("----data : " + data);
			} catch (Exception e) {
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray artistArr = jsonObj.getJSONObject("data").getJSONArray("result");
					if (artistArr.length() >= 1) {
						for (int i = 0; i < artistArr.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", artistArr.optJSONObject(i).optString("id", null));
							map.put("ChnName", artistArr.optJSONObject(i).optString("ChnName", ""));
							map.put("EngName", artistArr.optJSONObject(i).optString("OriName", ""));
							map.put("LogoURLs", artistArr.optJSONObject(i).optString("HeadPic", ""));
							map.put("typeid", String.valueOf(R.id.music_artist_btn));
							artistList.add(map);
						}
						myArtistAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches the next 20 related albums and appends them with the album type id.
	 */
	private class AlbumListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String httpurl = "https://api.melodyhub.example/index.php?m=list&a=getAlbumListByType";
			String data = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", MyApp.get().getTypeEnName(type));
			map.put("id", id);
			map.put("count", "20");
			// Same page formula as the artist task, applied to the album count.
			map.put("page", "" + (Math.ceil(albumList.size() / 20.0f) + 1));
			try {
				data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				LOG.e("----data : " + data);
			} catch (Exception e) {
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray albumArr = jsonObj.getJSONObject("data").getJSONArray("result");
					if (albumArr.length() >= 1) {
						for (int i = 0; i < albumArr.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", albumArr.optJSONObject(i).optString("id", null));
							map.put("ChnName", albumArr.optJSONObject(i).optString("ChnName", ""));
							map.put("EngName", albumArr.optJSONObject(i).optString("EngName", ""));
							map.put("LogoURLs", albumArr.optJSONObject(i).optString("LogoURLs", ""));
							map.put("typeid", String.valueOf(R.id.music_album_btn));
							albumList.add(map);
						}
						myAlbumAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(DetailActivity.this, "没有更多！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs on the Timer's thread, so it posts the redraw to handler. handler was created with the
	 * activity on the main thread, where adapters must be notified.
	 */
	private class PlayListTypeTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					myTrackAdapter.notifyDataSetChanged();
				}
			});

		}
	}

	/**
	 * Draws CD header rows and track rows from the shared track list. convertView is not reused:
	 * every call inflates the layout for its row kind.
	 */
	private class TrackAdapter extends BaseAdapter {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

		public TrackAdapter(List<Map<String, String>> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows holding CdName are headers and show only that name.
			if (dataList.get(position).containsKey("CdName")) {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.detail_track_cd, null);
				TextView cdName = (TextView) view.findViewById(R.id.detail_cd_name);
				cdName.setText(dataList.get(position).get("CdName"));
			} else {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_detail_track, null);

				// The last row of the list hides its bottom separator.
				if (position == dataList.size() - 1) {
					view.findViewById(R.id.line_down).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.line_down).setVisibility(View.VISIBLE);
				}
				TextView name = (TextView) view.findViewById(R.id.detail_track_name);
				TextView time = (TextView) view.findViewById(R.id.detail_track_time);
				TextView num = (TextView) view.findViewById(R.id.detail_track_num);
				// 当前播放曲目高亮显示
				if (MyApp.get().getCurrectMusicData() != null && MyApp.get().getCurrectMusicData().get_ID().equals(dataList.get(position).get("id"))) {
					// The row whose id equals the current music's id shows the live time label,
					// the position marker and the highlight colours. timeTV is pointed at that
					// label so the play callback updates it, and the field keeps the matching row
					// drawn most recently.
					view.findViewById(R.id.detail_track_time_on).setVisibility(View.VISIBLE);
					view.findViewById(R.id.detail_track_time).setVisibility(View.INVISIBLE);
					timeTV = (TextView) view.findViewById(R.id.detail_track_time_on);
					view.findViewById(R.id.content_track_position).setVisibility(View.VISIBLE);
					num.setBackgroundResource(R.drawable.small_cicle_bg_1);
					num.setTextColor(getResources().getColor(R.color.theme_bg));
					name.setTextColor(getResources().getColor(R.color.detail_track_color_2));
				} else {
					view.findViewById(R.id.detail_track_time_on).setVisibility(View.GONE);
					view.findViewById(R.id.detail_track_time).setVisibility(View.VISIBLE);
					view.findViewById(R.id.content_track_position).setVisibility(View.GONE);
					num.setBackgroundResource(R.drawable.small_cicle_bg);
					num.setTextColor(getResources().getColor(R.color.white));
					name.setTextColor(getResources().getColor(R.color.detail_track_color_1));
				}
				num.setText(dataList.get(position).get("show_id"));
				name.setText(Utils.getFormatName(dataList.get(position).get("ChnName"), dataList.get(position).get("EngName"), "/"));
				// TimeLength must be an integer string here; the parsers default it to "0".
				time.setText(Utils.getFormatSecond(Integer.valueOf(dataList.get(position).get("TimeLength"))));
				// A tap fetches and plays the track, then schedules the delayed redraw that moves
				// the highlight.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAndAddTempList(dataList.get(position).get("id"));
						delayNotice();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Shared by the similar, artist and album lists. Rows are recycled through a ViewHolder stored
	 * in the view's tag.
	 */
	private class SameAdapter extends BaseAdapter {
		List<Map<String, String>> dataList;
		int typeID;

		public SameAdapter(List<Map<String, String>> dataList, int typeID) {
			this.dataList = dataList;
			this.typeID = typeID;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when none is offered for recycling; its child views
			// are looked up once and kept in the holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_detail_same, null);
				ImageView logoIV = (ImageView) convertView.findViewById(R.id.Logo);
				TextView enName = (TextView) convertView.findViewById(R.id.en_name);
				TextView cnName = (TextView) convertView.findViewById(R.id.cn_name);
				TextView artistName = (TextView) convertView.findViewById(R.id.artist_name);
				holder = new ViewHolder(logoIV, enName, cnName, artistName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The last row hides its separator. This is set on every call, because a recycled view
			// may come from any position.
			if (position == dataList.size() - 1) {
				convertView.findViewById(R.id.line_down).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.line_down).setVisibility(View.VISIBLE);
			}
			holder.getEnName().setText(dataList.get(position).get("EngName"));
			holder.getCnName().setText(dataList.get(position).get("ChnName"));
			// Only similar albums store artist_name; other rows have no such key.
			try {
				holder.getArtistName().setText(dataList.get(position).get("artist_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ImageLoader.getInstance().displayImage(dataList.get(position).get("LogoURLs"), holder.getLogoIV());
			// A tap reloads the page in place with the row's id. Rows with a typeid also switch
			// the page kind, and rows without one keep the current kind. A row with no id only
			// shows a toast.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null == dataList.get(position).get("id")) {
						Toast.makeText(DetailActivity.this, "无法获取id！", Toast.LENGTH_SHORT).show();
						return;
					}
					id = dataList.get(position).get("id");
					if (dataList.get(position).containsKey("typeid"))
						type = Integer.valueOf(dataList.get(position).get("typeid"));
					isResumeData = true;
					loadData();
				}
			});
			return convertView;
		}

		/**
		 * Holds the four child views found once per inflated row, so recycled rows skip the
		 * lookups.
		 */
		private class ViewHolder {
			ImageView logoIV;
			TextView enName;
			TextView cnName;
			TextView artistName;

			public ViewHolder(ImageView logoIV, TextView enName, TextView cnName, TextView artistName) {
				this.logoIV = logoIV;
				this.enName = enName;
				this.cnName = cnName;
				this.artistName = artistName;
			}

			public ImageView getLogoIV() {
				return logoIV;
			}

			public TextView getEnName() {
				return enName;
			}

			public TextView getCnName() {
				return cnName;
			}

			public TextView getArtistName() {
				return artistName;
			}
		}
	}

	/**
	 * Comment rows show user name, content and head picture, and reuse convertView when one is
	 * offered.
	 */
	private class CommentAdapter extends BaseAdapter {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

		public CommentAdapter(List<Map<String, String>> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The last row hides its vertical line; all others show it, since a recycled view may
			// carry either state.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_detail_coment, null);
			}
			ImageView logoIV = (ImageView) view.findViewById(R.id.comment_head_ogo);
			TextView userNameTV = (TextView) view.findViewById(R.id.comment_who);
			TextView commentConentTV = (TextView) view.findViewById(R.id.comment_content);

			userNameTV.setText(dataList.get(position).get("Username"));
			commentConentTV.setText(dataList.get(position).get("CommentContent"));
			ImageLoader.getInstance().displayImage(dataList.get(position).get("HeadPic"), logoIV);

			if (position + 1 == dataList.size()) {
				view.findViewById(R.id.commit_vline).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.commit_vline).setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * Fetches comments for the current type and id and appends them to commitList. Callers clear
	 * the list first, in loadData and after a posted comment, so loads do not add the same
	 * comments twice. A missing data object or result array is caught and leaves the list as it
	 * was.
	 */
	public void onLoadComment() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "https://api.melodyhub.example/index.php?m=list&a=getComment";
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", MyApp.get().getTypeEnName(type));
				map.put("id", id);
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jobj = new JSONObject(result);
					JSONArray dataArr = jobj.optJSONObject("data").optJSONArray("result");
					for (int i = 0; i < dataArr.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("Username", dataArr.optJSONObject(i).optString("Username"));
						map.put("CommentContent", dataArr.optJSONObject(i).optString("CommentContent"));
						map.put("CommentDate", dataArr.optJSONObject(i).optString("CommentDate"));
						map.put("HeadPic", dataArr.optJSONObject(i).optString("HeadPic"));
						commitList.add(map);
					}
					mCommentAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * 去评分
	 * 
	 * @param parentView
	 *            弹窗依附的视图
	 */
	private void showRating(View parentView) {

		// Login here is judged by a non-null user id, which differs from the isLogin check that
		// sendComment uses.
		if (MyApp.get().getUserID() == null) {
			Toast.makeText(DetailActivity.this, "请登陆!", Toast.LENGTH_SHORT).show();
			return;
		}
		LayoutInflater menuInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View convertView = menuInflater.inflate(R.layout.popup_grade, null);
		final RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
		// Each change of the popup's bar sends a grade at once, with the rating cut to an int (3.5
		// becomes "3"). The reply counts as success only when its data field reads "true".
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						String httpurl = "https://api.melodyhub.example/index.php?m=user&a=grade";
						Map<String, String> map = new HashMap<String, String>();
						map.put("session_id", MyApp.get().getSessionID());
						map.put("uid", MyApp.get().getUserID());
						map.put("type", MyApp.get().getTypeEnName(type));
						map.put("id", id);
						map.put("rate", new StringBuilder(String.valueOf((int) rating)).toString());
						String data = null;
						try {
							data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return data;
					}

					@Override
					protected void onPostExecute(String result) {
						try {
							JSONObject jobj = new JSONObject(result);
							if ("true".equals(jobj.optString("data", "false"))) {
								Toast.makeText(DetailActivity.this, "评分成功，谢谢您的参与!", Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(DetailActivity.this, "评分失败，请稍后重试!", Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
		});
		// PopupWindow needs a background drawable to close on a touch outside, and focus lets it
		// take key events.
		final PopupWindow commitPopup = new PopupWindow(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		commitPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		commitPopup.setBackgroundDrawable(new BitmapDrawable());
		commitPopup.setFocusable(true);
		commitPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Full-screen popup showing the given bitmap; a tap anywhere on it dismisses it.
	 */
	private void showBigLogo(Bitmap bitmap, View parentView) {
		LayoutInflater menuInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View convertView = menuInflater.inflate(R.layout.popup_show_big_bitmap, null);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.big_bitmap_image);
		imageView.setImageBitmap(bitmap);
		final PopupWindow imagePopup = new PopupWindow(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePopup.dismiss();
			}
		});
		imagePopup.setAnimationStyle(android.R.style.Animation_Dialog);
		imagePopup.setBackgroundDrawable(new BitmapDrawable());
		imagePopup.setFocusable(true);
		imagePopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * 评论
	 * 
	 * @param parentView
	 *            点击的视图
	 */
	private void writeComment(View parentView) {
		// Opens the comment dialog for a logged-in user. The submit handler rejects blank text.
		// Otherwise it closes the dialog and hands the text and the dialog's callback to
		// sendComment.
		if (MyApp.get().getUserID() == null) {
			Toast.makeText(DetailActivity.this, "请登陆!", Toast.LENGTH_SHORT).show();
			return;
		}
		final CommentDialog commentDialog = new CommentDialog(DetailActivity.this, R.style.full_dialog);
		commentDialog.setCommitCallBack(new CommentDialog.CommitCallBack() {

			@Override
			public void callBackSuccess() {
				Toast.makeText(DetailActivity.this, "评论成功!", Toast.LENGTH_SHORT).show();
				// Cleared before the reload, because onLoadComment appends.
				commitList.clear();
				onLoadComment();
				commentDialog.dismiss();
			}

			@Override
			public void callBackFailed(String message) {
				Toast.makeText(DetailActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
		commentDialog.setCanceledOnTouchOutside(true);
		commentDialog.show();
		commentDialog.getSubmitCommit().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentDialog.getContent().getText().toString().trim().equals("")) {
					Toast.makeText(DetailActivity.this, "请填写内容后提交!", Toast.LENGTH_SHORT).show();
				} else {
					commentDialog.dismiss();
					sendComment(commentDialog.getContent().getText().toString(), commentDialog.getCommitCallBack());
				}
			}
		});
	}

	/**
	 * 发送评论
	 * 
	 * @param content
	 *            内容
	 */
	private void sendComment(final String content, final CommentDialog.CommitCallBack commitCallBack) {
		// Posts the comment with the session, user, type, content and id. A boolean true in data
		// calls callBackSuccess, and anything else calls callBackFailed with the server message.
		// Only an unreadable reply shows the generic failure toast.
		if (!MyApp.get().isLogin()) {
			Toast.makeText(DetailActivity.this, "请登陆", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String httpurl = "https://api.melodyhub.example/index.php?m=user&a=comment";
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				map.put("uid", MyApp.get().getUserID());
				map.put("type", MyApp.get().getTypeEnName(type));
				map.put("content", content);
				map.put("id", id);
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, httpurl, null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.optBoolean("data", false)) {
						commitCallBack.callBackSuccess();
					} else {
						commitCallBack.callBackFailed(jobj.optString("message"));
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(DetailActivity.this, "评论失败，请稍后重试!", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Back acts like the back button and is consumed by returning true. Other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isInc = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回
			if (!isFinish)
				startActivity(new Intent(this, MusicLibIndexActivity.class));
			finish();
			isInc = true;
			break;

		default:
			isInc = super.onKeyDown(keyCode, event);
		}
		return isInc;
	}
}
