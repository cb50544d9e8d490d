/*
 * Drives a side panel that lists a fixed set of built-in music lists plus the user's saved radios,
 * and lets the user open one or delete some in an edit mode. On creation it fills empty shared
 * lists in MyApp through background HTTP requests. Each resume recounts the built-in rows and
 * starts a 2-second timer that refreshes counts and the "now playing" markers until pause. Row
 * clicks pass a list key to RadioRightMusicListFragment before swapping it in. The fields
 * checkedItems, isEdit and radioNum are shared by the click handlers, the adapter and the async
 * callbacks, all run on the handler's thread.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.data.MusicData;
import com.dallalor.data.RadioInfo;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MainRightFragment extends BaseFragment {
	private BaseActivity mActivity;
	private TextView musicListNum;
	private ListView radioListView;

	private View localDownloadMusicList;
	private View tempMusicList;
	private View randomMusicList;
	private View favMusicList;
	private TextView favMusicNumTV;
	private View historyMusicList;
	private TextView historyNumTV;
	private View parentView;
	private View dallalorRecoList;

	private TextView tempListNumTV;
	private TextView recoNumTV;
	private TextView checkedNum;
	private TextView downloadNumTV;

	private MyAdapter myAdapter;

	/**
	 * Holds RadioInfo objects for checked user radios and the marker strings "local_radio" and
	 * "fav_radio" for the two deletable built-in rows, so delRadios must tell them apart by type.
	 */
	private List<Object> checkedItems = new ArrayList<Object>();
	private boolean isEdit;
	/**
	 * One fragment per Context, so each activity reuses its own panel instead of creating a new
	 * one on every call.
	 */
	private static Map<Context, BaseFragment> instance;

	public static MainRightFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		// Keys are cast to Activity here, so callers must pass an Activity; destroyed ones are
		// dropped so their fragments are not handed out again.
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new MainRightFragment());
		}
		return (MainRightFragment) instance.get(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		isEdit = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_right, null);
		initView(view);
		// Fetches only when the shared radio list is empty, so recreating the view does not
		// refetch what MyApp already holds.
		if (MyApp.get().getRadioInfos().size() < 1) {
			getUserRadio();
		}

		// List key -2 is the favourite tracks list, the same key the fav row passes when opened;
		// it is only fetched for a logged-in user.
		if (MyApp.get().isLogin()
				&& MyApp.get().getRadioMusicDatas(-2)
						.size() < 1) {
			getUserFavTracks();
		}
		return view;
	}

	/**
	 * Loads the user's favourite tracks and appends each to the shared -2 list, then shows its
	 * size on the fav row.
	 */
	private void getUserFavTracks() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("UserID", MyApp.get().getUserID());
				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio-host.example/index.php?m=list&a=getUserTrackFavList", null, map);
					LOG.e("fav track data : " + data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			protected void onPostExecute(String result) {
				try {
					// A null response or a missing "data" object throws inside this try, so a
					// failed request only prints a trace and leaves the count unchanged.
					JSONArray jsonArr = new JSONObject(result)
							.optJSONObject("data").optJSONArray("result");
					for (int i = 0; i < jsonArr.length(); i++) {
						MyApp.get()
								.getRadioMusicDatas(-2)
								.add(MusicData.createMusicData(jsonArr
										.getString(i)));
					}
					favMusicNumTV.setText(""
							+ MyApp.get()
									.getRadioMusicDatas(-2)
									.size());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	/**
	 * Count of built-in rows shown above the user radios, set by resetData and lowered by each
	 * built-in row deletion; the header adds it to the user radio count.
	 */
	private int radioNum;

	/**
	 * Replaces the shared radio list with the server's list for a logged-in user; does nothing
	 * when logged out.
	 */
	private void getUserRadio() {
		if (MyApp.get().isLogin()) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("UserID", MyApp.get().getUserID());
					String data = null;
					try {
						data = HttpRequestUtil.getHttpResponseStr(1,
								"https://api.radio-host.example/index.php?m=list&a=getUserRadio", null, map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return data;
				}

				protected void onPostExecute(String result) {
					try {
						JSONArray jsonArr = new JSONObject(result)
								.optJSONObject("data").optJSONArray("result");
						// Cleared before refilling so repeated loads do not duplicate entries; the
						// adapter holds this same list, so the notify below shows the new rows.
						MyApp.get().getRadioInfos().clear();
						for (int i = 0; i < jsonArr.length(); i++) {
							RadioInfo radioInfo = RadioInfo
									.createFromJson(jsonArr.optJSONObject(i));
							MyApp.get().getRadioInfos().add(radioInfo);
						}
						// Example: 5 user radios with radioNum 3 shows a total of 8 plus today's
						// date in yyyy-MM-dd form.
						musicListNum.setText("共"
								+ (MyApp.get().getRadioInfos().size() + radioNum)
								+ "个电台\n更新于 "
								+ new SimpleDateFormat("yyyy-MM-dd")
										.format(new Date()));
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}.execute();
		}
	}

	@Override
	public void onResume() {
		// resetData restarts the refresh timer, pairing with the cancel in onPause.
		resetData(false);
		super.onResume();
	}

	@Override
	public void onPause() {
		// A cancelled Timer cannot be rescheduled, so it is dropped here and startTimer builds a
		// new one.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		super.onPause();
	}

	/**
	 * Daemon timer, so it does not keep the process alive; replaced on every startTimer.
	 */
	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask;
	/**
	 * Created with the fragment, so posted work runs on the thread that built it rather than the
	 * Timer thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Cancels any previous timer first, so repeated resumes never leave two refresh loops running;
	 * the first refresh runs at once, then every 2000 ms.
	 */
	private void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
		mTimerTask = null;
		mTimer = new Timer(true);
		mTimerTask = new PlayListTypeTask();
		mTimer.schedule(mTimerTask, 0, 2000);
	}

	private class PlayListTypeTask extends TimerTask {
		@Override
		public void run() {
			// The timer thread must not touch views, so the refresh is handed to the handler.
			handler.post(new Runnable() {

				@Override
				public void run() {
					resetListonRadio();
				}
			});
		}

	}

	/**
	 * Refreshes the header total and each built-in row's count, then shows the playing marker only
	 * on the built-in row whose key equals the current play key.
	 */
	public void resetListonRadio() {
		musicListNum.setText("共"
				+ (MyApp.get().getRadioInfos().size() + radioNum)
				+ "个电台\n更新于 "
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()));


		downloadNumTV.setText(""
				+ MyApp.get().getRadioMusicDatas(-3).size());
		recoNumTV.setText(""
				+ MyApp.get().getRadioMusicDatas(-5).size());
		tempListNumTV.setText(""
				+ MyApp.get().getRadioMusicDatas(-1).size());
		historyNumTV.setText(""
				+ MyApp.get().getRadioMusicDatas(-6).size());
		favMusicNumTV.setText(""
				+ MyApp.get().getRadioMusicDatas(-2).size());

		// All markers are hidden first so that only the one matching the play key stays visible
		// after the switch.
		parentView.findViewById(R.id.random_music_liston)
				.setVisibility(View.GONE);
		parentView.findViewById(R.id.dallalor_reco_liston).setVisibility(
				View.GONE);
		parentView.findViewById(R.id.history_list_liston).setVisibility(
				View.GONE);
		parentView.findViewById(R.id.temp_music_list_liston).setVisibility(
				View.GONE);
		parentView.findViewById(R.id.fav_music_list_liston).setVisibility(
				View.GONE);
		parentView.findViewById(R.id.local_download_liston).setVisibility(
				View.GONE);

		// Built-in lists use Integer keys; any other key type leaves all built-in markers hidden,
		// and the user radio rows decide their own marker in the adapter.
		if (MyApp.get().getPlayMusicKey() instanceof Integer) {

			switch ((Integer) MyApp.get().getPlayMusicKey()) {
			case -3:
				parentView.findViewById(R.id.local_download_liston)
						.setVisibility(View.VISIBLE);
				break;
			case -2:
				parentView.findViewById(R.id.fav_music_list_liston)
						.setVisibility(View.VISIBLE);
				break;
			case -6:
				parentView.findViewById(R.id.history_list_liston)
						.setVisibility(View.VISIBLE);
				break;
			case -1:
				parentView.findViewById(R.id.temp_music_list_liston)
						.setVisibility(View.VISIBLE);
				break;
			case -4:
				parentView.findViewById(R.id.random_music_liston)
						.setVisibility(View.VISIBLE);
				break;
			case -5:
				parentView.findViewById(R.id.dallalor_reco_liston)
						.setVisibility(View.VISIBLE);
				break;
			}
		}

		// Rebinds the user radio rows, which also makes them pick up any change to isEdit or the
		// play key.
		myAdapter.notifyDataSetChanged();
	}

	private void initView(View view) {
		parentView = view;
		radioListView = (ListView) view.findViewById(R.id.radio_list);
		View headerView = LayoutInflater.from(mActivity).inflate(
				R.layout.header_right, null);
				View footerView = LayoutInflater.from(mActivity).inflate(
						R.layout.footer_right, null);
				
		// Headers and footers are added before setAdapter, which older ListView versions require.
		radioListView.addHeaderView(headerView);
		radioListView.addFooterView(footerView);
		
		checkedNum = (TextView) view.findViewById(R.id.edit_check_num);

		localDownloadMusicList = view.findViewById(R.id.local_download);
		downloadNumTV = (TextView) view.findViewById(R.id.local_download_num);

		tempMusicList = view.findViewById(R.id.temp_music_list); // 临时列表
		tempListNumTV = (TextView) view.findViewById(R.id.temp_list_num);

		randomMusicList = view.findViewById(R.id.random_music_list); // 随机电台
		favMusicList = view.findViewById(R.id.fav_music_list); // 收藏电台
		favMusicNumTV = (TextView) view.findViewById(R.id.fav_music_list_num);

		historyMusicList = view.findViewById(R.id.history_list); // 历史列表
		historyNumTV = (TextView) view.findViewById(R.id.history_num);

		historyMusicList.setOnClickListener(this);

		musicListNum = (TextView) view.findViewById(R.id.music_list_num);

		view.findViewById(R.id.fav_music_list).setOnClickListener(this);

		// The adapter wraps MyApp's list directly, so changes to that list show after
		// notifyDataSetChanged with no copying.
		myAdapter = new MyAdapter(MyApp.get().getRadioInfos());
		radioListView.setAdapter(myAdapter);

		dallalorRecoList = view.findViewById(R.id.dallalor_reco);
		recoNumTV = (TextView) view.findViewById(R.id.reco_num);
		dallalorRecoList.setOnClickListener(this);
		tempMusicList.setOnClickListener(this);
		randomMusicList.setOnClickListener(this);
		localDownloadMusicList.setOnClickListener(this);
		view.findViewById(R.id.edit_del).setOnClickListener(this);
		view.findViewById(R.id.add_btn).setOnClickListener(this);
		view.findViewById(R.id.back_btn1).setOnClickListener(this);
		view.findViewById(R.id.back_btn).setOnClickListener(this);

		view.findViewById(R.id.local_download_del).setOnClickListener(this);
		view.findViewById(R.id.fav_music_list_del).setOnClickListener(this);
		// Long press on the local row checks it and enters edit mode; while already editing it
		// returns false and leaves the event unconsumed.
		view.findViewById(R.id.local_download).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (!isEdit) {
							parentView.findViewById(R.id.local_download_line)
									.setVisibility(View.VISIBLE);
							// Added without a contains check, which is safe here only because this
							// branch runs while edit mode is off and setEdit(false) has cleared
							// the list.
							checkedItems.add("local_radio");
							setEdit(true);
							return true;
						} else {
							return false;
						}
					}
				});

		view.findViewById(R.id.fav_music_list).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (!isEdit) {
							parentView.findViewById(R.id.fav_music_list_line)
									.setVisibility(View.VISIBLE);
							checkedItems.add("fav_radio");
							setEdit(true);
							return true;
						} else {
							return false;
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		// The same handler serves every registered view; outside edit mode a row sets the list key
		// before the list fragment is shown, so that fragment reads the right key.
		switch (v.getId()) {
		case R.id.back_btn1:
		case R.id.back_btn:
			setEdit(false);
			break;
		case R.id.add_btn:
		case R.id.right_new_nomal:
			mActivity.replaceRightFragment(AddFMFragment.getInstance(mActivity));
			break;
		case R.id.right_setting:
			setEdit(true);

			break;
		case R.id.edit_del:
			delRadios();
			break;
		case R.id.temp_music_list: // 临时列表
			// The temp, reco, random and history rows cannot be checked, so edit mode only shows a
			// toast for them.
			if (isEdit) {
				Toast.makeText(mActivity, "系统电台无法进行修改！", Toast.LENGTH_SHORT)
						.show();
			} else {
				RadioRightMusicListFragment.setListKey(-1);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;
		case R.id.dallalor_reco:
			if (isEdit) {
				Toast.makeText(mActivity, "系统电台无法进行修改！", Toast.LENGTH_SHORT)
						.show();
			} else {
				RadioRightMusicListFragment
						.setListKey(-5);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;
		case R.id.random_music_list:
			if (isEdit) {
				Toast.makeText(mActivity, "系统电台无法进行修改！", Toast.LENGTH_SHORT)
						.show();
			} else {
				RadioRightMusicListFragment
						.setListKey(-4);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;
		case R.id.local_download:
			if (isEdit) {
				// Toggles the local row's checked state: checking swaps its count for the delete
				// button, unchecking reverses that, then the selection count is refreshed.
				if (!checkedItems.contains("local_radio")) {
					parentView.findViewById(R.id.local_download_line)
							.setVisibility(View.VISIBLE);
					parentView.findViewById(R.id.local_download_num)
							.setVisibility(View.GONE);
					parentView.findViewById(R.id.local_download_del)
							.setVisibility(View.VISIBLE);
					checkedItems.add("local_radio");
				} else {
					parentView.findViewById(R.id.local_download_line)
							.setVisibility(View.GONE);
					parentView.findViewById(R.id.local_download_num)
							.setVisibility(View.VISIBLE);
					parentView.findViewById(R.id.local_download_del)
							.setVisibility(View.GONE);
					checkedItems.remove("local_radio");
				}
				setCheckedNum();
			} else {
				RadioRightMusicListFragment.setListKey(-3);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;
		case R.id.local_download_del:
			delLocalDownloadRadio();
			break;
		case R.id.fav_music_list:
			if (isEdit) {
				// Same toggle as the local row, keyed by "fav_radio".
				if (!checkedItems.contains("fav_radio")) {
					parentView.findViewById(R.id.fav_music_list_line)
							.setVisibility(View.VISIBLE);
					parentView.findViewById(R.id.fav_music_list_num)
							.setVisibility(View.GONE);
					parentView.findViewById(R.id.fav_music_list_del)
							.setVisibility(View.VISIBLE);
					checkedItems.add("fav_radio");
				} else {
					parentView.findViewById(R.id.fav_music_list_line)
							.setVisibility(View.GONE);
					parentView.findViewById(R.id.fav_music_list_num)
							.setVisibility(View.VISIBLE);
					parentView.findViewById(R.id.fav_music_list_del)
							.setVisibility(View.GONE);
					checkedItems.remove("fav_radio");
				}
				setCheckedNum();
			} else {
				RadioRightMusicListFragment.setListKey(-2);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;
		case R.id.fav_music_list_del:
			delFavMusicRadio();
			break;
		case R.id.history_list:
			if (isEdit) {
				Toast.makeText(mActivity, "系统电台无法进行修改！", Toast.LENGTH_SHORT)
						.show();
			} else {
				RadioRightMusicListFragment.setListKey(-6);
				mActivity.replaceRightFragment(RadioRightMusicListFragment
						.getInstance(mActivity));
			}
			break;

		}
	}

	/**
	 * Hides the fav row for the local session and lowers radioNum, so the header total drops by
	 * one; no server request is made.
	 */
	private void delFavMusicRadio() {
		MyApp.get().setFavRadio(false);
		parentView.findViewById(R.id.fav_music_list).setVisibility(View.GONE);
		radioNum--;
		musicListNum.setText("共"
				+ (MyApp.get().getRadioInfos().size() + radioNum)
				+ "个电台\n更新于 "
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	/**
	 * Local counterpart of delFavMusicRadio, with the same effect on radioNum and the header.
	 */
	private void delLocalDownloadRadio() {
		MyApp.get().setLocalRadio(false);
		parentView.findViewById(R.id.local_download).setVisibility(View.GONE);
		radioNum--;
		musicListNum.setText("共"
				+ (MyApp.get().getRadioInfos().size() + radioNum)
				+ "个电台\n更新于 "
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

	}

	/**
	 * Entering edit mode shows the top and bottom bars with slide animations and swaps the count
	 * for a delete button on the fav and local rows. It does not notify the adapter; list rows
	 * show their delete buttons on their next rebind, such as the timer refresh.
	 */
	private void setEdit(boolean isEdit) {
		if (isEdit) {
			this.isEdit = true;
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.top_down);
			parentView.findViewById(R.id.right_edit_top).setVisibility(
					View.VISIBLE);
			parentView.findViewById(R.id.right_edit_top).setAnimation(
					animation);

			animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.bottom_up);
			parentView.findViewById(R.id.right_edit_bottom).setVisibility(
					View.VISIBLE);
			parentView.findViewById(R.id.right_edit_bottom).setAnimation(
					animation);

			parentView.findViewById(R.id.local_download_num).setVisibility(
					View.GONE);
			parentView.findViewById(R.id.local_download_del).setVisibility(
					View.VISIBLE);

			parentView.findViewById(R.id.fav_music_list_num).setVisibility(
					View.GONE);
			parentView.findViewById(R.id.fav_music_list_del).setVisibility(
					View.VISIBLE);

			setCheckedNum();

		} else {
			this.isEdit = false;

			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.top_up);
			parentView.findViewById(R.id.right_edit_top).setVisibility(
					View.GONE);
			parentView.findViewById(R.id.right_edit_top).setAnimation(
					animation);

			parentView.findViewById(R.id.right_edit_bottom).setVisibility(
					View.GONE);
			animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.bottom_down);
			parentView.findViewById(R.id.right_edit_bottom).setAnimation(
					animation);
			// Leaving edit mode drops every selection, then resetUI restores the row visuals to
			// match.
			checkedItems.clear();
			resetUI();
		}

	}

	private void setCheckedNum() {
		checkedNum.setText("选中" + checkedItems.size() + "项");
	}

	/**
	 * Puts both deletable built-in rows back to their unchecked look and rebinds the list so user
	 * radio rows hide their delete buttons.
	 */
	private void resetUI() {
		localDownloadMusicList.findViewById(R.id.local_download_line)
				.setVisibility(View.GONE);
		favMusicList.findViewById(R.id.fav_music_list_line).setVisibility(
				View.GONE);

		parentView.findViewById(R.id.local_download_num).setVisibility(
				View.VISIBLE);
		parentView.findViewById(R.id.local_download_del).setVisibility(
				View.GONE);

		parentView.findViewById(R.id.fav_music_list_num).setVisibility(
				View.VISIBLE);
		parentView.findViewById(R.id.fav_music_list_del).setVisibility(
				View.GONE);

		myAdapter.notifyDataSetChanged();
	}

	private void delRadios() {
		// Iterates over a copy because the marker strings are removed from checkedItems inside the
		// loop and delRadio removes radios when its request succeeds.
		for (Object radio : new ArrayList<Object>(checkedItems)) {
			if (radio instanceof String) {
				if ("local_radio".equals(radio)) {
					delLocalDownloadRadio();
					setCheckedNum();
				} else if ("fav_radio".equals(radio)) {
					delFavMusicRadio();
					setCheckedNum();
				}
				checkedItems.remove(radio);
				continue;
			}
			// Each user radio gets its own request; a failure leaves it in checkedItems and in the
			// list.
			delRadio((RadioInfo) radio);
		}

	}

	/**
	 * Asks the server to remove one user radio. Only a response whose "data" is exactly the string
	 * "true" removes it from the selection and the shared list; any other response, a failed
	 * request or a parse error falls through to the failure toast.
	 */
	private void delRadio(final RadioInfo radioInfo) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				map.put("uid", MyApp.get().getUserID());
				map.put("type", "del");
				map.put("radioType", radioInfo.getRadioType());// 电台的类型
				map.put("radioid", radioInfo.get_ID());// 电台或者选中的歌单id
				String data = null;

				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio-host.example/index.php?m=user&a=favRadio", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return data;
			}

			protected void onPostExecute(String result) {
				try {
					String excuteCode = new JSONObject(result)
							.optString("data");
					if ("true".equals(excuteCode)) {
						checkedItems.remove(radioInfo);
						MyApp.get().getRadioInfos().remove(radioInfo);
						myAdapter.notifyDataSetChanged();
						musicListNum.setText("共"
								+ (MyApp.get().getRadioInfos().size() + radioNum)
								+ "个电台\n更新于 "
								+ new SimpleDateFormat("yyyy-MM-dd")
										.format(new Date()));
						setCheckedNum();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(mActivity, "取消收藏失败!", Toast.LENGTH_SHORT).show();
			}

		}.execute();
	}

	/**
	 * Binds each RadioInfo to a row with its icon, type label, name and playing marker, and wires
	 * click, long-click and delete handlers that read the fragment's edit state.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<RadioInfo> radioInfos;

		private MyAdapter(List<RadioInfo> radioInfos) {
			super();
			this.radioInfos = radioInfos;
		}

		@Override
		public int getCount() {
			return radioInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return radioInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so every view state and listener below is reset on each bind
			// rather than only when the row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.view_right_item, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.radio_icon);
			TextView musicListType = (TextView) convertView
					.findViewById(R.id.music_list_type);

			TextView musicListName = (TextView) convertView
					.findViewById(R.id.music_list_name);

			TextView collectNum = (TextView) convertView
					.findViewById(R.id.collect_num);

			// The ID string is parsed as an integer to pick the icon, so a non-numeric ID throws
			// NumberFormatException here.
			icon.setImageResource(MyApp.get().getRadioIcon(
					Integer.valueOf(radioInfos.get(position).get_ID())));

			// A null type name throws inside the try and leaves the label blank; a type starting
			// with 其他 also shows no label.
			try {
				musicListType.setText(radioInfos.get(position).getTypeName()
						+ "：");
				if (radioInfos.get(position).getTypeName().startsWith("其他"))
					musicListType.setText("");
			} catch (Exception e) {
				musicListType.setText("");
			}
			musicListName.setText(radioInfos.get(position).getName());

			collectNum.setText(radioInfos.get(position).getNum() + "");

			collectNum.setVisibility(View.GONE);

			// Compares the ID string with the play key using equals, so an Integer key for a
			// built-in list never marks a user radio row.
			if (radioInfos.get(position).get_ID()
					.equals(MyApp.get().getPlayMusicKey())) {
				convertView.findViewById(R.id.radio_liston).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(R.id.radio_liston).setVisibility(
						View.GONE);
			}

			final View eidtLine = convertView.findViewById(R.id.edit_line);

			if (isEdit) {
				convertView.findViewById(R.id.radio_del).setVisibility(
						View.VISIBLE);
				collectNum.setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.radio_del).setVisibility(
						View.GONE);
				collectNum.setVisibility(View.VISIBLE);
			}

			collectNum.setVisibility(View.GONE);

			convertView.findViewById(R.id.radio_del).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delRadio(radioInfos.get(position));
						}
					});

			// The checked line is drawn from checkedItems rather than kept in the view, so a
			// recycled row shows the right state for its new position.
			if (isEdit && (checkedItems.contains(radioInfos.get(position)))) {
				eidtLine.setVisibility(View.VISIBLE);
			} else {
				eidtLine.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit mode a click toggles this radio in checkedItems; otherwise the name
					// is cut to 10 characters plus "..." for the title, e.g. 12 characters
					// "ABCDEFGHIJKL" becomes "ABCDEFGHIJ...", and the radio's ID and type are
					// passed on before the list fragment is shown.
					if (isEdit) {
						if (checkedItems.contains(radioInfos.get(position))) {
							checkedItems.remove(radioInfos.get(position));
							eidtLine.setVisibility(View.GONE);
						} else {
							checkedItems.add(radioInfos.get(position));
							eidtLine.setVisibility(View.VISIBLE);
						}
						setCheckedNum();
					} else {
						String title = radioInfos.get(position).getName();
						if (title.length() > 10)
							title = title.substring(0, 10) + "...";
						RadioRightMusicListFragment.setControllTitle(title);
						RadioRightMusicListFragment
								.setListKey(radioInfos.get(position).get_ID());
						RadioRightMusicListFragment
								.setRadioType(radioInfos.get(position)
										.getRadioType());
						mActivity
								.replaceRightFragment(RadioRightMusicListFragment
										.getInstance(mActivity));
					}
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Long press checks this radio and enters edit mode; isEdit is set before
					// setEdit, and a second long press while editing is left unconsumed.
					if (!isEdit) {
						isEdit = true;
						checkedItems.add(radioInfos.get(position));
						eidtLine.setVisibility(View.VISIBLE);
						setEdit(true);
						return true;
					} else {
						return false;
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Counts the built-in rows and shows or hides them by login state. Logged in gives 2 plus one
	 * each for the fav and local flags, so with both on radioNum is 4; logged out gives 1 and
	 * hides the temp, fav and local rows. Passing true also asks MyApp to refresh the user radios
	 * and rebind the list afterwards. It always ends by refreshing the rows and restarting the
	 * timer.
	 */
	public void resetData(boolean isReset) {
		radioNum = 0;
		if (MyApp.get().isLogin()) {
			radioNum = 2;
			tempMusicList.setVisibility(View.VISIBLE);
			if (MyApp.get().isFavRadio()) {
				radioNum++;
				favMusicList.setVisibility(View.VISIBLE);
			}
			if (MyApp.get().isLocalRadio()) {
				radioNum++;
				localDownloadMusicList.setVisibility(View.VISIBLE);
			}
		} else {
			radioNum = 1;
			tempMusicList.setVisibility(View.GONE);
			favMusicList.setVisibility(View.GONE);
			localDownloadMusicList.setVisibility(View.GONE);
		}
		if (isReset)
			MyApp.get().updateUserRadio(handler, new Runnable() {

				@Override
				public void run() {
					myAdapter.notifyDataSetChanged();
				}
			});
		// Runs once at once so counts are right before the first timer tick.
		resetListonRadio();
		startTimer();
	}
}
