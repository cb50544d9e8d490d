/*
 * Shows a track list in the right-hand panel, picked by the static listKey: negative Integer keys
 * name built-in lists and a String key names a radio id. onResume takes the tracks from MyApp for
 * that key or, when that list is empty, fetches them from the server, and then binds them to an
 * XListView through MyMusicAdapter. Rows support tap-to-play, left and right swipes that open and
 * close one row's action bar (checkData), and a long press that starts multi-select mode
 * (checkedList) with a bottom console. A two-second Timer refreshes the title count and the rows,
 * and a play-position callback stretches the playing row's progress bar.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.data.MusicData;
import com.dallalor.dialog.GuidDialog;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioRightMusicListFragment extends BaseFragment implements
		XListView.IXListViewListener {
	/**
	 * Caches one fragment per Context; getInstance casts every key to Activity, so callers must
	 * pass an Activity.
	 */
	private static Map<Context, BaseFragment> instance;
	private View mainView;
	private XListView musicListView;
	private MyMusicAdapter myMusicAdapter;
	private BaseActivity mActivity;
	/**
	 * Either a negative Integer for a built-in list or a String radio id; it is static, so
	 * setListKey must run before onResume for the new value to apply.
	 */
	private static Object listKey = null;
	private View controlConsole;
	private View playProcess;
	/**
	 * True while multi-select mode is showing; getView and the row listeners read it to decide
	 * between checking a row and playing it.
	 */
	private boolean isListControlled;
	private TextView controllTitleTV;
	private TextView checkNumTV;
	/**
	 * Header label; onResume overwrites it for the Integer keys it knows, while String keys keep
	 * whatever setControllTitle stored.
	 */
	private static String controllTitle;
	/**
	 * The one row whose action bar is open after a left swipe; the row buttons and the per-row top
	 * button act on this track, not on the tapped position.
	 */
	private MusicData checkData;
	private List<MusicData> checkedList = new ArrayList<MusicData>();
	/**
	 * Static and shared by every instance; onResume swaps it for MyApp's list for the current key,
	 * and loads append to it.
	 */
	private static List<MusicData> musicDatas = new ArrayList<MusicData>();
	private static String radioType = null;

	/**
	 * Drops entries whose Activity is destroyed before the lookup, so a recreated Activity gets a
	 * new fragment instead of the old one.
	 */
	public static RadioRightMusicListFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new RadioRightMusicListFragment());
		}
		return (RadioRightMusicListFragment) instance.get(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();

	}

	private void loadMusicList() {
		loadMusicList(1);
	}

	/**
	 * Cancels any running timer first, because a cancelled Timer can't be rescheduled and two live
	 * timers would both post refreshes; the new daemon timer fires at once and then every 2000 ms.
	 */
	private void startTimer() {
		if (mTimer != null) {
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = null;
			mTimerTask = null;
		}
		mTimer = new Timer(true);
		mTimerTask = new PlayListTypeTask();
		mTimer.schedule(mTimerTask, 0, 2000);
	}

	/**
	 * Replaced by startTimer on each resume and cancelled and nulled in onPause, so ticks run only
	 * while the fragment is resumed.
	 */
	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask;
	private Handler handler = new Handler();

	@Override
	public void onPause() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		super.onPause();
	}

	/**
	 * Runs on the timer thread, so it posts its view work to the Handler made with the fragment;
	 * any exception there, such as views not yet inflated, is dropped.
	 */
	private class PlayListTypeTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						controllTitleTV.setText(controllTitle + "("
								+ musicDatas.size() + ")");
						myMusicAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Called from every onResume; the matching removal happens only in onDestroy.
	 */
	private void registPlayStatCallBack() {
		mActivity.addPlayPositionCallBacks(playPositionCallBack);
	}

	@Override
	public void onDestroy() {
		mActivity.removePlayPositionCallBacks(playPositionCallBack);
		super.onDestroy();
	}

	/**
	 * Receives play progress from the activity and sizes the playing row's bar, which getView
	 * stores in playProcess.
	 */
	private BaseActivity.PlayPositionCallBack playPositionCallBack = new BaseActivity.PlayPositionCallBack() {

		@Override
		public void onPlayStateCallBack(int all, int process, int second) {
			if (playProcess != null) {
				ViewGroup.LayoutParams params = playProcess.getLayoutParams();
				// The bar gets the played fraction of the panel width: process 30 of all 120 on a
				// 400 px view gives 100 px. With all at 0 the float division gives infinity or
				// NaN, which the int cast turns into Integer.MAX_VALUE or 0.
				params.width = (int) (((float) process / all) * mainView
						.getWidth());
				playProcess.setLayoutParams(params);
			}
		}
	};

	/**
	 * Fetches one page of tracks on a background thread and appends it to musicDatas; page 1 also
	 * installs a new adapter.
	 */
	private void loadMusicList(final int page) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				try {
					Map<String, String> postParams = new HashMap<String, String>();
					StringBuffer url = new StringBuffer();
					if (listKey instanceof Integer) {
						// Keys -1 and -3 return null with no request, so onPostExecute only stops
						// the refresh indicators; -2 is the only paged case, 20 tracks per page.
						switch ((Integer) listKey) {
						case -2:// 收藏曲目
							url.append("https://api.radio.example/index.php?m=list&a=getUserTrackFavList");
							postParams.put("UserID", MyApp.get().getUserID());
							postParams.put("count", "20");
							postParams.put("page", "" + page);
							break;
						case -1:// 临时列表
							return null;
						case -4:// 音缘
							url.append("https://api.radio.example/index.php?m=list&a=random");
							postParams.put("UserID", MyApp.get().getUserID());
							break;
						case -5:// 姜饼推荐
							url.append("https://api.radio.example/index.php?m=list&a=getRecommendTracks");
							postParams.put("UserID", MyApp.get().getUserID());
							break;
						case -3:// 本地音乐
							return null;
						case -6:// 收听历史
							url.append("https://api.radio.example/index.php?m=list&a=getUserMusicVisitList");
							postParams.put("UserID", MyApp.get().getUserID());
							break;
						}
					} else {
						// A non-Integer key is cast to String and sent as the radio id; uid is
						// added only when logged in and type only when setRadioType gave a value.
						url.append("https://api.radio.example/index.php?m=list&a=getRadioTracksList");
						postParams.put("id", (String) listKey);
						if (MyApp.get().isLogin())
							postParams.put("uid", MyApp.get().getUserID());
						if(radioType!=null)
							postParams.put("type", radioType);
					}
					LOG.e("----postParams : " + postParams);
					data = HttpRequestUtil.getHttpResponseStr(1,
							url.toString(), null, postParams);
					LOG.e("load radio data : " + data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String resultStr) {
				// Runs first so the pull-to-refresh and load-more indicators stop even when the
				// result is null, empty or fails to parse.
				onLoad();
				if (resultStr != null && !"".equals(resultStr)) {
					try {
						JSONObject jsonObj = new JSONObject(resultStr);
						JSONArray jsonArr = jsonObj.optJSONArray("data");
						// Keys -2, -5, -6 and String keys read the array at data.result; the other
						// Integer keys, such as -4, use data as the array itself.
						if (listKey instanceof Integer) {
							switch ((Integer) listKey) {
							case -2:
								jsonArr = jsonObj.optJSONObject("data")
										.optJSONArray("result");
								break;
							case -5:
								jsonArr = jsonObj.optJSONObject("data")
										.optJSONArray("result");
								break;
							case -6:
								jsonArr = jsonObj.optJSONObject("data")
										.optJSONArray("result");
								break;
							}
						}else{
							jsonArr = jsonObj.optJSONObject("data").optJSONArray("result");
						}
						for (int i = 0; i < jsonArr.length(); i++) {
							musicDatas.add(MusicData.createMusicData(jsonArr
									.getString(i)));
						}
						// Later pages keep the current adapter and just notify it; page 1 builds a
						// fresh adapter over musicDatas.
						if (page > 1) {
							myMusicAdapter.notifyDataSetChanged();
						} else {
							myMusicAdapter = new MyMusicAdapter(musicDatas);
							musicListView.setAdapter(myMusicAdapter);
						}
						controllTitleTV.setText(controllTitle + "("
								+ musicDatas.size() + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The guide dialog shows once: the flag is cleared before it is posted, and posting delays
		// the show until after this resume finishes.
		if (MyApp.get().isFirstTrack()) {
			MyApp.get().setFirstTrack(false);
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					GuidDialog dialog = new GuidDialog(mActivity,
							R.style.Transparent);
					dialog.setFirst("isFirstTrack");
					dialog.show();
				}
			});
		}

		// Each resume leaves multi-select mode and closes any open row, and passing false with
		// isListControlled already false skips the hide animations.
		checkedList.clear();
		checkData = null;
		isListControlled = false;
		listControll(isListControlled);
		registPlayStatCallBack();
		startTimer();
		// Pulls are off by default; -2 enables refresh and load-more, and -5 enables refresh only,
		// with this fragment as listener.
		musicListView.setPullLoadEnable(false);
		musicListView.setPullRefreshEnable(false);
		if (listKey != null) {
			if (listKey instanceof Integer) {
				switch ((Integer) listKey) {
				case -2:
					controllTitle = "收藏曲目";
					musicListView.setPullLoadEnable(true);
					musicListView.setPullRefreshEnable(true);
					musicListView.setXListViewListener(this);
					break;
				case -1:
					controllTitle = "临时列表";
					break;
				case -4:
					controllTitle = "音缘";
					break;
				case -5:
					controllTitle = "姜饼推荐";
					musicListView.setPullLoadEnable(false);
					musicListView.setPullRefreshEnable(true);
					musicListView.setXListViewListener(this);
					break;
				case -3:
					controllTitle = "本地音乐";
					break;
				case -6:
					controllTitle = "收听历史";
					break;
				}
			}
			// The title first shows the previous list's size and is set again below once
			// musicDatas points at this key's list.
			controllTitleTV.setText(controllTitle + "(" + musicDatas.size()
					+ ")");
			musicDatas = MyApp.get().getRadioMusicDatas(listKey);
			if (musicDatas.size() > 0) {
				myMusicAdapter = new MyMusicAdapter(musicDatas);
				musicListView.setAdapter(myMusicAdapter);
				myMusicAdapter.notifyDataSetChanged();
				controllTitleTV.setText(controllTitle + "(" + musicDatas.size()
						+ ")");
			} else {
				controllTitleTV.setText(controllTitle + "(" + musicDatas.size()
						+ ")");
				// Posted so the fetch starts after onResume returns; it uses page 1, which
				// installs a new adapter when data arrives.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						loadMusicList();
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root params aren't applied against the
		// container.
		View view = inflater.inflate(R.layout.fragment_right_music_list, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mainView = view;
		controlConsole = view.findViewById(R.id.control_console);
		controllTitleTV = (TextView) view.findViewById(R.id.contrller_title);
		musicListView = (XListView) view.findViewById(R.id.music_list);
		musicListView.setPullLoadEnable(false);
		musicListView.setPullRefreshEnable(false);
		checkNumTV = (TextView) view.findViewById(R.id.check_num);
		// The fragment itself is the listener here, so these console buttons use the batch actions
		// in onClick, while the row buttons with the same ids get the adapter's click listener.
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		view.findViewById(R.id.back_btn1).setOnClickListener(this);
		view.findViewById(R.id.track_fav).setOnClickListener(this);
		view.findViewById(R.id.track_download).setOnClickListener(this);
		view.findViewById(R.id.track_add).setOnClickListener(this);
		view.findViewById(R.id.track_del).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			mActivity.resetRightFragment();
			break;
		case R.id.back_btn1:
			listControll(false);
			break;
		case R.id.track_del:
			// Removes checked tracks from musicDatas, then clears the selection; the console stays
			// open with a count of 0.
			for (MusicData musicData : checkedList) {
				if (musicDatas.contains(musicData))
					musicDatas.remove(musicData);
			}
			checkedList.clear();
			myMusicAdapter.notifyDataSetChanged();
			controllTitleTV.setText(controllTitle + "(" + musicDatas.size()
					+ ")");
			setCheckedNum();
			break;
		case R.id.track_fav:
			// Favouriting, download and adding to list -1 all need a login; without one a toast
			// shows and nothing changes.
			if(!MyApp.get().isLogin()){
				Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
				return;
			}
			favTrackList();
			break;
		case R.id.track_download:
			if(!MyApp.get().isLogin()){
				Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
				return;
			}
			for(MusicData musicData : checkedList){
				mActivity.downloadMusic(musicData);
			}
			Toast.makeText(mActivity, "有"+checkedList.size()+"首音乐添加至下载列表！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.track_add:
			if(!MyApp.get().isLogin()){
				Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
				return;
			}
			for(MusicData musicData : checkedList){
				// Adds each checked track to MyApp's list for key -1, the same key loadMusicList
				// treats as the temporary list.
				MyApp.get().checkAndGetMusicDataHeader(MyApp.get().getRadioMusicDatas(-1), musicData);
			}
			Toast.makeText(mActivity, "有"+checkedList.size()+"首音乐添加至临时列表!", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * true opens multi-select mode with the bottom console and the top bar; false clears the
	 * selection, hides both and restores the normal header and back button.
	 */
	private void listControll(boolean isShow) {
		if (isShow) {
			setCheckedNum();
			isListControlled = true;
			Animation rAnimationControll = AnimationUtils.loadAnimation(
					mActivity, R.anim.bottom_up);
			controlConsole.setVisibility(View.VISIBLE);
			controlConsole.setAnimation(rAnimationControll);
			mainView.findViewById(R.id.relativeLayout2).setVisibility(
					View.VISIBLE);
			rAnimationControll = AnimationUtils.loadAnimation(mActivity,
					R.anim.top_down);
			mainView.findViewById(R.id.relativeLayout2).setAnimation(
					rAnimationControll);
			mainView.findViewById(R.id.back_btn2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listControll(false);
						}
					});
			// While the console is open, any key event on the main view closes it and is reported
			// as handled.
			mainView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					listControll(false);
					return true;
				}
			});
		} else {
			checkedList.clear();
			controlConsole.setVisibility(View.GONE);
			mainView.findViewById(R.id.relativeLayout2).setVisibility(
					View.GONE);
			// Exit animations play only when the console was actually open, so the reset call in
			// onResume stays quiet.
			if (isListControlled) {
				Animation rAnimationControll = AnimationUtils.loadAnimation(
						mActivity, R.anim.bottom_down);
				controlConsole.setAnimation(rAnimationControll);
				rAnimationControll = AnimationUtils.loadAnimation(mActivity,
						R.anim.top_up);
				mainView.findViewById(R.id.relativeLayout2).setAnimation(
						rAnimationControll);
			}

			isListControlled = false;
			mainView.findViewById(R.id.relativeLayout1).setBackgroundResource(
					R.color.right_top_bg);
			controllTitleTV.setText(controllTitle + "(" + musicDatas.size()
					+ ")");
			controllTitleTV.setTextColor(getResources()
					.getColor(R.color.black));
			mainView.findViewById(R.id.back_btn).setBackgroundResource(
					R.color.null_color);
			((ImageView) mainView.findViewById(R.id.back_btn))
					.setImageResource(R.drawable.listlist);
			mainView.findViewById(R.id.back_btn).setOnClickListener(this);
			mainView.setOnKeyListener(null);
		}
	}

	private void setCheckedNum() {
		checkNumTV.setText(checkedList.size() + "项");
	}

	/**
	 * Sends one favourite request per checked track that isn't already a favourite; success is
	 * silent and each failure shows its own toast.
	 */
	private void favTrackList() {
		for (final MusicData musicData : checkedList) {
			if (!musicData.isFav()) {
				favTrack(musicData, new FavListener() {

					@Override
					public void success() {
					}

					@Override
					public void fail() {
						Toast.makeText(
								mActivity,
								"收藏曲目："
										+ Utils.getFormatName(
												musicData.getNameCh(),
												musicData.getNameEn(), "-")
										+ " 失败！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Toggles a track's favourite state on the server: add if it isn't a favourite, del if it is.
	 */
	private void favTrack(final MusicData musicData,
			final FavListener favListener) {
		if(!MyApp.get().isLogin()){
			Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				if (!musicData.isFav()) {
					map.put("type", "add");
				} else {
					map.put("type", "del");
				}
				map.put("uid", MyApp.get().getUserID());
				map.put("musicid", musicData.get_ID());
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio.example/index.php?m=user&a=favTrack", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only a response whose code is "200" counts as success; a null result, a parse
				// error or any other code calls fail.
				if (result == null) {
					favListener.fail();
				} else {
					try {
						if ("200"
								.equals(new JSONObject(result).optString(
										"code", ""))) {
							// isFav still holds the pre-request state here, so the MyApp favourite
							// set is updated to match before the flag is flipped.
							if (musicData.isFav()) {
								MyApp.get().removeFavTrack(musicData);
							} else {
								MyApp.get().addFavTrack(musicData);
							}
							musicData.setFav(!musicData.isFav());
							favListener.success();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					favListener.fail();
				}
			};
		}.execute();
	}

	private interface FavListener {
		void success();

		void fail();
	}

	/**
	 * Stops both list indicators and stamps the refresh time; every load result and every no-op
	 * refresh or load-more passes through here.
	 */
	private void onLoad() {
		musicListView.stopRefresh();
		musicListView.stopLoadMore();
		musicListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		musicListView.setRefreshTime("刚刚");
		// Only -5 and -2 reload: MyApp's list for the key is cleared, the adapter notified and
		// page 1 fetched again; the rest only stop the indicator.
		if (listKey != null && listKey instanceof Integer) {
			switch ((Integer) listKey) {
			case -5:// 姜饼推荐
			case -2:// 收藏曲目
				MyApp.get().getRadioMusicDatas(listKey).clear();
				myMusicAdapter.notifyDataSetChanged();
				loadMusicList();
				break;
			default:
				onLoad();
				break;
			}
		} else {
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
		onLoad();
		// Only key -2 pages; its indicators are stopped at once and the page fetch runs in the
		// background.
		if (listKey != null && listKey instanceof Integer
				&& (Integer) listKey == -2) {
			// next page, 20 tracks per page
			int page = (int) Math.ceil(MyApp.get().getRadioMusicDatas(listKey)
					.size() * 1.0f / 20) + 1;
			loadMusicList(page);
		}
	}

	/**
	 * Binds rows over the list given at construction; selection and swipe state come from the
	 * fragment's checkedList, checkData and isListControlled.
	 */
	private class MyMusicAdapter extends BaseAdapter {
		private List<MusicData> dataList;

		public MyMusicAdapter(List<MusicData> dataList) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final View view;
			final ViewHolder viewHolder;
			// Child views are found and the row buttons wired once per inflated view and kept in a
			// ViewHolder on the tag, so recycled views skip the lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.item_right_music, null);
				view = convertView;
				ImageView headIV = (ImageView) convertView
						.findViewById(R.id.music_pro_head);
				TextView nameTV = (TextView) convertView
						.findViewById(R.id.music_name);
				TextView artistTV = (TextView) convertView
						.findViewById(R.id.music_artist);
				TextView timeLengthTV = (TextView) convertView
						.findViewById(R.id.music_length);
				View mainView = convertView
						.findViewById(R.id.main_content_view);
				View checkedView = convertView
						.findViewById(R.id.is_checked);
				View trackAdd = convertView
						.findViewById(R.id.track_add);
				trackAdd.setOnClickListener(click);
				ImageView trackFav = (ImageView) convertView
						.findViewById(R.id.track_fav);
				trackFav.setOnClickListener(click);
				View trackDownload = convertView
						.findViewById(R.id.track_download);
				trackDownload.setOnClickListener(click);
				View trackDel = convertView
						.findViewById(R.id.track_del);
				trackDel.setOnClickListener(click);
				View trackUptop = convertView
						.findViewById(R.id.track_uptop);
				trackUptop.setOnClickListener(click);
				View playProcess = convertView
						.findViewById(R.id.playProcess);
				viewHolder = new ViewHolder(headIV, nameTV, artistTV,
						timeLengthTV, mainView, checkedView, playProcess);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			// Odd positions get the striped background, so rows alternate.
			if (position % 2 == 1) {
				viewHolder.getMainView().setBackgroundResource(R.drawable.list_bg);
			} else
				viewHolder.getMainView().setBackgroundResource(
						R.color.null_color);
			final boolean isOnClick;
			viewHolder.getMainView().findViewById(R.id.music_liston).setVisibility(View.GONE);
			// The row of the track playing from this same list shows the listening marker, hands
			// its bar to playProcess for the progress callback and gets isOnClick false, so it
			// can't be checked.
			if (MyApp.get().getPlayMusicKey().equals(listKey)
					&& MyApp.get().getCurrectMusicData().get_ID()
							.equals(dataList.get(position).get_ID())) {
				viewHolder.getMainView().findViewById(R.id.music_liston).setVisibility(View.VISIBLE);
				playProcess = viewHolder.getPlayProcess();
				isOnClick = false;
			} else {
				isOnClick = true;
			}
			if (dataList.get(position).isFav())
				((ImageView) view.findViewById(R.id.track_fav))
						.setImageResource(R.drawable.op_fav_check);
			else
				((ImageView) view.findViewById(R.id.track_fav))
						.setImageResource(R.drawable.op_fav);

			((ImageView) viewHolder.getMainView().findViewById(R.id.i_fave_back)).setImageResource(R.drawable.l_face_back);
			// A checked row in multi-select mode shows its tick and tint and hides its action bar;
			// otherwise the bar shows only for checkData.
			if (isListControlled
					&& checkedList.contains(dataList.get(position))) {
				viewHolder.getMainView().findViewById(R.id.track_controll)
						.setVisibility(View.GONE);
				viewHolder.getCheckedView().setVisibility(View.VISIBLE);
				viewHolder
						.getMainView()
						.findViewById(R.id.check_bg)
						.setBackgroundColor(0x8800d9d9);
			} else {
				viewHolder.getCheckedView().setVisibility(View.GONE);
				viewHolder
						.getMainView()
						.findViewById(R.id.check_bg)
						.setBackgroundColor(
								getResources().getColor(R.color.null_color));
				if (dataList.get(position) == checkData) {
					viewHolder.getMainView().findViewById(R.id.track_controll)
							.setVisibility(View.VISIBLE);
					((ImageView) viewHolder.getMainView().findViewById(R.id.i_fave_back)).setImageResource(R.drawable.l_face_back_check);
				} else {
					viewHolder.getMainView().findViewById(R.id.track_controll)
							.setVisibility(View.GONE);
				}

			}
			// A long press outside multi-select closes any open row, opens the console and checks
			// this row unless it is the playing one; inside multi-select it returns false and is
			// not consumed.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!isListControlled) {
						checkData = null;
						listControll(true);
						viewHolder
								.getMainView()
								.findViewById(R.id.check_bg)
								.setBackgroundColor(0x8800d9d9);
						if (isOnClick) {
							viewHolder.getCheckedView().setVisibility(View.VISIBLE);
							checkedList.add(dataList.get(position));
						}
						setCheckedNum();
						return true;
					}
					return false;
				}
			});
			// In multi-select mode a tap toggles this row in checkedList, except for the playing
			// row; outside it, the tap plays the track with this list's key.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isListControlled) {
						if (isOnClick) {
							if (checkedList.contains(dataList.get(position))) {
								viewHolder.getCheckedView().setVisibility(View.GONE);
								viewHolder
										.getMainView()
										.findViewById(R.id.check_bg)
										.setBackgroundColor(
												getResources().getColor(
														R.color.null_color));
								checkedList.remove(dataList.get(position));
							} else {
								viewHolder.getCheckedView().setVisibility(View.VISIBLE);
								viewHolder
										.getMainView()
										.findViewById(R.id.check_bg)
										.setBackgroundColor(0x8800d9d9);
								checkedList.add(dataList.get(position));
							}
							setCheckedNum();
						}
					} else {
						mActivity.playTrack(dataList
								.get(position), listKey);
					}
				}
			});
			// A right swipe closes this row's action bar if it is the open one; a left swipe
			// leaves multi-select mode and makes this row the open one. Both refresh every row so
			// only one bar stays visible.
			view.setOnTouchListener(new OnSlideListener() {
				@Override
				public boolean slideRight() {
					if (checkData == dataList.get(position)) {
						checkData = null;
						Animation rAnimationControll = AnimationUtils
								.loadAnimation(mActivity, R.anim.track_fade_out);
						viewHolder.getMainView()
								.findViewById(R.id.track_controll)
								.setVisibility(View.GONE);
						viewHolder.getMainView()
								.findViewById(R.id.track_controll)
								.setAnimation(rAnimationControll);
						notifyDataSetChanged();
					}
					return true;
				}

				@Override
				public boolean slideLeft() {
					if (checkData != dataList.get(position)) {
						listControll(false);
						checkData = dataList.get(position);
						Animation rAnimationControll = AnimationUtils
								.loadAnimation(mActivity, R.anim.track_fade_in);
						viewHolder.getMainView()
								.findViewById(R.id.track_controll)
								.setVisibility(View.VISIBLE);
						viewHolder.getMainView()
								.findViewById(R.id.track_controll)
								.setAnimation(rAnimationControll);
						notifyDataSetChanged();
					}
					return true;
				}
			});

			viewHolder.getNameTV()
					.setText(
							Utils.getFormatName(dataList.get(position)
									.getNameCh(), dataList.get(position)
									.getNameEn(), "/"));
			viewHolder.getTimeLengthTV().setText(
					Utils.getFormatSecond(dataList.get(position)
							.getTimeLength()));
			viewHolder.getArtistTV().setText(
					Utils.getFormatName(dataList.get(position)
							.getArtistChnName(), dataList.get(position)
							.getArtistEngName(), "/"));

			// Set on every bind, replacing the shared listener given at inflate; it moves
			// checkData to the front of musicDatas and scrolls to the top.
			viewHolder.getMainView().findViewById(R.id.track_uptop)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							musicDatas.remove(checkData);
							musicDatas.add(0, checkData);
							myMusicAdapter.notifyDataSetChanged();
							musicListView.setSelection(0);
							controllTitleTV.setText(controllTitle + "("
									+ musicDatas.size() + ")");
							Toast.makeText(mActivity, "置顶动画效果暂时没有时间开发，有空做！", Toast.LENGTH_SHORT).show();
						}
					});
			// A row with no cover URL fetches the track info on each bind until one is set; the
			// fetch fills cover, artist names and length, then rebinds so the image loader branch
			// runs.
			if (dataList.get(position).getPicPreView() == null
					|| "".equals(dataList.get(position).getPicPreView())) {
				final MusicData musicData = dataList.get(position);
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String data = null;
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", musicData.get_ID());
						if (MyApp.get().isLogin())
							map.put("uid", MyApp.get().getUserID());
						try {
							data = HttpRequestUtil.getHttpResponseStr(1,
									"https://api.radio.example/index.php?m=list&a=getMusicInfo", null, map);
							LOG.e("data : " + data);
						} catch (Exception e) {

						}
						return data;
					}

					@Override
					protected void onPostExecute(String result) {
						try {
							JSONObject jsonObj = new JSONObject(result)
									.optJSONObject("data");
							musicData.setPicPreView(
									jsonObj.optString("AlbumLogoURLs"));
							JSONArray artistArr = jsonObj
									.optJSONArray("Artist");
							// Artist names and length are set only when the Artist array has at
							// least one entry; a null result or a missing field ends in the empty
							// catch, leaving the track as it was.
							if (artistArr.length() > 0) {
								musicData.setArtistChnName(
										artistArr.optJSONObject(0).optString(
												"ArtistChnName"));
								musicData.setArtistEngName(
										artistArr.optJSONObject(0).optString(
												"ArtistEngName"));
								musicData.setTimeLength(
										Integer.valueOf(jsonObj.optString(
												"TimeLength", "0")));
							}
							notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				}.execute();
			} else
				ImageLoader.getInstance().displayImage(
						dataList.get(position).getPicPreView(),
						viewHolder.getHeadIV());
			return convertView;
		}

		private class ViewHolder {
			ImageView headIV;
			TextView nameTV;
			TextView timeLengthTV;
			TextView artistTV;
			View mainView;
			View checkedView;
			View playProcess;

			public ViewHolder(ImageView headIV, TextView nameTV,
					TextView artistTV, TextView timeLengthTV, View mainView,
					View checkedView, View playProcess) {
				this.headIV = headIV;
				this.nameTV = nameTV;
				this.artistTV = artistTV;
				this.timeLengthTV = timeLengthTV;
				this.mainView = mainView;
				this.checkedView = checkedView;
				this.playProcess = playProcess;
			}

			public ImageView getHeadIV() {
				return headIV;
			}

			public TextView getNameTV() {
				return nameTV;
			}

			public TextView getArtistTV() {
				return artistTV;
			}

			public TextView getTimeLengthTV() {
				return timeLengthTV;
			}

			public View getMainView() {
				return mainView;
			}

			public View getCheckedView() {
				return checkedView;
			}

			public View getPlayProcess() {
				return playProcess;
			}

		}

		/**
		 * Shared by the action-bar buttons of every row; each case acts on checkData, the row
		 * opened by the last left swipe.
		 */
		private View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.track_add:  // 添加至临时列表
					if(!MyApp.get().isLogin()){
						Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
						return;
					}
					MyApp.get().checkAndGetMusicDataHeader(MyApp.get().getRadioMusicDatas(-1), checkData);
					Toast.makeText(mActivity, "成功添加至临时列表!", Toast.LENGTH_SHORT).show();
					break;
				case R.id.track_fav:
					if(!MyApp.get().isLogin()){
						Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
						return;
					}
					// The toast reads the flag after favTrack has flipped it, so true after
					// success means it was just added.
					favTrack(checkData, new FavListener() {
						@Override
						public void success() {
							if (checkData.isFav())
								Toast.makeText(mActivity, "收藏成功！",
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(mActivity, "取消收藏成功！",
										Toast.LENGTH_SHORT).show();
							myMusicAdapter.notifyDataSetChanged();
						}

						@Override
						public void fail() {
							if (checkData.isFav())
								Toast.makeText(mActivity, "取消收藏失败！",
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(mActivity, "收藏失败！",
										Toast.LENGTH_SHORT).show();
						}
					});
					break;
				case R.id.track_download:
					if(!MyApp.get().isLogin()){
						Toast.makeText(mActivity, R.string.login_then_execute, Toast.LENGTH_SHORT).show();
						return;
					}
					mActivity.downloadMusic(checkData);
					Toast.makeText(mActivity, "已添加至下载列表！", Toast.LENGTH_SHORT).show();
					break;
				case R.id.track_del:
					// Removes the open track from the fragment's musicDatas, which the adapter
					// shows only when it was built over that same list.
					if (musicDatas.contains(checkData))
						musicDatas.remove(checkData);
					myMusicAdapter.notifyDataSetChanged();
					controllTitleTV.setText(controllTitle + "("
							+ musicDatas.size() + ")");
					break;
				}
			}
		};
	}

	/**
	 * Tells horizontal swipes from other movement using the ACTION_DOWN point; only ACTION_MOVE
	 * can return true, so down and up still reach the click and long-press handlers.
	 */
	public abstract class OnSlideListener implements View.OnTouchListener {
		private float mPosX;
		private float mPosY;
		private float mCurrentPosX;
		private float mCurrentPosY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean returnMark = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPosX = event.getX();
				mPosY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				mCurrentPosX = event.getX();
				mCurrentPosY = event.getY();
				// A swipe needs more than 30 px across and under 20 px up or down: from a down at
				// (100,50), a move to (140,60) is a right swipe, while a move to (140,75) is
				// neither.
				if (mCurrentPosX - mPosX > 30
						&& (Math.abs(mCurrentPosY - mPosY) < 20)) {
					returnMark = slideRight();
				} else if (mPosX - mCurrentPosX > 30
						&& (Math.abs(mCurrentPosY - mPosY) < 20)) {
					returnMark = slideLeft();
				} else if (mCurrentPosY - mPosY > 30
						&& (Math.abs(mCurrentPosX - mPosX) < 20)) {
				} else if (mCurrentPosY - mPosY < 30
						&& (Math.abs(mCurrentPosX - mPosX) < 20)) {

				}
				return returnMark;
			}
			return false;
		}

		public abstract boolean slideRight();

		public abstract boolean slideLeft();

	}

	/**
	 * These setters write static state shared by every instance; call them before the fragment
	 * resumes so onResume and the next load see the new list.
	 */
	public static void setListKey(Object listKey) {
		RadioRightMusicListFragment.listKey = listKey;
	}

	public static void setControllTitle(String controllTitle) {
		RadioRightMusicListFragment.controllTitle = controllTitle;
	}
	public static void setRadioType(String radioType) {
		RadioRightMusicListFragment.radioType = radioType;
	}

}
