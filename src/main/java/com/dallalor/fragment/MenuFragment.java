/*
 * Builds the side menu: a login block that switches between a guest view and a user view with
 * nickname and avatar, a VIP status line, and items that either swap in another menu fragment or
 * open a screen. One instance is kept per host activity. Each onResume re-reads login state from
 * MyApp and fills in whatever is missing. A missing avatar URL or missing VIP data is fetched in
 * an AsyncTask, stored back into MyApp, and then drawn on the main thread.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BangActivity;
import com.dallalor.activities.BaseActivity;
import com.dallalor.activities.FavActivity;
import com.dallalor.activities.MusicLibIndexActivity;
import com.dallalor.activities.OffLineActivity;
import com.dallalor.data.VIPData;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MenuFragment extends BaseFragment {

	private BaseActivity mActivity;

	/**
	 * Cache of fragments keyed by host Context, shared across all hosts; keys must be Activity
	 * instances because getInstance casts each key when pruning.
	 */
	private static Map<Context, BaseFragment> instance;

	private View youkeView;
	private View userView;
	private ImageView userHeaderIV;
	private TextView userNickNameTV;
	private TextView aboutVersionTV;
	private TextView currectVersionTV;

	private View parentView;

	/**
	 * Returns the fragment cached for this context, creating one on first request. Destroyed
	 * activities are removed first, so a recreated activity gets a fresh fragment and the map
	 * drops references to dead ones. Activity.isDestroyed needs API level 17 or higher.
	 */
	public static MenuFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new MenuFragment());
		}
		return (MenuFragment) instance.get(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a BaseActivity, because onClick relies on its replaceMenuFragment and
		// showContent methods.
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, null);
		initView(view);
		return view;
	}

	private void initView(final View view) {
		parentView = view;
		youkeView = view.findViewById(R.id.menu_youke);
		userView = view.findViewById(R.id.menu_regist_user);
		userHeaderIV = (ImageView) view.findViewById(R.id.user_header);
		userNickNameTV = (TextView) view.findViewById(R.id.user_name);
		aboutVersionTV = (TextView) view.findViewById(R.id.about_update);
		currectVersionTV = (TextView) view.findViewById(R.id.currect_version);
		// The version label is built once when the view is created, from the app's version name.
		currectVersionTV.setText("当前版本  V" + MyApp.get().getAppInfo().getVersionName());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Shows the user block when logged in and the guest block otherwise. An avatar URL already
	 * held by MyApp is displayed directly. A null or empty URL triggers getHeadPic, which loads
	 * the avatar later.
	 */
	public void updataHeadPic() {
		if (MyApp.get().isLogin()) {
			youkeView.setVisibility(View.GONE);
			userView.setVisibility(View.VISIBLE);
			userNickNameTV.setText(MyApp.get().getUserNickName());
			if (MyApp.get().getUserHeadPicUrl() != null && !"".equals(MyApp.get().getUserHeadPicUrl())) {
				ImageLoader.getInstance().displayImage(MyApp.get().getUserHeadPicUrl(), userHeaderIV);
			} else {
				getHeadPic();
			}
		} else {
			youkeView.setVisibility(View.VISIBLE);
			userView.setVisibility(View.GONE);
			// Logged out, the avatar is reset to the launcher icon so a previous user's picture is
			// not left showing.
			userHeaderIV.setImageResource(R.drawable.ic_launcher);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a login or logout done in another menu fragment is reflected
		// when this one returns.
		updataHeadPic();
		if (MyApp.get().isLogin()) {
			parentView.findViewById(R.id.favorite_music).setVisibility(View.VISIBLE);
			// Cached VIP data is reused. Only a null value leads to a network fetch, which is
			// posted to the current thread's looper so it starts after onResume returns.
			if (MyApp.get().getVipData() != null) {
				setVipInfo(MyApp.get().getVipData());
			} else {
				((new Handler())).post(new Runnable() {
					public void run() {
						getMyVip();
					}
				});
			}
		} else {
			parentView.findViewById(R.id.favorite_music).setVisibility(View.GONE);
		}
	}

	/**
	 * Only the four listed level names show the level plus its expiry; any other name, including
	 * the empty one stored after a failed fetch, shows the non-VIP message and the icon MyApp
	 * returns for "".
	 */
	private void setVipInfo(VIPData vipData) {
		TextView vipInfo = (TextView) parentView.findViewById(R.id.myvip_info);
		ImageView vipIconImageView = (ImageView) parentView.findViewById(R.id.vip_icon);
		if ("VIP".equals(vipData.getName()) || "SVIP".equals(vipData.getName())
				|| "BVIP".equals(vipData.getName()) || "MVIP".equals(vipData.getName())) {
			vipInfo.setText(vipData.getName() + ",还有" + vipData.getExpire() + "到期");
			vipIconImageView.setImageResource(MyApp.get().getVipIconID(vipData.getName()));
		} else {
			vipInfo.setText("您不是vip,不能享受高音质服务");
			vipIconImageView.setImageResource(MyApp.get().getVipIconID(""));
		}
	}

	/**
	 * Posts uid and session_id to the VIP endpoint. A request exception leaves data null, and
	 * JSONObject(null) then throws in onPostExecute, so every failure ends in the catch branch.
	 */
	private void getMyVip() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String urlStr = "https://api.musicsite.example/index.php?m=user&a=getMyVipList";
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("uid", MyApp.get().getUserID());
				postParams.put("session_id", MyApp.get().getSessionID());
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, urlStr, null, postParams);
					LOG.e("vip data : " + data);
				} catch (Exception e) {
				}
				return data;
			}

			protected void onPostExecute(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					jsonObj = jsonObj.optJSONObject("data");
					VIPData vipData = VIPData.createFromJsonObj(jsonObj);
					MyApp.get().setVipData(vipData);
					setVipInfo(MyApp.get().getVipData());
				} catch (Exception e) {
					e.printStackTrace();
					// An empty VIPData is stored instead of leaving null; onResume checks
					// getVipData for null before fetching, so this is what it sees next time.
					VIPData vipData = new VIPData("", "", "");
					MyApp.get().setVipData(vipData);
					setVipInfo(MyApp.get().getVipData());
				}
			};
		}.execute();
	}

	/**
	 * Fetches the avatar URL for the current user id. Any failure, including a response without a
	 * data object, returns null. A data object without headpic returns "".
	 */
	private void getHeadPic() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String urlStr = "https://api.musicsite.example/index.php?m=user&a=get_headpic";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userid", MyApp.get().getUserID()));
				String userHeadPicUrl = null;
				try {
					String result = HttpRequestUtil.sendPost(urlStr, nameValuePairs);
					LOG.e("headpic result : " + result);
					JSONObject jsonObj = new JSONObject(result);
					userHeadPicUrl = jsonObj.optJSONObject("data").optString("headpic", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return userHeadPicUrl;
			};

			// A non-null result is saved even when blank. Both blank and null fall through to the
			// default icon, which is a different drawable from the logged-out one.
			protected void onPostExecute(String result) {
				if (result != null) {
					MyApp.get().setUserHeadPicUrl(result);
					if (!"".equals(result.trim())) {
						ImageLoader.getInstance().displayImage(MyApp.get().getUserHeadPicUrl(), userHeaderIV);
						return;
					}
				}
				userHeaderIV.setImageResource(R.drawable.icon);
			};
		}.execute();
	}

	/**
	 * Account items replace the menu content with another fragment from the host. Navigation items
	 * first call showContent, then start the target activity only if the host is not already that
	 * activity, so the same screen is not stacked twice.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_info:
				if (MyApp.get().isLogin()) {
					// Whether the user-info item opens the profile or the login fragment depends
					// on the current login state.
					mActivity.replaceMenuFragment(UserInfoSettingFragment.getInstance(mActivity));
				} else {
					mActivity.replaceMenuFragment(LoginFragment.getInstance(mActivity));
				}
				break;
			case R.id.menu_login_btn:
				mActivity.replaceMenuFragment(LoginFragment.getInstance(mActivity));
				break;
			case R.id.menu_other_link:
				mActivity.replaceMenuFragment(ConnectThirdPartyFragment.getInstance(mActivity));
				break;
			case R.id.menu_regist:
				mActivity.replaceMenuFragment(RegistFragment.getInstance(mActivity));
				break;
			case R.id.menu_find_pass:
				openFindPass();
				break;
			case R.id.menu_vip_buy:
				mActivity.replaceMenuFragment(PerchaseFragment.getInstance(mActivity));
				break;
			case R.id.favorite_music:
				mActivity.showContent();
				if (!(getActivity() instanceof FavActivity)) {
					startActivity(new Intent(mActivity, FavActivity.class));
				}
				break;
			case R.id.liston_offline_music:
				mActivity.showContent();
				if (!(getActivity() instanceof OffLineActivity)) {
					startActivity(new Intent(mActivity, OffLineActivity.class));
				}
				break;
			case R.id.dallalor_bang:
				mActivity.showContent();
				if (!(getActivity() instanceof BangActivity)) {
					startActivity(new Intent(mActivity, BangActivity.class));
				}
				break;
			case R.id.my_music_lib:
				mActivity.showContent();
				// Inside the music library screen, the item only moves focus back to the home tab,
				// and only if it is not there already.
				if (getActivity() instanceof MusicLibIndexActivity) {
					if (((MusicLibIndexActivity) getActivity()).getCurrectFocusID() != R.id.main_home)
						((MusicLibIndexActivity) getActivity()).setCurrectFocusID(R.id.main_home);
				} else {
					startActivity(new Intent(getActivity(), MusicLibIndexActivity.class));
				}
				break;
			case R.id.common_setting:
				mActivity.replaceMenuFragment(SettingFragment.getInstance(mActivity));
				break;
			case R.id.check_update:
				MyApp.get().checkUpdata(mActivity, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a notice dialog with a single confirm button; both callbacks just dismiss it, and
	 * touches outside are ignored so the button must be used.
	 */
	private void openFindPass() {
		final DefaultDialog defaultDialog = new DefaultDialog(mActivity, R.style.MyDialog);
		defaultDialog.setSubmit("确认").setShowCancel(false).setContent("请打开悦声网使用本功能\nhttp://www.musicsite.example")
				.setDialogListener(new DialogListener() {

					@Override
					public void submit() {
						defaultDialog.dismiss();
					}

					@Override
					public void cancel() {
						defaultDialog.dismiss();
					}
				});
		defaultDialog.setCanceledOnTouchOutside(false);
		defaultDialog.show();
	}
}
