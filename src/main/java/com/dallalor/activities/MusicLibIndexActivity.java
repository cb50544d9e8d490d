/*
 * Drives a music library browser: a strip of category buttons picks which list endpoint to page
 * through, a search box queries that same endpoint, and the home entry shows a picture pager and a
 * rank list instead. currectFocusID is the shared state most methods read. getUrl maps a button id
 * to an endpoint URL and can set currectFocusID, resetBottom restyles the title and buttons from
 * it, and getAndShowList shows cached rows or starts a LoadListTask for a page. Loaded rows live
 * in adapterDatas, keyed by URL, and are copied into adapterDataList, which the index adapter
 * displays; search pages build up in searchDatas instead. The XListView refresh and load-more
 * callbacks go back through these methods and branch on isSearch.
 */
package com.dallalor.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MusicClasscalConstants;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.adapter.MusicIndexAdapter;
import com.dallalor.adapter.MusicRankAdapter;
import com.dallalor.fragment.MainTopFragment;
import com.dallalor.fragment.MusicLibIndexFragment;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.MD5;
import com.dallalor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MusicLibIndexActivity.
 */
public class MusicLibIndexActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/** The main top fragment. */
	private MainTopFragment mainTopFragment;

	/** The music lib index fragment. */
	private MusicLibIndexFragment musicLibIndexFragment;

	/** The current focus id. */
	private int currectFocusID;

	/** The m list view. */
	private XListView mListView;

	/** The m rank list view. */
	private XListView mRankListView;

	/** The search ET. */
	private EditText searchET;

	/** The view pager. */
	private ViewPager viewPager;

	/** The music rank adapter data list. */
	private List<Map<String, String>> musicRankAdapterDataList = new ArrayList<Map<String, String>>();

	/** The adapter data list. */
	private List<Map<String, String>> adapterDataList = new ArrayList<Map<String, String>>();

	/** The list focus. */
	private List<Map<String, String>> listFocus = new ArrayList<Map<String, String>>();

	/** The adapter data. */
	private Map<String, List<Map<String, String>>> adapterDatas = new HashMap<String, List<Map<String, String>>>();

	/** The search datas. */
	private List<Map<String, String>> searchDatas = new ArrayList<Map<String, String>>();

	/** The music index adapter. */
	private MusicIndexAdapter musicIndexAdapter;

	/** The music rank adapter. */
	private MusicRankAdapter musicRankAdapter;

	/** The scroll view. */
	private HorizontalScrollView scrollView;

	/** The is search. */
	private boolean isSearch = false;

	/** The loadlist task. */
	private LoadListTask loadlistTask;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Fragments are created before initView because the load that initView schedules reaches
		// resetBottom, which reads the top fragment's console text view through mainTopFragment.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_music_lib_index);

		initFragment();

		initView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Posted so it runs after the message queued in initFragment, which sets the same icon to
		// top_right; this later post wins and leaves main_play showing.
		new Handler().post(new Runnable() {
			public void run() {
				mainTopFragment.getHomeIV().setImageDrawable(
						getResources().getDrawable(R.drawable.main_play));
			}
		});

	}

	/**
	 * Inits the fragment.
	 */
	@SuppressLint("HandlerLeak")
	private void initFragment() {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		mainTopFragment = MainTopFragment.getInstance(this);

		musicLibIndexFragment = MusicLibIndexFragment.getInstance(this);

		// commit only schedules the transaction, so the fragments' views cannot be used yet when
		// it returns; the handler message below is what touches them.
		transaction.replace(R.id.top_frame, mainTopFragment)
				.replace(R.id.content_frame, musicLibIndexFragment).commit();

		// The Handler is bound to the main looper, and sendEmptyMessage defers handleMessage to a
		// later pass of the loop, after the committed transaction has run, so getHomeIV, getBackRL
		// and getHomeRL can be reached.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mainTopFragment.getHomeIV()
						.setImageDrawable(
								getResources().getDrawable(
										R.drawable.top_right));

				// Back opens MainActivity and finishes this screen, so it does not stay beneath it
				// on the back stack.
				mainTopFragment.getBackRL().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										MusicLibIndexActivity.this,
										MainActivity.class));
								finish();
							}
						});
				mainTopFragment.getHomeRL().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								homeBtn();
							}
						});
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Gets the focus top ui.
	 * 
	 * @return the focus top ui
	 */
	private View getFocusTopUI() {
		// Builds the header that sits above the rank list on the home view; its sizes come from
		// the display width, so the pager keeps a 2:1 shape on any screen.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view_rank = inflater.inflate(R.layout.view_rank, null);
		View rank_list = view_rank.findViewById(R.id.rank_list);

		// Resize
		ViewGroup.LayoutParams lp = rank_list.getLayoutParams();
		lp.width = Utils.getDisplayWidth(this);
		// For a 1080 px wide display this gives a 540 px pager, a 108 px caption bar and a 302 px
		// indicator strip (1080 × 0.28 = 302.4, truncated by the int cast).
		lp.height = lp.width / 2;
		rank_list.setLayoutParams(lp);

		View focus_page_bottom = view_rank.findViewById(R.id.focus_page_bottom);
		ViewGroup.LayoutParams bottom = focus_page_bottom.getLayoutParams();
		bottom.height = lp.height / 5;
		focus_page_bottom.setLayoutParams(bottom);
		// Stays hidden until getFocus receives at least one top item and makes it visible.
		focus_page_bottom.setVisibility(View.GONE);

		View viewGroup = view_rank.findViewById(R.id.viewGroup);
		ViewGroup.LayoutParams IndicatorPar = viewGroup.getLayoutParams();
		IndicatorPar.width = (int) (Utils.getDisplayWidth(this) * 0.28f);
		viewGroup.setLayoutParams(IndicatorPar);
		return view_rank;
	}

	/**
	 * Search.
	 * 
	 * @param searchID
	 *            the search id
	 * @param searchContent
	 *            the search content
	 */
	private void search(final int searchID, final String searchContent) {
		// Fetches one 20-row page of results from the current category's endpoint and appends it
		// to searchDatas; repeated calls from onLoadMore walk through later pages.
		LOG.e("-----------search-----------");
		// Search mode makes onRefresh do nothing and makes onLoadMore page the search instead of
		// the category; only onClick clears it.
		isSearch = true;
		musicIndexAdapter.notifyDataSetChanged();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> paramP = new HashMap<String, String>();

				paramP.put("count", "20");
				paramP.put("search", searchContent);

				String data = null;

				// A partial last page means the results are used up. With 20 rows stored the next
				// request is page 2; with 35 stored (35 % 20 = 15) no request is made and the
				// sentinel is returned; an empty store asks for page 1.
				if (searchDatas.size() % 20 > 0) {
					data = "nomore";
				} else {

					paramP.put("page",
							searchDatas.size() / 20 + 1 + "");

					try {
						// A failed request is printed and leaves data null, and that null is
						// passed on to onPostExecute.
						data = HttpRequestUtil.getHttpResponseStr(1,
								getUrl(searchID, false), null, paramP);
						LOG.e("search data : " + data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return data;
			}

			@Override
			protected void onPostExecute(String resultStr) {

				// The sentinel only shows a toast; searchDatas and the displayed list stay as they
				// were.
				if ("nomore".equals(resultStr)) {
					Toast.makeText(MusicLibIndexActivity.this,
							"没有更多搜索结果", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				try {
					JSONObject jsonObj;
					jsonObj = new JSONObject(resultStr);
					// Rows are read from data.result, and each becomes a map with the keys the
					// index adapter binds (ch_name, en_name) plus image_path, id and currect_type.
					JSONArray jsonArray = jsonObj.optJSONObject("data")
							.optJSONArray("result");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject dataObj = jsonArray.getJSONObject(i);

						Map<String, String> dataMap = new HashMap<String, String>();

						// The display name defaults to chnName and is replaced per category:
						// SeriesName for series, ShowTitle for tracks, and OriName for artists,
						// whose chnName then moves into the English slot.
						dataMap.put("ch_name",
								dataObj.optString("chnName", "").trim());
						if (searchID == R.id.music_series_btn) {
							dataMap.put("ch_name",
									dataObj.optString("SeriesName", "").trim());
						}
						if (searchID == R.id.music_track_btn) {
							dataMap.put("ch_name",
									dataObj.optString("ShowTitle", "").trim());
						}

						dataMap.put("en_name",
								dataObj.optString("EngName", "").trim());

						if (searchID == R.id.music_artist_btn) {
							dataMap.put("ch_name",
									dataObj.optString("OriName", "").trim());
							dataMap.put("en_name",
									dataObj.optString("chnName", "").trim());
						}

						// image_path
						switch (searchID) {
						// Only these categories read an image field from the row; every other
						// category gets an empty path.
						case R.id.music_artist_btn:
							dataMap.put("image_path",
									dataObj.optString("HeadPic", "").trim());
							break;
						case R.id.music_album_btn:
							dataMap.put("image_path",
									dataObj.optString("LogoURLs", "").trim());
							break;
						case R.id.music_country_btn:
							dataMap.put("image_path",
									dataObj.optString("Flag", "").trim());
							break;
						case R.id.music_company_btn:
							dataMap.put("image_path",
									dataObj.optString("CorpLogo", "").trim());
							break;
						case R.id.music_instruments_btn:
							dataMap.put("image_path",
									dataObj.optString("PictureURL"));
							break;
						case R.id.music_track_btn:
							dataMap.put("image_path",
									dataObj.optString("PicCache"));
							break;
						default:
							dataMap.put("image_path", "");
							break;
						}

						// id
						dataMap.put("id",
								dataObj.optString("id", "-1").trim());
						// Tags the row with the focus id as it stands when the response is
						// handled.
						dataMap.put("currect_type", currectFocusID + "");
						searchDatas.add(dataMap);
					}
					// Checked after appending, so this toast shows only when no page so far has
					// yielded a row.
					if (searchDatas.size() < 1) {
						Toast.makeText(MusicLibIndexActivity.this,
								"没有搜索到任何结果!", Toast.LENGTH_SHORT).show();
					}
					// The whole accumulated result set replaces the displayed list each time, not
					// just the newest page.
					adapterDataList.clear();
					adapterDataList.addAll(searchDatas);
					musicIndexAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.execute();
	}

	/**
	 * Inits the view.
	 */
	private void initView() {

		// Wires the search box, both pull lists, the home header pager and the category scroller,
		// then schedules the first load for the home view.
		searchET = (EditText) findViewById(R.id.musical_search);

		// Clicks are handled by this activity's onClick, which runs the search for this button.
		findViewById(R.id.lib_search_btn).setOnClickListener(this);

		// Submitting from the keyboard searches when there is text and otherwise reloads the
		// current category; returning true consumes the action.
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (searchET.getText().toString().trim().length() > 0) {
					search(currectFocusID, searchET.getText().toString()
							.trim());
				} else {
					resetBottom(findViewById(currectFocusID));
					getAndShowList(currectFocusID);
				}
				return true;
			}
		});

		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Any non-empty edit drops the stored search pages, so the next search restarts at
				// page 1 instead of continuing the previous query's paging.
				if (searchET.getText().toString().trim().length() > 0) {
					searchDatas.clear();
					adapterDataList.clear();
					musicIndexAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box leaves the search results and reloads the current category;
				// this also runs when onClick clears the text with setText("").
				if(searchET.getText().toString().trim().length() < 1) {
					resetBottom(findViewById(currectFocusID));
					getAndShowList(currectFocusID);
				}
			}
		});

		// musical_list
		mListView = (XListView) findViewById(R.id.musical_list);
		// The category list has both pull-to-refresh and load-more, while the rank list below only
		// refreshes, matching getFocus, which sends no page parameter.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);

		// ting_rank
		mRankListView = (XListView) findViewById(R.id.ting_rank);
		mRankListView.setPullLoadEnable(false);
		mRankListView.setPullRefreshEnable(true);
		mRankListView.setXListViewListener(this);

		// rank_list
		View rank_list = getFocusTopUI();
		// forcusAdapter is assigned here although it is declared near the end of the class; the
		// pager reads listFocus through it.
		viewPager = (ViewPager) rank_list.findViewById(R.id.viewPager);
		forcusAdapter = new MyAdapter();
		viewPager.setAdapter(forcusAdapter);

		// The listener keeps the caption and indicator dots of this header in step with the
		// current page.
		ViewPager.OnPageChangeListener pageChangeListener = new MyListener(rank_list);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Adding the header as the first row of the rank list makes it scroll together with the
		// list.
		mRankListView.addHeaderView(rank_list);

		musicRankAdapter = new MusicRankAdapter(this,
				musicRankAdapterDataList, R.layout.list_item_rank_index,
				new String[] { "name", "prop", "desc" }, new int[] {
						R.id.class_name_ch, R.id.class_name_en, R.id.prop });
		mRankListView.setAdapter(musicRankAdapter);

		// scrollView
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		// On every touch, recomputes which hint arrows to show from where the first child of the
		// scroll content sits on screen.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int[] outLocation = new int[2];
				scrollView.getChildAt(0).getLocationOnScreen(outLocation);
				findViewById(R.id.scroll_left).setVisibility(View.VISIBLE);
				findViewById(R.id.scroll_right).setVisibility(View.VISIBLE);
				// Left end: the content's left edge is to the right of minus half a home button's
				// width, so only the right arrow shows. Example: a 200 px home button and content
				// x = -60, which is greater than -100, hide the left arrow.
				if (outLocation[0] > 0
						- findViewById(R.id.main_home).getWidth() / 2) {
					findViewById(R.id.scroll_left).setVisibility(View.GONE);
					findViewById(R.id.scroll_right).setVisibility(View.VISIBLE);
				}
				// Right end: the content's right edge reaches less than half a series button past
				// the screen edge, so only the left arrow shows. Example: x = -500, content 1600
				// px and screen 1080 px leave 20 px, which is below a 100 px half button.
				if (outLocation[0] + scrollView.getChildAt(0).getWidth()
						- Utils.getDisplayWidth(MusicLibIndexActivity.this) < findViewById(
						R.id.music_series_btn).getWidth() / 2) {
					findViewById(R.id.scroll_left).setVisibility(View.VISIBLE);
					findViewById(R.id.scroll_right).setVisibility(View.GONE);
				}
				// Returning false leaves the event to the scroll view, so scrolling still happens.
				return false;
			}
		});

		// Click Home
		currectFocusID = R.id.main_home;
		// Deferred with post because musicIndexAdapter is created below and getAndShowList calls
		// notifyDataSetChanged on it; the runnable runs only after initView has returned.
		new Handler().post(new Runnable() {
			public void run() {
				getAndShowList(currectFocusID);
			}
		});

		// The adapter is backed directly by adapterDataList, so every load and search changes what
		// is shown by mutating that list and then notifying.
		musicIndexAdapter = new MusicIndexAdapter(this, adapterDataList,
				R.layout.list_item_music_index, new String[] { "ch_name",
						"en_name" }, new int[] { R.id.class_name_ch,
						R.id.class_name_en });
		mListView.setAdapter(musicIndexAdapter);
	}

	/**
	 * Reset bottom.
	 * 
	 * @param v
	 *            the v
	 */
	private void resetBottom(View v) {
		// Restyles the top title and the category strip from currectFocusID; v is the button to
		// highlight. Callers that pass findViewById(currectFocusID) clear and then re-highlight
		// the same view, while onClick passes the clicked button before the focus id changes, so
		// the old button is cleared and the new one highlighted.
		String ch_name = getString(MusicClasscalConstants
				.getChName(currectFocusID));
		String en_name = getString(MusicClasscalConstants
				.getEnName(currectFocusID));

		if ("Cloud".equals(en_name)) {
			en_name = "MusicList";
		}

		Spannable WordtoSpan = new SpannableString(ch_name + " " + en_name);
		// The Chinese part is drawn at 20sp and the space plus English part at 15sp. For "AB" and
		// "Music" the text is 8 characters long and the spans cover [0,2) and [2,8).
		WordtoSpan.setSpan(
				new AbsoluteSizeSpan(Utils.sp2px(this, 20), false), 0,
				ch_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Utils.sp2px(this, 15), false),
				ch_name.length(),
				ch_name.length() + en_name.length() + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		getMainTopFragment().getConsoleTV().setText(WordtoSpan);

		findViewById(currectFocusID).setBackgroundResource(R.color.null_color);

		v.setBackgroundResource(R.color.music_lib_index_bg_1);

		// Both lower panels are hidden first and then exactly one is shown: the rank list for
		// home, and the include_instr panel for any other focus.
		findViewById(R.id.include_instr).setVisibility(View.GONE);
		findViewById(R.id.ting_rank).setVisibility(View.GONE);
		// For home, the title built above from the constants is replaced by a fixed pair in the
		// same two sizes.
		if (currectFocusID == R.id.main_home) {
			ch_name = "音乐";
			en_name = "Music";
			WordtoSpan = new SpannableString(ch_name + " " + en_name);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(Utils.sp2px(this, 20),
					false), 0, ch_name.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(Utils.sp2px(this, 15),
					false), ch_name.length(),
					ch_name.length() + en_name.length() + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getMainTopFragment().getConsoleTV().setText(WordtoSpan);
			findViewById(R.id.ting_rank).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.include_instr).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gets the url.
	 * 
	 * @param id
	 *            the id
	 * @param setCurrect
	 *            the set current
	 * @return the url
	 */
	private String getUrl(int id, boolean setCurrect) {
		// Maps a category button, or its matching go2 shortcut id, to that category's list
		// endpoint, and the returned URL is also the cache key in adapterDatas. With setCurrect
		// true it also sets currectFocusID to the button id, so a go2 shortcut highlights the
		// strip button. Any unlisted id, main_home included, falls to the default endpoint and the
		// music_libindex_btn focus.
		String url;
		switch (id) {
		case R.id.music_track_btn:
		case R.id.go2track:
			if (setCurrect)
				currectFocusID = R.id.music_track_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getCloudList";
			break;
		case R.id.music_classic_btn:
		case R.id.go2cale:
			if (setCurrect)
				currectFocusID = R.id.music_classic_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getCategoryList";
			break;
		case R.id.music_style_btn:
		case R.id.go2style:
			if (setCurrect)
				currectFocusID = R.id.music_style_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getStyleList";
			break;
		case R.id.music_artist_btn:
		case R.id.go2artist:
			if (setCurrect)
				currectFocusID = R.id.music_artist_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getArtistList";
			break;
		case R.id.music_album_btn:
		case R.id.go2album:
			if (setCurrect)
				currectFocusID = R.id.music_album_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getAlbumList";
			break;
		case R.id.music_function_btn:
		case R.id.go2function:
			if (setCurrect)
				currectFocusID = R.id.music_function_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getFunctionList";
			break;
		case R.id.music_instruments_btn:
		case R.id.go2instr:
			if (setCurrect)
				currectFocusID = R.id.music_instruments_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getInstrumentList";
			break;
		case R.id.music_company_btn:
		case R.id.go2crop:
			if (setCurrect)
				currectFocusID = R.id.music_company_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getCorporationList";
			break;
		case R.id.music_country_btn:
		case R.id.go2country:
			if (setCurrect)
				currectFocusID = R.id.music_country_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getCountryList";
			break;
		case R.id.music_series_btn:
		case R.id.go2series:
			if (setCurrect)
				currectFocusID = R.id.music_series_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getSeriesList";
			break;
		default:
			if (setCurrect)
				currectFocusID = R.id.music_libindex_btn;
			url = "https://api.musiclib.example/index.php?m=list&a=getTrackList";
			break;
		}
		return url;
	}

	/**
	 * Gets the data list.
	 * 
	 * @param key
	 *            the key
	 * @return the data list
	 */
	private List<Map<String, String>> getDataList(String key) {
		// Returns the live row list for a URL and creates an empty one on first use, so callers
		// can append to it and later calls see the same rows; only onRefresh empties these lists.
		if (!adapterDatas.containsKey(key)) {
			adapterDatas.put(key, new ArrayList<Map<String, String>>());
		}
		return adapterDatas.get(key);
	}

	/**
	 * Gets and shows the list.
	 * 
	 * @param focusID
	 *            the focus id
	 */
	private void getAndShowList(int focusID) {
		// Empties the visible list first, so rows from the previous category are not shown while
		// loading; home is sent to getFocus instead of a paged list.
		adapterDataList.clear();
		musicIndexAdapter.notifyDataSetChanged();
		if (focusID != R.id.main_home) {
			getAndShowList(focusID, false);
		} else {
			currectFocusID = R.id.main_home;
			getFocus();
		}
	}

	/**
	 * Gets and shows the list.
	 * 
	 * @param focusID
	 *            the focus id
	 * @param nextPage
	 *            the next page
	 */
	private void getAndShowList(int focusID, boolean nextPage) {

		// Called only for its side effect: it sets currectFocusID to the canonical button id
		// before resetBottom reads it.
		getUrl(focusID, true);

		resetBottom(findViewById(currectFocusID));

		// Cached rows are reused when the first page is wanted; a next-page request, or an empty
		// cache, goes to the server. Example: switching back to albums with 40 cached rows shows
		// them without a request.
		if (getDataList(getUrl(focusID, false)).size() > 0 && !nextPage) {
			adapterDataList.addAll(getDataList(getUrl(focusID, false)));
			musicIndexAdapter.notifyDataSetChanged();
		} else {
			// Only one list load runs at a time: a pending earlier task is cancelled, so its
			// onPostExecute skips its work. The new task gets the normalised focus id.
			if (loadlistTask != null)
				loadlistTask.cancel(true);
			loadlistTask = new LoadListTask(nextPage, currectFocusID);
			loadlistTask.execute();
		}

	}

	/**
	 * The Class LoadListTask. a task to get the list data
	 */
	private class LoadListTask extends AsyncTask<Void, Void, String> {

		/** The next page. */
		boolean nextPage;

		/** The focus id. */
		int focusID;

		/**
		 * Instantiates a new load list task.
		 * 
		 * @param nextPage
		 *            the next page
		 * @param focusID
		 *            the focus id
		 */
		public LoadListTask(boolean nextPage, int focusID) {
			// Both values are captured at creation, so a later change to currectFocusID does not
			// change which endpoint or field mapping this task uses.
			this.nextPage = nextPage;
			this.focusID = focusID;
		}

		@Override
		protected String doInBackground(Void... params) {

			// With nextPage the page number is one past the pages already cached: 25 rows give
			// ceil(25/20 + 1) = ceil(2.25) = 3, sent as the double text "3.0", and 40 rows give
			// 3.0 as well. Without nextPage no page is sent and the server's default applies.
			Map<String, String> paramP = new HashMap<String, String>();

			if (nextPage) {
				paramP.put(
						"page",
						Math.ceil((getDataList(getUrl(focusID, false)).size() / 20f + 1))
								+ "");
			}

			paramP.put("count", "20");

			String data = null;
			// Any request failure is printed and null is returned.
			try {
				data = HttpRequestUtil.getHttpResponseStr(1,
						getUrl(focusID, false), null, paramP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return data;
		}

		@Override
		protected void onPostExecute(String resultStr) {
			// A cancelled task leaves the shared lists untouched.
			if (!isCancelled()) {
				try {
					JSONObject jsonObj;
					jsonObj = new JSONObject(resultStr);
					// The rows use the same mapping as in search, except that currect_type records
					// the task's own focus id.
					JSONArray jsonArray = jsonObj.optJSONObject("data")
							.optJSONArray("result");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject dataObj = jsonArray.getJSONObject(i);

						Map<String, String> dataMap = new HashMap<String, String>();

						dataMap.put("ch_name",
								dataObj.optString("chnName", "").trim());
						if (focusID == R.id.music_series_btn) {
							dataMap.put("ch_name",
									dataObj.optString("SeriesName", "").trim());
						}
						if (focusID == R.id.music_track_btn) {
							dataMap.put("ch_name",
									dataObj.optString("ShowTitle", "").trim());
						}

						dataMap.put("en_name",
								dataObj.optString("EngName", "").trim());

						if (focusID == R.id.music_artist_btn) {
							dataMap.put("ch_name",
									dataObj.optString("OriName", "").trim());
							dataMap.put("en_name",
									dataObj.optString("chnName", "").trim());
						}

						// image_path
						switch (focusID) {
						case R.id.music_artist_btn:
							dataMap.put("image_path",
									dataObj.optString("HeadPic", "").trim());
							break;
						case R.id.music_album_btn:
							dataMap.put("image_path",
									dataObj.optString("LogoURLs", "").trim());
							break;
						case R.id.music_country_btn:
							dataMap.put("image_path",
									dataObj.optString("Flag", "").trim());
							break;
						case R.id.music_company_btn:
							dataMap.put("image_path",
									dataObj.optString("CorpLogo", "").trim());
							break;
						case R.id.music_instruments_btn:
							dataMap.put("image_path",
									dataObj.optString("PictureURL"));
							break;
						case R.id.music_track_btn:
							dataMap.put("image_path",
									dataObj.optString("PicCache"));
							break;
						default:
							dataMap.put("image_path", "");
							break;
						}

						// id
						dataMap.put("id",
								dataObj.optString("id", "-1").trim());
						dataMap.put("currect_type", focusID + "");
						// Rows are appended to the per-URL cache, so each page extends what
						// earlier pages stored.
						getDataList(getUrl(focusID, false)).add(dataMap);
					}

					// The visible list is rebuilt from the whole cache, not just from this page.
					adapterDataList.clear();
					adapterDataList
							.addAll(getDataList(getUrl(focusID, false)));
					musicIndexAdapter.notifyDataSetChanged();
					// Scrolls to the top only for a first page; a load-more keeps the current
					// position.
					if (!nextPage)
						mListView.setSelection(0);

					// data.total drives the count label; optInt gives 0 when the field is missing.
					setMusicClassInfo(jsonObj.optJSONObject("data").optInt(
							"total"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Loads the focus pictures and the rank list.
	 */
	private void getFocus() {

		// Loads the home view: top items fill the picture pager and its indicators, and bottom
		// items fill the rank list.
		resetBottom(findViewById(currectFocusID));
		new AsyncTask<Void, Void, String>() {
			String url = "https://api.musiclib.example/index.php?m=list&a=getFocus";

			protected String doInBackground(Void... params) {

				// The cache file for this URL, named by the MD5 of the URL, is read first and is
				// used only if the network call throws; a successful response replaces it.
				// onRefresh deletes this same file for home.
				String data = FileUtil.getStringFromFile(FileUtil.CACHE_PATH
						+ "/" + MD5.getMD5(url.getBytes()));

				try {
					data = HttpRequestUtil.getHttpResponseStr(0, url, null,
							null);
					LOG.e("focue data : " + data);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return data;
			};

			@Override
			protected void onPostExecute(String resultStr) {

				try {
					JSONObject jsonObj;
					jsonObj = new JSONObject(resultStr);
					// A response is accepted only with code "200" and message "success"; anything
					// else leaves the pager and the rank list as they were.
					if (!jsonObj.optString("code", "0").equals("200")
							|| !jsonObj.optString("message", "").equals(
									"success")) {
						return;
					}
					JSONArray topArr = jsonObj.optJSONObject("data")
							.optJSONArray("top");
					// The bottom rank list is refreshed only inside this branch, so a response
					// without a top array leaves both lists unchanged.
					if (topArr != null) {
						listFocus.clear();
						for (int i = 0; i < topArr.length(); i++) {

							JSONObject dataObj = topArr.getJSONObject(i);

							Map<String, String> dataMap = new HashMap<String, String>();

							dataMap.put("name",
									dataObj.optString("name", "").trim());
							dataMap.put("pic",
									dataObj.optString("pic", "").trim());
							// typeid and type default to null rather than empty; the pager's click
							// handler passes them to DetailActivity.
							dataMap.put("typeid",
									dataObj.optString("typeid", null));
							dataMap.put("type", dataObj.optString("type", null));
							dataMap.put("href", dataObj.optString("href","").trim());
							listFocus.add(dataMap);
						}
						// Notifying after the list is rebuilt lets the pager's getCount pick up
						// the new size.
						forcusAdapter.notifyDataSetChanged();

						if (listFocus.size() > 0) {
							findViewById(R.id.focus_page_bottom).setVisibility(
									View.VISIBLE);
							// The pager returns to the first item, and the caption and dots are
							// rebuilt to match: one 30×30 dot per item, with the first marked
							// focused.
							viewPager.setCurrentItem(0, true);
							TextView textView = (TextView) findViewById(
									R.id.rank_list).findViewById(
									R.id.image_tip);
							LinearLayout linearLayout = (LinearLayout) findViewById(
									R.id.rank_list).findViewById(
									R.id.viewGroup);
							textView.setText(listFocus.get(0).get("name"));
							linearLayout.removeAllViews();
							for (int i = 0; i < listFocus.size(); i++) {
								ImageView imageView = new ImageView(
										MusicLibIndexActivity.this);
								imageView.setPadding(5, 5, 5, 5);
								imageView.setLayoutParams(new ViewGroup.LayoutParams(30,
										30));
								linearLayout.addView(imageView);
								linearLayout.getChildAt(i).setBackgroundResource(
										R.drawable.page_indicator_unfocused);
							}
							linearLayout.getChildAt(0).setBackgroundResource(
									R.drawable.page_indicator_focused);
						}
						JSONArray bottomArr = jsonObj.optJSONObject("data")
								.optJSONArray("bottom");
						// Rebuilt in full on each accepted load; prop joins prop and propInfo, so
						// prop "X" and propInfo "Y" give X《Y》.
						musicRankAdapterDataList.clear();
						for (int i = 0; i < bottomArr.length(); i++) {
							JSONObject dataObj = bottomArr.getJSONObject(i);
							Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("name", dataObj.optString("name"));
							dataMap.put("pic", dataObj.optString("pic"));
							dataMap.put("href", dataObj.optString("href"));
							dataMap.put("desc", dataObj.optString("desc"));
							dataMap.put("typeid", dataObj.optString("typeid", null));
							dataMap.put("type", dataObj.optString("type", null));
							dataMap.put(
									"prop",
									dataObj.optString("prop") + "《"
											+ dataObj.optString("propInfo") + "》");
							musicRankAdapterDataList.add(dataMap);
						}
						musicRankAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dallalor.activities.BaseActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Any click leaves search mode, and super.onClick runs first for whatever the base class
		// handles.
		isSearch = false;
		super.onClick(v);
		switch (v.getId()) {
		case R.id.lib_search_btn:
			// An empty query only shows a toast and sends no request.
			if (searchET.getText().toString().trim().length() > 0) {
				search(currectFocusID, searchET.getText().toString().trim());
			} else {
				Toast.makeText(MusicLibIndexActivity.this,
						"请输入搜索关键字!", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.main_home:
		case R.id.music_track_btn:// 曲目
		case R.id.go2track:
		case R.id.music_classic_btn:
		case R.id.go2cale:
		case R.id.music_style_btn:// 风格
		case R.id.go2style:
		case R.id.music_artist_btn:// 艺人
		case R.id.go2artist:
		case R.id.music_album_btn:// 专辑
		case R.id.go2album:
		case R.id.music_function_btn:// 功能
		case R.id.go2function:
		case R.id.music_instruments_btn:// 乐器
		case R.id.go2instr:
		case R.id.music_company_btn:// 跨国公司
		case R.id.go2crop:
		case R.id.music_country_btn:// 国家
		case R.id.go2country:
		case R.id.music_series_btn:// 系列
		case R.id.go2series:
			// Clearing the box fires the TextWatcher, whose afterTextChanged reloads the category
			// still in currectFocusID. resetBottom(v) then runs while the focus id is still the
			// old one, so the old button loses its highlight, and getAndShowList switches to the
			// clicked category.
			searchET.setText("");
			resetBottom(v);
			getAndShowList(v.getId());
			break;
		case R.id.music_libindex_btn:
			// "音乐"
			searchET.setText("");
			// The music entry loads no list on this path: both panels are hidden and only the
			// highlight and the title change.
			findViewById(R.id.include_instr).setVisibility(View.GONE);
			findViewById(R.id.ting_rank).setVisibility(View.GONE);
			findViewById(currectFocusID).setBackgroundResource(
					R.color.null_color);
			v.setBackgroundResource(R.color.music_lib_index_bg_1);
			// Set directly because getUrl is not called on this path.
			currectFocusID = R.id.music_libindex_btn;
			String ch_name = "音乐";
			String en_name = "Music";
			SpannableString WordtoSpan1 = new SpannableString(ch_name + " "
					+ en_name);
			WordtoSpan1.setSpan(
					new AbsoluteSizeSpan(Utils.sp2px(this, 20), false), 0,
					ch_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan1.setSpan(
					new AbsoluteSizeSpan(Utils.sp2px(this, 15), false),
					ch_name.length(),
					ch_name.length() + en_name.length() + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getMainTopFragment().getConsoleTV().setText(WordtoSpan1);
			break;

		default:
			searchET.setText("");
			break;
		}
		// The fragment also receives every click, but only while it is visible.
		if (musicLibIndexFragment != null && musicLibIndexFragment.isVisible())
			musicLibIndexFragment.onClick(v);
	}

	/**
	 * Gets the main top fragment.
	 * 
	 * @return the mainTopFragment
	 */
	public MainTopFragment getMainTopFragment() {
		return mainTopFragment;
	}

	/**
	 * Sets the music class info.
	 * 
	 * @param num
	 *            the new music class info
	 */
	private void setMusicClassInfo(int num) {
		// The unit word appended to the total is chosen by currectFocusID, not by the finished
		// task's id; for example, 57 on the album tab shows 57 followed by that tab's unit.
		TextView musical_num = (TextView) findViewById(R.id.musical_num);
		StringBuffer numStr = new StringBuffer(num + "");

		switch (currectFocusID) {
		case R.id.music_album_btn:
			numStr.append("张");
			break;
		case R.id.music_artist_btn:
			numStr.append("位");
			break;
		case R.id.music_style_btn:
			numStr.append("种");
			break;
		case R.id.music_instruments_btn:
			numStr.append("种");
			break;
		case R.id.music_function_btn:
			numStr.append("种");
			break;
		case R.id.music_classic_btn:
			numStr.append("种");
			break;
		default:
			numStr.append("个");
			break;
		}
		musical_num.setText(numStr);
	}

	/**
	 * Gets the current focus id.
	 * 
	 * @return the currectFocusID
	 */
	public int getCurrectFocusID() {
		return currectFocusID;
	}

	/**
	 * Sets the current focus id.
	 * 
	 * @param currectFocusID
	 *            the currectFocusID to set
	 */
	public void setCurrectFocusID(int currectFocusID) {
		// The parameter is not stored directly: getAndShowList sets the field through getUrl, or
		// to main_home for home. resetBottom here still builds its title from the old field value.
		resetBottom(findViewById(currectFocusID));
		getAndShowList(currectFocusID);
	}

	/**
	 * On load.
	 */
	private void onLoad() {
		// Stops the pull indicators of whichever list is on screen: the rank list for home and the
		// category list otherwise. It runs at the start of refresh and load-more, so the indicator
		// stops before the new data arrives.
		if (currectFocusID == R.id.main_home) {
			mRankListView.stopRefresh();
			mRankListView.stopLoadMore();
			mRankListView.setRefreshTime("刚刚");
		} else {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime("刚刚");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see me.maxwin.view.XListView.IXListViewListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		onLoad();
		// In search mode a pull-to-refresh only stops the indicator.
		if (!isSearch) {
			if (currectFocusID == R.id.main_home) {
				// Home drops its cached response file, and a category empties its per-URL row
				// cache, so the following getAndShowList fetches page 1 instead of reusing rows.
				FileUtil.checkAndDelFile(FileUtil.CACHE_PATH + "/"
						+ MD5.getMD5("https://api.musiclib.example/index.php?m=list&a=getFocus".getBytes()));
			} else {
				getDataList(getUrl(currectFocusID, false)).clear();
			}
			getAndShowList(currectFocusID);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see me.maxwin.view.XListView.IXListViewListener#onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		onLoad();
		// Outside search this asks for the next category page; in search it calls search again,
		// which works out the next page from searchDatas.
		if (!isSearch)
			getAndShowList(currectFocusID, true);
		else {
			if (searchET.getText().toString().trim().length() > 0) {
				search(currectFocusID, searchET.getText().toString().trim());
			}
		}

	}

	/** The focus adapter. */
	private MyAdapter forcusAdapter;

	/**
	 * The Class MyAdapter.
	 */
	class MyAdapter extends PagerAdapter {
		
		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// The page count follows listFocus, which getFocus replaces before calling
			// notifyDataSetChanged.
			return listFocus.size();
		}

		// 获得相应位置上的View
		// container view的容器，其实就是viewpager自身
		// position 相应的位置
		
		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.View, int)
		 */
		@Override
		public Object instantiateItem(View container, int position) {

			ImageView imageView = null;

			try {
				// 一直在重复viewpager中的一系列数据
				if (listFocus.size() < 1) {
					// With no focus items nothing is added and the container itself is returned.
					return container;
				}

				// The modulo keeps any position inside the list; since getCount equals the list
				// size, each position maps to itself.
				final Map<String, String> map = listFocus.get(position
						% listFocus.size());

				imageView = new ImageView(MusicLibIndexActivity.this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setBackgroundResource(R.drawable.empty_photo);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The empty_photo background shows until ImageLoader fills the image from the pic
				// URL.
				ImageLoader.getInstance().displayImage(map.get("pic"),
						imageView);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A non-blank href opens with an ACTION_VIEW intent; otherwise
						// DetailActivity opens with the type converted by MyApp's getTypeId and
						// with typeid as the id.
						if (map.get("href") != null && !"".equals(map.get("href").trim())) {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(map.get("href")));
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									MusicLibIndexActivity.this,
									DetailActivity.class);
							intent.putExtra("type", MyApp.get().getTypeId(map.get("type")));
							intent.putExtra("id", map.get("typeid"));
							intent.putExtra("isFinish", true);
							startActivity(intent);
						}
					}
				});
				((ViewPager) container).addView(imageView, 0);
				// 这个方法用来实例化页卡
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns null if an exception was thrown before the view was created.
			return imageView;
		}

		// 来判断显示的是否是同一张图片，这里我们将两个参数相比较返回即可
		
		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This identity check works because instantiateItem returns the view itself as the
			// page key.
			return view == object;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
		 */
		public int getItemPosition(Object object) {
			// Keeps the default, which does not ask the pager to drop existing pages on
			// notifyDataSetChanged.
			return super.getItemPosition(object);
		};

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#startUpdate(android.view.View)
		 */
		@Override
		public void startUpdate(View arg0) {

		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#finishUpdate(android.view.View)
		 */
		@Override
		public void finishUpdate(View arg0) {

		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#saveState()
		 */
		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable, java.lang.ClassLoader)
		 */
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}
	}

	/**
	 * Page change listener that keeps the tip text and the page indicators
	 * in step with the focus pager.
	 */
	class MyListener implements ViewPager.OnPageChangeListener {
		
		/** The image tip text view. */
		TextView textView;
		
		/** The page indicator view group. */
		LinearLayout linearLayout;

		/**
		 * Instantiates a new my listener.
		 * 
		 * @param viewGroup
		 *            the view group
		 */
		public MyListener(View viewGroup) {
			// Looks up views inside the header passed in from initView, not in the activity
			// layout.
			textView = (TextView) viewGroup.findViewById(R.id.image_tip);
			linearLayout = (LinearLayout) viewGroup
					.findViewById(R.id.viewGroup);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
			// On each scroll state change the dot count is brought to listFocus's size: missing
			// dots are appended with no background and extra ones are removed from the end.
			// Example: 5 dots and 3 items remove the last 2.
			if (listFocus.size() >= 1) {
				if (linearLayout.getChildCount() < listFocus.size()) {
					int missing = listFocus.size() - linearLayout.getChildCount();
					for (int i = 0; i < missing; i++) {
						ImageView imageView = new ImageView(
								MusicLibIndexActivity.this);
						imageView.setPadding(5, 5, 5, 5);
						imageView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
						linearLayout.addView(imageView);
					}
				} else if (linearLayout.getChildCount() > listFocus.size()) {
					int extra = linearLayout.getChildCount() - listFocus.size();
					for (int i = 0; i < extra; i++) {
						linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
					}
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
		 */
		@Override
		public void onPageSelected(int position) {
			// Sets every dot to focused, then sets all but the selected one back to unfocused;
			// with 3 items and position 1, only the middle dot ends up focused. This needs at
			// least listFocus.size() dots to exist.
			Map<String, String> map = listFocus.get(position);
			textView.setText(map.get("name"));
			for (int i = 0; i < listFocus.size(); i++) {
				linearLayout.getChildAt(i).setBackgroundResource(
						R.drawable.page_indicator_focused);
				if (position != i) {
					linearLayout.getChildAt(i).setBackgroundResource(
							R.drawable.page_indicator_unfocused);
				}
			}
		}
	}

}
