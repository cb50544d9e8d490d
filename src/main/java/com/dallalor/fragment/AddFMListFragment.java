/*
 * Lists radios the user can subscribe to, in a mode chosen by static fields set before the
 * fragment is shown. Type 0 loads the radios under category id through getRadioType. Any other
 * type treats id and qrType as a scanned QR code and resolves one radio through list/content.
 * Tapping a row sends a favRadio add request for a logged-in user. On success it refreshes the
 * user's radios through MyApp and then resets the right panel. The static fields are shared by all
 * instances and are read in onResume, so they must be set before the fragment is shown.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.data.RadioInfo;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加电台：某分类下的电台（type 0），或二维码扫描出的电台（type 1）
 */
public class AddFMListFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * Same per-Activity cache as the other fragments. Destroyed Activities are purged first, and
	 * keys must be Activity contexts.
	 */
	public static AddFMListFragment getInstance(Context context) {
		if (AddFMListFragment.instance == null)
			AddFMListFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = AddFMListFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (AddFMListFragment.instance.get(context) == null)
			AddFMListFragment.instance.put(context, new AddFMListFragment());
		return (AddFMListFragment) AddFMListFragment.instance.get(context);
	}
	private static String id;
	private static String title;
	private static int type;	// 0 分类进入，1 二维码扫描进入
	/**
	 * Values at or below 0 are treated in onResume as an unreadable code.
	 */
	private static int qrType;	// 二维码的类型（R.id.music_*_btn），-1 为无法识别
	public static void setID(String ID){
		id = ID;
	}
	public static void setTitle(String TITLE){
		title = TITLE;
	}
	public static void setType(int TYPE){
		type = TYPE;
	}
	public static void setQrType(int QRTYPE){
		qrType = QRTYPE;
	}

	private BaseActivity mActivity;
	private ImageView fmIcon;
	private TextView fmName, qrInfo;
	private View footerFM;
	private List<RadioInfo> radios = new ArrayList<RadioInfo>();

	/**
	 * Built on the thread that creates the fragment. The refresh callback passed to
	 * updateUserRadio is posted through it.
	 */
	private Handler handler = new Handler();

	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Emptied first so that a radio from the previous mode or code does not remain while the
		// new data loads.
		radios.clear();
		myAdapter.notifyDataSetChanged();
		fmName.setText(title);
		if (type == 0) {
			footerFM.setVisibility(View.GONE);
			try {
				// A non-numeric category id falls back to the icon for 0.
				fmIcon.setImageResource(MyApp.get().getRadioIcon(Integer.valueOf(id)));
			} catch (Exception e) {
				fmIcon.setImageResource(MyApp.get().getRadioIcon(0));
			}
			loadCateRadioList();
		} else {
			footerFM.setVisibility(View.VISIBLE);
			fmIcon.setImageResource(MyApp.get().getRadioIcon(0));
			// Only a positive qrType together with a non-null id triggers a request. Otherwise the
			// footer shows the error at once and the list stays empty.
			if (qrType <= 0 || id == null) {
				qrInfo.setText("无法识别此二维码，请重新扫描");
			} else {
				qrInfo.setText("正在获取电台信息...");
				loadQRRadio();
			}
		}
	}
	/* ****************************************生命周期********************************************** */



	/* ****************************************加载数据********************************************** */
	// 分类下的电台：getRadioType 以最后一层的 id 查询，返回的是电台
	private void loadCateRadioList(){
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				map.put("count", "20");
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio-service.example/index.php?m=list&a=getRadioType", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// A null result from a failed request also throws here and ends in the catch
					// with the failure toast.
					JSONArray jsonArr = new JSONObject(result).getJSONObject("data").getJSONArray("result");
					radios.clear();
					for (int i = 0; i < jsonArr.length(); i++) {
						radios.add(RadioInfo.createFromJson(jsonArr.getJSONObject(i)));
					}
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "获取电台列表失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	// 二维码指向的条目的电台：与详情页相同，由 list/content 取得 RadioId
	private void loadQRRadio(){
		// Resolved on the UI thread before the task starts, so the request and the built RadioInfo
		// use the same type name.
		final String radioType = MyApp.get().getTypeEnName(qrType);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", radioType);
				map.put("id", id);
				// The user fields are sent only when a user id is present.
				if (MyApp.get().getUserID() != null) {
					map.put("uid", MyApp.get().getUserID());
					map.put("session_id", MyApp.get().getSessionID());
				}
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio-service.example/index.php?m=list&a=content", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject root = new JSONObject(result);
					// optJSONObject returns null when data is missing or is not an object. In that
					// case the fields are read from the root.
					JSONObject obj = root.optJSONObject("data");
					if (obj == null)	// 系列的 data 为数组，RadioId 在根上
						obj = root;
					String radioId = obj.optString("RadioId", "");
					// Both an empty id and the text "null" count as no radio, and the list is left
					// empty.
					if ("".equals(radioId) || "null".equals(radioId)) {
						qrInfo.setText("此二维码没有对应的电台");
						return;
					}
					// Takes the first non-empty of AlbumChnName, ChnName, ShowTitle and
					// SeriesName. For example, an empty AlbumChnName and a ChnName of "X" give
					// "X".
					String name = obj.optString("AlbumChnName", "");
					if ("".equals(name))
						name = obj.optString("ChnName", "");
					if ("".equals(name))
						name = obj.optString("ShowTitle", "");
					if ("".equals(name))
						name = obj.optString("SeriesName", "");
					radios.clear();
					// A small JSON object is built so that the usual RadioInfo.createFromJson path
					// makes the entry from id, name and radioType.
					radios.add(RadioInfo.createFromJson(new JSONObject().put("id", radioId)
							.put("name", name).put("radioType", radioType)));
					myAdapter.notifyDataSetChanged();
					qrInfo.setText("扫描到" + MyApp.get().getTypeChName(qrType) + "电台，点击添加");
				} catch (Exception e) {
					e.printStackTrace();
					qrInfo.setText("获取电台信息失败，请重新扫描");
				}
			}
		}.execute();
	}

	// 订阅电台
	private void addRadio(final RadioInfo radio){
		// Checked on the UI thread so that no request is sent without a session.
		if (!MyApp.get().isLogin()) {
			Toast.makeText(mActivity, "请登陆后进行此项操作", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("session_id", MyApp.get().getSessionID());
				map.put("uid", MyApp.get().getUserID());
				map.put("type", "add");
				map.put("radioType", radio.getRadioType());
				map.put("radioid", radio.get_ID());
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1,
							"https://api.radio-service.example/index.php?m=user&a=favRadio", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Only a code of "200" counts as success. Any other code, a parse error or a
					// null result falls through to the failure toast.
					if ("200".equals(new JSONObject(result).optString("code"))) {
						Toast.makeText(mActivity, "电台添加成功！", Toast.LENGTH_SHORT).show();
						// 刷新电台列表后回到右侧菜单
						MyApp.get().updateUserRadio(handler, new Runnable() {
							@Override
							public void run() {
								mActivity.resetRightFragment();
							}
						});
						// Returns so that the failure toast below is shown only on the other
						// paths.
						return;
					}
				} catch (Exception e) {
					LOG.e("favRadio : " + e.toString());
				}
				Toast.makeText(mActivity, "电台添加失败!", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
	/* ****************************************加载数据********************************************** */


	/* ****************************************生成fragment布局************************************************** */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_back:
			// Back always goes to the root category list, not to an intermediate level.
			mActivity.replaceRightFragment(AddFMFragment.getInstance(mActivity));
			break;
		case R.id.reqrsacn:	// 重新扫描
			mActivity.startQRScan();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_list, null);
		initView(view);
		return view;
	}

	private void initView(View view){
		view.findViewById(R.id.add_back).setOnClickListener(this);
		fmIcon = (ImageView) view.findViewById(R.id.add_fm_icon);
		fmName = (TextView) view.findViewById(R.id.add_fm_name);

		ListView listView = (ListView) view.findViewById(R.id.add_fm_list);
		// The footer holds the QR status text and the rescan button. onResume hides it in category
		// mode and shows it in QR mode.
		View footerView = LayoutInflater.from(mActivity).inflate(R.layout.footer_fm_list, null);
		footerFM = footerView.findViewById(R.id.footer_fm);
		qrInfo = (TextView) footerView.findViewById(R.id.qr_info);
		footerView.findViewById(R.id.reqrsacn).setOnClickListener(this);
		listView.addFooterView(footerView);
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);
	}
	/* ****************************************生成fragment布局************************************************** */


	/* ****************************************生成ListView*************************************************** */
	private MyAdapter myAdapter;
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return radios.size();
		}
		@Override
		public Object getItem(int position) {
			return radios.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_add, null);
			}
			// Captured as final so that the click listener adds the radio this row shows now.
			final RadioInfo radio = radios.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.fm_type_icon);
			TextView name = (TextView) convertView.findViewById(R.id.fm_type_name);
			name.setText(radio.getName());
			try {
				// A non-numeric radio id falls back to the icon for 0.
				icon.setImageResource(MyApp.get().getRadioIcon(Integer.valueOf(radio.get_ID())));
			} catch (Exception e) {
				icon.setImageResource(MyApp.get().getRadioIcon(0));
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addRadio(radio);
				}
			});
			return convertView;
		}
	}
	/* ****************************************生成ListView*************************************************** */
}
