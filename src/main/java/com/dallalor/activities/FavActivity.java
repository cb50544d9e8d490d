/*
 * Shows the signed-in user's favourites in four tabs (album, artist, track and cloud) in a
 * pull-to-refresh list. It pages data in from the server, can search within the active tab, and
 * has an edit mode that deletes favourites. A tab click runs resetBottom, which copies that tab's
 * cached list into adapterDataList, the single list the adapter reads by reference, and starts
 * LoadDataTask when that list comes out empty. LoadDataTask and search post their request off the
 * main thread, parse data.result into maps or MusicData objects, and refill adapterDataList.
 * pageMap holds the next page to fetch for each tab. currectID and isSearch are shared by every
 * callback, and late replies are dropped by cancelling the task or by checking those fields.
 */
package com.dallalor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.MusicData;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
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
 * 收藏界面
 * 
 */
@SuppressLint("UseSparseArrays")
public class FavActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Pull-to-refresh list; this activity is its listener, so pulls call onRefresh and onLoadMore.
	 */
	private XListView favListView;
	/**
	 * Wraps adapterDataList itself, so each change to that list appears after
	 * notifyDataSetChanged.
	 */
	private FavAdapter favAdapter;

	private EditText searchET;
	private TextView favInfo;
	/**
	 * When true, each row's button shows a delete icon and calls unFav. It is toggled by
	 * fav_choose and read by onResume and getView.
	 */
	private boolean isEdit;// 是否可以编辑

	/**
	 * 专辑收藏表list
	 **/
	@SuppressLint("UseSparseArrays")
	private List<Map<String, String>> albumAdapterDataList = new ArrayList<Map<String, String>>();
	/**
	 * 艺术家收藏表list
	 **/
	private List<Map<String, String>> artistAdapterDataList = new ArrayList<Map<String, String>>();
	/**
	 * 乐单收藏表list
	 */
	private List<Map<String, String>> cloudAdapterDataList = new ArrayList<Map<String, String>>();
	/** 从网络获取的搜索结果数据 **/
	private List<Object> searchData = new ArrayList<Object>();
	/** 当前的页数图 **/
	private Map<Integer, Integer> pageMap = new HashMap<Integer, Integer>();

	/**
	 * 当前适配器中保存的数据
	 */
	private List<Object> adapterDataList = new ArrayList<Object>();

	/**
	 * True after search runs. While true, onRefresh only stops the spinners and onLoadMore fetches
	 * the next search page instead of the next favourites page. Every click through onClick sets
	 * it back to false.
	 */
	private boolean isSearch = false;

	/**
	 * Id of the selected tab button. It is also the pageMap key, and it picks the request URL, the
	 * JSON parser and how getView casts each item.
	 */
	private int currectID;
	/**
	 * Last started load, kept so loadData and onClick can cancel it before a newer one starts.
	 */
	private LoadDataTask loadDataTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);

		// resetPage must run before initView, because initView ends in resetBottom, which can
		// start LoadDataTask, and that task reads and increments pageMap for the current tab.
		isEdit = false;
		resetPage();
		initView();
	}

	/**
	 * 初始化页数
	 */
	public void resetPage() {
		pageMap.put(R.id.fav_ablum, 1);
		pageMap.put(R.id.fav_artist, 1);
		pageMap.put(R.id.fav_cloud, 1);
		// The track tab resumes after the pages already held in the app-wide list: 0 cached tracks
		// gives page 1, 40 gives ceil(2.0)+1 = 3, 45 gives ceil(2.25)+1 = 4.
		pageMap.put(R.id.fav_track,
				(int) Math.ceil(MyApp.get().getRadioMusicDatas(-2).size() / 20f) + 1);
	}

	/**
	 * 从网络异步获取数据
	 */
	private void loadData() {
		// Loading needs a non-blank user id. Without one, only a login prompt toast is shown and
		// nothing is fetched.
		if (MyApp.get().getUserID() != null
				&& !"".equals(MyApp.get().getUserID().trim())) {
			// Cancelling the previous task keeps only the newest request feeding the list, so two
			// pages are not appended out of order.
			if (loadDataTask != null) {
				loadDataTask.cancel(true);
			}
			loadDataTask = new LoadDataTask();
			loadDataTask.execute();
		} else {
			Toast.makeText(this, "请登陆！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-syncs the edit icon with isEdit when the screen returns to the foreground.
		ImageView chooseIV = (ImageView) findViewById(R.id.fav_choose_image);
		if (isEdit) {
			chooseIV.setImageResource(R.drawable.bottombar_back);
		} else {
			chooseIV.setImageResource(R.drawable.bottombar_opin);
		}
	}

	/**
	 * 初始化视图元素
	 */
	private void initView() {
		searchET = (EditText) findViewById(R.id.musical_search);
		findViewById(R.id.lib_search_btn).setOnClickListener(this);
		// Keyboard action: a non-blank query searches the current tab, a blank one returns to the
		// tab's cached list. Returning true consumes the event.
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (searchET.getText().toString().trim().length() > 0) {
					search(currectID, searchET.getText().toString().trim());
				} else {
					resetBottom(currectID);
				}
				return true;
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty edit drops earlier search results, so the next search starts again
				// at page 1 (searchData.size() is 0).
				if (searchET.getText().toString().trim().length() > 0) {
					searchData.clear();
					adapterDataList.clear();
					favAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box leaves the search results view and rebuilds the current tab's
				// list.
				if (searchET.getText().toString().trim().length() < 1) {
					resetBottom(currectID);
				}
			}
		});

		favInfo = (TextView) findViewById(R.id.bang_time);
		favListView = (XListView) findViewById(R.id.fav_list);
		// Both pull gestures are on; their callbacks are onRefresh and onLoadMore.
		favListView.setPullLoadEnable(true);
		favListView.setPullRefreshEnable(true);
		favListView.setXListViewListener(this);
		// The adapter receives the list object itself. Code here must change adapterDataList with
		// clear/addAll and never assign a new list to it, or the adapter would keep showing the
		// old one.
		favAdapter = new FavAdapter(adapterDataList);
		favListView.setAdapter(favAdapter);

		// Opens on the album tab. Its cache starts empty, so this triggers the first load.
		resetBottom(R.id.fav_ablum);
	}

	/**
	 * 切换数据
	 * 
	 * @param id
	 *            目前点击按钮的id
	 */
	private void resetBottom(int id) {
		// Clears the highlight on all four tab buttons and then highlights only the chosen one.
		currectID = id;
		findViewById(R.id.fav_ablum).setBackgroundResource(R.color.null_color);
		findViewById(R.id.fav_artist)
				.setBackgroundResource(R.color.null_color);
		findViewById(R.id.fav_cloud).setBackgroundResource(R.color.null_color);
		findViewById(R.id.fav_track).setBackgroundResource(R.color.null_color);

		findViewById(id).setBackgroundResource(R.color.music_lib_index_bg_1);
		// Rebuilds the shown list from the chosen tab's cache. The track tab reads the list held
		// by MyApp through getRadioMusicDatas(-2) instead of a field here.
		adapterDataList.clear();
		switch (currectID) {
		case R.id.fav_ablum:
			if (albumAdapterDataList.size() > 0) {
				adapterDataList.addAll(albumAdapterDataList);
			}
			break;
		case R.id.fav_artist:
			if (artistAdapterDataList.size() > 0) {
				adapterDataList.addAll(artistAdapterDataList);
			}
			break;
		case R.id.fav_track:
			if (MyApp.get().getRadioMusicDatas(-2).size() > 0) {
				adapterDataList.addAll((MyApp.get().getRadioMusicDatas(-2)));
			}
			break;
		case R.id.fav_cloud:
			if (cloudAdapterDataList.size() > 0) {
				adapterDataList.addAll((cloudAdapterDataList));
			}
			break;

		default:
			break;
		}
		resetFavInfo();
		favAdapter.notifyDataSetChanged();

		// An empty tab fetches the page stored in pageMap. If the server keeps returning nothing,
		// every later switch to that tab sends another request.
		if (adapterDataList.size() <= 0) {
			loadData();
		}
	}

	/**
	 * 更新收藏信息
	 */
	private void resetFavInfo() {
		// The bracketed number is the count of items cached locally, not a total reported by the
		// server.
		switch (currectID) {
		case R.id.fav_ablum:
			favInfo.setText("专辑收藏[" + albumAdapterDataList.size() + "]");
			break;
		case R.id.fav_artist:
			favInfo.setText("艺术家收藏[" + artistAdapterDataList.size() + "]");
			break;
		case R.id.fav_track:
			favInfo.setText("曲目收藏["
					+ MyApp.get().getRadioMusicDatas(-2).size() + "]");
			break;
		case R.id.fav_cloud:
			favInfo.setText("乐单收藏[" + cloudAdapterDataList.size() + "]");
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every click leaves search mode and cancels any running load before the click is handled.
		isSearch = false;
		if(loadDataTask != null)
		{
			loadDataTask.cancel(true);
		}
		super.onClick(v);
		switch (v.getId()) {
		case R.id.home_btn:
			// Clearing the box also fires the TextWatcher, whose afterTextChanged calls
			// resetBottom on the current tab.
			searchET.setText("");
			homeBtn();
			break;
		case R.id.back_btn:
			searchET.setText("");
			finish();
			break;
		// The four tab buttons share one path: clear the search box, then switch the list with
		// resetBottom.
		case R.id.fav_ablum:
			searchET.setText("");
			resetBottom(v.getId());
			break;
		case R.id.fav_artist:
			searchET.setText("");
			resetBottom(v.getId());
			break;
		case R.id.fav_track:
			searchET.setText("");
			resetBottom(v.getId());
			break;
		case R.id.fav_cloud:
			searchET.setText("");
			resetBottom(v.getId());
			break;
		case R.id.lib_search_btn:
			// The search button needs a non-blank query; otherwise it shows a toast asking for a
			// keyword.
			if (searchET.getText().toString().trim().length() > 0) {
				search(currectID, searchET.getText().toString().trim());
			} else {
				Toast.makeText(this, "请输入搜索关键字!", Toast.LENGTH_SHORT).show();
			}
			break;
		// Toggles edit mode and its icon. notifyDataSetChanged rebinds the visible rows so their
		// buttons switch between delete and listen.
		case R.id.fav_choose:
			searchET.setText("");
			ImageView chooseIV = (ImageView) findViewById(R.id.fav_choose_image);
			if (isEdit) {
				isEdit = false;
				chooseIV.setImageResource(R.drawable.bottombar_opin);
			} else {
				isEdit = true;
				chooseIV.setImageResource(R.drawable.bottombar_back);
			}
			favAdapter.notifyDataSetChanged();
			break;

		default:
			searchET.setText("");
			break;
		}
	}

	/**
	 * 取消收藏
	 * 
	 * @param object
	 *            item 点击项
	 * @param id
	 *            item_id
	 * @param currectID
	 */
	private void unFav(final Object object, final String id,
			final int currectID) {
		// Deleting needs a session id. The request carries the session, the user id, type "del"
		// and one id field named by the tab.
		if (MyApp.get().getSessionID() == null) {
			Toast.makeText(this, "请先登陆!", Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("session_id", MyApp.get().getSessionID());
					map.put("type", "del");
					map.put("uid", MyApp.get().getUserID());
					// The id parameter name depends on the tab. For an unknown id the default
					// branch adds none.
					switch (currectID) {
					case R.id.fav_ablum:
						map.put("albumid", id);
						break;
					case R.id.fav_artist:
						map.put("artistid", id);
						break;
					case R.id.fav_track:
						map.put("musicid", id);
						break;
					case R.id.fav_cloud:
						map.put("cloudid", id);
						break;
					default:
						break;
					}
					String data = null;
					try {
						StringBuffer urlStr = new StringBuffer();
						switch (currectID) {
						case R.id.fav_ablum:
							urlStr.append("https://api.music-service.example/index.php?m=user&a=favAlbum");
							break;
						case R.id.fav_artist:
							urlStr.append("https://api.music-service.example/index.php?m=user&a=favArtist");
							break;
						case R.id.fav_track:
							urlStr.append("https://api.music-service.example/index.php?m=user&a=favTrack");
							break;
						case R.id.fav_cloud:
							urlStr.append("https://api.music-service.example/index.php?m=user&a=favCloud");
							break;
						default:
							urlStr.append("https://api.music-service.example/index.php?m=user&a=favAlbum");
							break;
						}

						// Any exception is printed and leaves data null, which onPostExecute
						// reports as a failure toast.
						data = HttpRequestUtil.getHttpResponseStr(
								1,
								urlStr.toString(), null, map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return data;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						Toast.makeText(FavActivity.this,
								"收藏失败：服务器未响应！请稍后重试", Toast.LENGTH_SHORT)
								.show();
					} else {
						try {
							JSONObject jsonObj = new JSONObject(result);
							// Success only when "code" is the string "200". Any other code shows
							// the server's "message" in the toast.
							if ("200".equals(jsonObj.optString("code", ""))) {
								Toast.makeText(FavActivity.this, "取消收藏成功!",
										Toast.LENGTH_SHORT).show();
								// The default case falls into the album branch. remove uses
								// equals, so for map items the first map with equal content is
								// removed, and for tracks the item is removed from the list held
								// by MyApp.
								switch (currectID) {
								case R.id.fav_ablum:
								default:
									albumAdapterDataList.remove(object);
									break;
								case R.id.fav_artist:
									artistAdapterDataList.remove(object);
									break;
								case R.id.fav_track:
									MyApp.get().getRadioMusicDatas(-2)
											.remove(object);
									break;
								case R.id.fav_cloud:
									cloudAdapterDataList.remove(object);
									break;
								}
								// Rebuilds the tab from its cache, leaving any search results
								// view. If the tab is now empty, resetBottom reloads it from the
								// server.
								resetBottom(currectID);
							} else {
								Toast.makeText(
										FavActivity.this,
										"取消收藏失败！"
												+ jsonObj.optString("message",
														""), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(FavActivity.this, "取消收藏失败：未知原因！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Stops both spinners at once, before any request finishes, and stamps the refresh time with a
	 * fixed "just now" text.
	 */
	private void onLoad() {
		favListView.stopRefresh();
		favListView.stopLoadMore();
		favListView.setRefreshTime("刚刚");
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		onLoad();
		// In search mode a pull-down only stops the spinners; the results stay as they are.
		if (!isSearch) {
			// Resets the tab to page 1 and empties its cache. resetBottom then finds the list
			// empty and loadData fetches page 1 again. For tracks this clears the list held by
			// MyApp.
			pageMap.put(currectID, 1);
			switch (currectID) {
			case R.id.fav_ablum:
				albumAdapterDataList.clear();
				adapterDataList.clear();
				break;
			case R.id.fav_artist:
				artistAdapterDataList.clear();
				adapterDataList.clear();
				break;
			case R.id.fav_track:
				MyApp.get().getRadioMusicDatas(-2).clear();
				break;
			case R.id.fav_cloud:
				cloudAdapterDataList.clear();
				adapterDataList.clear();
				break;

			default:
				break;
			}
			resetBottom(currectID);
			favAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// loadData fetches the tab's next page from pageMap. The new rows arrive later in
		// LoadDataTask.onPostExecute; this notify only redraws the current data.
		onLoad();
		if (!isSearch) {
			loadData();
			favAdapter.notifyDataSetChanged();
		} else {
			// Continues the current search with its next page, as long as the query box is not
			// blank.
			if (searchET.getText().toString().trim().length() > 0) {
				search(currectID, searchET.getText().toString().trim());
			}
		}
	}

	/**
	 * 搜索
	 * 
	 * @param searchID
	 *            当前搜索按钮ＩＤ
	 * @param searchStr
	 */
	private void search(final int searchID, final String searchStr) {
		// Sets search mode first, so a late reply is dropped by the check in onPostExecute if a
		// click has left this mode in the meantime.
		isSearch = true;
		favAdapter.notifyDataSetChanged();

		// 搜索
		final StringBuffer urlStr = new StringBuffer();
		// The endpoint follows currectID while parsing follows searchID. Every caller here passes
		// currectID, so the two match.
		switch (currectID) {
		case R.id.fav_artist:
			urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserArtistFavList");
			break;
		case R.id.fav_track:
			urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserTrackFavList");
			break;
		case R.id.fav_cloud:
			urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserCloudFavList");
			break;
		default:
			urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserAlbumFavList");
			break;
		}

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("UserID", MyApp.get().getUserID());
				postParams.put("count", 20 + "");
				postParams.put("search", searchStr);
				String data = null;
				// Results come 20 per page, so a total that is not a multiple of 20 means the last
				// page was already received. For example, 25 results gives "nomore" with no
				// request sent.
				if (searchData.size() % 20 > 0) {
					data = "nomore";
				} else {
					// Next page number: 0 results gives page 1, 20 gives page 2, 40 gives page 3.
					postParams.put("page", (searchData.size() / 20 + 1) + "");
					try {
						data = HttpRequestUtil.getHttpResponseStr(
								1,
								urlStr.toString(), null, postParams);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				// Drops the reply if a click left search mode or another tab was chosen while the
				// request ran.
				if (!isSearch || searchID != currectID) {
					return;
				}
				// A null reply (network failure) is not "nomore". It reaches the parse below,
				// throws, and ends in one of the catch blocks with a failure toast.
				if ("nomore".equals(result)) {
					Toast.makeText(FavActivity.this, "没有更多搜索结果",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONArray jsonArr;
					try {
						JSONObject jsonObj = new JSONObject(result);
						// A reply without "data" makes optJSONObject return null. The next call
						// then throws and is handled by the generic catch.
						jsonArr = jsonObj.optJSONObject("data").optJSONArray(
								"result");

						// Each branch appends this page to searchData and shows all results so
						// far. The maps use the keys id, name_up, name_down and pic that getView
						// reads.
						switch (searchID) {
						case R.id.fav_artist:
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject dataJson = jsonArr.optJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", dataJson.optString("id"));
								map.put("name_up",
										dataJson.optString("OriName"));
								map.put("name_down", "");
								map.put("pic", dataJson.optString("HeadPic"));
								searchData.add(map);
							}
							adapterDataList.clear();
							adapterDataList.addAll(searchData);
							break;
						case R.id.fav_track:
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject dataJson = jsonArr.optJSONObject(i);
								searchData.add(MusicData
										.createMusicData(dataJson.toString()));
							}
							adapterDataList.clear();
							adapterDataList.addAll(searchData);
							break;
						case R.id.fav_cloud:
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject dataJson = jsonArr.optJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", dataJson.optString("id"));
								map.put("name_up",
										dataJson.optString("ShowTitle"));
								map.put("name_down", "");
								map.put("pic", dataJson.optString("PicCache"));
								searchData.add(map);
							}
							adapterDataList.clear();
							adapterDataList.addAll(searchData);
							break;

						default:
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject dataJson = jsonArr.optJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", dataJson.optString("id"));
								map.put(
										"name_up",
										Utils.getFormatName(
												dataJson.optString("chnName"),
												dataJson.optString("EngName"),
												"/"));
								map.put("name_down", "");
								map.put("pic", dataJson.optString("LogoURLs"));
								searchData.add(map);
							}
							adapterDataList.clear();
							adapterDataList.addAll(searchData);
							break;
						}

						// Only an empty total gets the no-results toast; a later empty page just
						// leaves the list unchanged.
						if (searchData.size() < 1) {
							Toast.makeText(FavActivity.this, "没有搜索到任何结果!",
									Toast.LENGTH_SHORT).show();
						}
						favAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(FavActivity.this, "搜索失败，请稍后重试!",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(FavActivity.this, "搜索失败，请稍后重试!",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		}.execute();
	}

	/**
	 * 适配器
	 * 
	 */
	private class FavAdapter extends BaseAdapter {

		/**
		 * After the constructor this is the same object as adapterDataList; the list created by
		 * the initializer is discarded.
		 */
		List<Object> dataList = new ArrayList<Object>();

		public FavAdapter(List<Object> adapterDataList) {
			dataList = adapterDataList;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled. A new row is inflated once and its child views are cached in a
			// ViewHolder stored as the row's tag.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(FavActivity.this).inflate(
						R.layout.item_fav, null);
				ImageView headerIV = (ImageView) convertView
						.findViewById(R.id.header_view);
				TextView nameUpTV = (TextView) convertView
						.findViewById(R.id.name_up);
				TextView nameDownTV = (TextView) convertView
						.findViewById(R.id.name_down);
				ImageView listonBtn = (ImageView) convertView
						.findViewById(R.id.liston_btn);
				viewHolder = new ViewHolder(headerIV, nameUpTV, nameDownTV,
						listonBtn);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The cast follows currectID: album, artist and cloud items are maps, track items are
			// MusicData. adapterDataList must therefore hold the type that matches the current
			// tab.
			switch (currectID) {
			case R.id.fav_ablum:
			case R.id.fav_artist:
			case R.id.fav_cloud:
				viewHolder.getNameUpTV().setText(
						((Map<String, String>) dataList.get(position))
								.get("name_up"));
				viewHolder.getNameDownTV().setText(
						((Map<String, String>) dataList.get(position))
								.get("name_down"));
				ImageLoader.getInstance().displayImage(
						((Map<String, String>) dataList.get(position))
								.get("pic"), viewHolder.getHeaderIV());
				break;
			case R.id.fav_track:
				viewHolder.getNameUpTV().setText(
						Utils.getFormatName(
								((MusicData) dataList.get(position))
										.getNameCh(),
								((MusicData) dataList.get(position))
										.getNameEn(), "/"));
				viewHolder.getNameDownTV().setText("");
				ImageLoader.getInstance().displayImage(
						((MusicData) dataList.get(position)).getPicPreView(),
						viewHolder.getHeaderIV());
				break;
			default:
				break;
			}

			// In edit mode the button deletes the item. instanceof decides whether the id comes
			// from MusicData.get_ID() or from the map's "id".
			if (isEdit) {
				viewHolder.getListonBtn().setImageResource(R.drawable.del);
				viewHolder.getListonBtn().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (dataList.get(position) instanceof MusicData) {
									unFav(
											dataList.get(position),
											((MusicData) dataList.get(position))
													.get_ID(), currectID);
								} else {
									unFav(
											dataList.get(position),
											((Map<String, String>) dataList.get(position))
													.get("id"), currectID);
								}
							}
						});
			} else {
				// Outside edit mode, tapping the row opens DetailActivity with a type and an id,
				// or plays the track. The button plays the whole album, artist or cloud list.
				viewHolder.getListonBtn().setImageResource(R.drawable.listen);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							// Detail screens are chosen by tab. The cloud tab passes
							// R.id.music_track_btn as its type.
							switch(currectID){
							case R.id.fav_ablum:
								Intent intent = new Intent(FavActivity.this, DetailActivity.class);
								intent.putExtra("type", R.id.music_album_btn);
								intent.putExtra("id",((Map<String, String>) dataList.get(position)).get("id"));
								startActivity(intent);
								break;
							case R.id.fav_artist:
								Intent artistIntent = new Intent(FavActivity.this, DetailActivity.class);
								artistIntent.putExtra("type", R.id.music_artist_btn);
								artistIntent.putExtra("id",((Map<String, String>) dataList.get(position)).get("id"));
								startActivity(artistIntent);
								break;
							// A track tap plays that MusicData from the list selected by -2, the
							// same value the activity uses to read the track cache.
							case R.id.fav_track:
								playTrack(
										(MusicData) dataList.get(position),
										-2);
								Toast.makeText(FavActivity.this, "准备播放收藏单曲！",
										Toast.LENGTH_SHORT).show();
								break;
							case R.id.fav_cloud:
								Intent cloudIntent = new Intent(FavActivity.this, DetailActivity.class);
								cloudIntent.putExtra("type", R.id.music_track_btn);
								cloudIntent.putExtra("id",((Map<String, String>) dataList.get(position)).get("id"));
								LOG.e("clound id : " + ((Map<String, String>) dataList.get(position)).get("id"));
								startActivity(cloudIntent);
								break;
							}
					}
				});
				viewHolder.getListonBtn().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The listen button asks MyApp for the type name of the matching
								// library button and passes it, with the item id, to
								// playTrackList.
								switch (currectID) {
								case R.id.fav_ablum:
									playTrackList(
											MyApp.get().getTypeEnName(
													R.id.music_album_btn),
											((Map<String, String>) dataList
													.get(position)).get("id"));
									break;
								case R.id.fav_artist:
									playTrackList(
											MyApp.get().getTypeEnName(
													R.id.music_artist_btn),
											((Map<String, String>) dataList
													.get(position)).get("id"));
									break;
								case R.id.fav_track:
									playTrack(
											(MusicData) dataList.get(position),
											-2);
									Toast.makeText(FavActivity.this, "准备播放收藏单曲！",
											Toast.LENGTH_SHORT).show();
									break;
								case R.id.fav_cloud:
									playTrackList(
											MyApp.get().getTypeEnName(
													R.id.music_track_btn),
											((Map<String, String>) dataList
													.get(position)).get("id"));
									break;

								default:
									break;
								}
							}
						});
			}

			return convertView;
		}

		/**
		 * 
		 * itemview 的元素
		 * 
		 */
		private class ViewHolder {
			/**
			 * Views of one inflated item_fav row, kept so that findViewById runs only once per
			 * row.
			 */
			ImageView headerIV;
			TextView nameUpTV;
			TextView nameDownTV;
			ImageView listonBtn;

			public ViewHolder(ImageView headerIV, TextView nameUpTV,
					TextView nameDownTV, ImageView listonBtn) {
				super();
				this.headerIV = headerIV;
				this.nameUpTV = nameUpTV;
				this.nameDownTV = nameDownTV;
				this.listonBtn = listonBtn;
			}

			public ImageView getHeaderIV() {
				return headerIV;
			}

			public TextView getNameUpTV() {
				return nameUpTV;
			}

			public TextView getNameDownTV() {
				return nameDownTV;
			}

			public ImageView getListonBtn() {
				return listonBtn;
			}

		}
	}
	
	/**
	 * Fetches one page of favourites for the current tab, using the page stored in pageMap, and
	 * appends it to that tab's cache.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			StringBuffer urlStr = new StringBuffer();
			switch (currectID) {
			case R.id.fav_artist:
				urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserArtistFavList");
				break;
			case R.id.fav_track:
				urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserTrackFavList");
				break;
			case R.id.fav_cloud:
				urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserCloudFavList");
				break;
			default:
				urlStr.append("https://api.music-service.example/index.php?m=list&a=getUserAlbumFavList");
				break;
			}

			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("UserID", MyApp.get().getUserID());
			postParams.put("count", 20 + "");
			// With 20 per page, page n covers items 20(n-1)+1 to 20n. For example, page 3 covers
			// items 41 to 60.
			postParams.put("page", pageMap.get(currectID) + "");

			String data = null;
			try {
				data = HttpRequestUtil.getHttpResponseStr(
						1, urlStr.toString(),
						null, postParams);
				LOG.e("fav data : " + data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			// A task cancelled by loadData or onClick does not touch the lists.
			if(!isCancelled())
			{
				try {
					JSONObject jsonObj = new JSONObject(resultStr);
					jsonObj = jsonObj.optJSONObject("data");
					JSONArray jsonArr = jsonObj.optJSONArray("result");
					
					// Pages are appended, not replaced, so each tab's cache grows with each load
					// until onRefresh clears it.
					switch (currectID) {
					case R.id.fav_artist:
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject dataJson = jsonArr.optJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", dataJson.optString("id"));
							map.put("name_up", dataJson.optString("OriName"));
							map.put("name_down", "");
							map.put("pic", dataJson.optString("HeadPic"));
							artistAdapterDataList.add(map);
						}
						adapterDataList.clear();
						adapterDataList.addAll(artistAdapterDataList);
						break;
					case R.id.fav_track:
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject dataJson = jsonArr.optJSONObject(i);
							MyApp.get().getRadioMusicDatas(-2).add(MusicData.createMusicData(dataJson.toString()));
						}
						adapterDataList.clear();
						adapterDataList.addAll(MyApp.get().getRadioMusicDatas(-2));
						break;
					case R.id.fav_cloud:
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject dataJson = jsonArr.optJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", dataJson.optString("id"));
							map.put("name_up", dataJson.optString("ShowTitle"));
							map.put("name_down", "");
							map.put("pic", dataJson.optString("PicCache"));
							cloudAdapterDataList.add(map);
						}
						adapterDataList.clear();
						adapterDataList.addAll(cloudAdapterDataList);
						break;

					default:
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject dataJson = jsonArr.optJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", dataJson.optString("id"));
							map.put("name_up", Utils.getFormatName(
									dataJson.optString("chnName"),
									dataJson.optString("EngName"), "/"));
							map.put("name_down", "");
							map.put("pic", dataJson.optString("LogoURLs"));
							albumAdapterDataList.add(map);
						}
						adapterDataList.clear();
						adapterDataList.addAll(albumAdapterDataList);
						break;
					}
					
					// The page advances only after a reply parses without error, so a failed load
					// retries the same page on the next pull.
					pageMap.put(currectID,
							(pageMap.get(currectID) + 1));
					resetFavInfo();
					favAdapter.notifyDataSetChanged();
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(FavActivity.this, "获取数据失败!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

}
