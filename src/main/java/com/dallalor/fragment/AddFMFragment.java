/*
 * Shows the top level of radio categories in the right panel. On every resume it clears the list
 * and fetches the categories under id 0 in a background task. It parses data.result into
 * RadioCateData and refreshes the adapter. A list header offers QR scanning and turning the
 * favourites and downloads lists back on. Tapping a category sets static fields on
 * AddFMListFragment, for a last level, or on AddFMNextFragment, and then swaps the right fragment.
 * Instances are cached per Activity.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dallalor.data.RadioCateData;
import com.dallalor.utils.HttpRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加电台：第一层分类
 */
public class AddFMFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * Keeps one fragment per Context. Entries whose Activity is destroyed are removed first, so a
	 * new Activity never gets a fragment tied to a dead one. Every key is cast to Activity, so
	 * only Activity contexts may be passed. For example, calling getInstance(A) twice returns the
	 * same object, and after A is destroyed the next call drops A's entry.
	 */
	public static AddFMFragment getInstance(Context context) {
		if (AddFMFragment.instance == null)
			AddFMFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = AddFMFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (AddFMFragment.instance.get(context) == null)
			AddFMFragment.instance.put(context, new AddFMFragment());
		return (AddFMFragment) AddFMFragment.instance.get(context);
	}
	private ListView radioCateListView;
	private List<RadioCateData> radioCateDatas = new ArrayList<RadioCateData>();
	private BaseActivity mActivity;

	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a BaseActivity, because navigation and QR scanning go through
		// it.
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Clearing and notifying before the request keeps stale categories off screen while it
		// runs. myAdapter exists here because onCreateView runs before onResume.
		radioCateDatas.clear();
		myAdapter.notifyDataSetChanged();
		loadRadioCateList();
	}
	/* ****************************************生命周期********************************************** */



	/* ****************************************加载数据********************************************** */
	// 加载一级列表（id 为 0）
	private void loadRadioCateList(){

		// doInBackground runs off the UI thread, and onPostExecute runs back on it, where the list
		// and adapter may be touched.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", "0");
				map.put("count", "20");	// 查询数量

				String data = null;
				try {
					// Any failure is only printed, so data stays null and onPostExecute handles it
					// as a parse failure.
					data = HttpRequestUtil
							.getHttpResponseStr(
									1,
									"https://api.radio-service.example/index.php?m=list&a=getRadioType",
									null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Expects {"data":{"result":[...]}}. A null or malformed response throws here
					// and ends in one of the catches below, which both show the same toast.
					JSONObject json = new JSONObject(result);
					JSONObject dataObj = json.getJSONObject("data");
					JSONArray jsonArr = dataObj.getJSONArray("result");
					// Cleared again so that overlapping loads, for example two quick resumes, do
					// not stack their results.
					radioCateDatas.clear();
					for (int i = 0; i < jsonArr.length(); i++) {
						radioCateDatas.add(RadioCateData.createFromJson(jsonArr.getJSONObject(i)));
					}
					myAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "获取电台分类失败!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "获取电台分类失败!", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}
	/* ****************************************加载数据********************************************** */


	/* ****************************************生成fragment布局************************************************** */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_back:
			mActivity.resetRightFragment();
			break;
		case R.id.qr_add:
			mActivity.startQRScan();
			break;
		case R.id.fav_add:	// 恢复收藏曲目列表
			// Sets the app-wide flag and returns to the right menu, which is expected to show the
			// favourites list again.
			MyApp.get().setFavRadio(true);
			Toast.makeText(mActivity, "已添加收藏曲目列表", Toast.LENGTH_SHORT).show();
			mActivity.resetRightFragment();
			break;
		case R.id.fav_local_download:	// 恢复下载列表
			MyApp.get().setLocalRadio(true);
			Toast.makeText(mActivity, "已添加下载列表", Toast.LENGTH_SHORT).show();
			mActivity.resetRightFragment();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add, null);
		initView(view);
		return view;
	}

	private void initView(View view){
		view.findViewById(R.id.add_back).setOnClickListener(this);

		radioCateListView = (ListView) view.findViewById(R.id.radio_cate_list);
		// The header is inflated separately and added before setAdapter. Row clicks use the
		// position passed to the adapter's getView, so the header's place in the ListView does not
		// shift them.
		View headerView = LayoutInflater.from(mActivity).inflate(R.layout.header_fm_add, null);
		headerView.findViewById(R.id.qr_add).setOnClickListener(this);
		headerView.findViewById(R.id.fav_add).setOnClickListener(this);
		headerView.findViewById(R.id.fav_local_download).setOnClickListener(this);
		radioCateListView.addHeaderView(headerView);
		// The adapter holds the same list object as radioCateDatas, so any clear or add on that
		// field shows up after notifyDataSetChanged.
		myAdapter = new MyAdapter(radioCateDatas);
		radioCateListView.setAdapter(myAdapter);
	}
	/* ****************************************生成fragment布局************************************************** */


	/* ****************************************生成ListView*************************************************** */
	private MyAdapter myAdapter;
	private class MyAdapter extends BaseAdapter{
		private List<RadioCateData> datas;
		public MyAdapter(List<RadioCateData> datas){
			this.datas = datas;
		}
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// A recycled view is reused as is, and only its text, icon and listener are reset
				// below.
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_radio_cat, null);
			}
			ImageView radioCateIcon = (ImageView) convertView.findViewById(R.id.radio_cate_icon);
			TextView radioCateName = (TextView) convertView.findViewById(R.id.radio_cate_name);
			radioCateName.setText(datas.get(position).getName());
			// The category id is parsed as an int to pick the icon, so it must be a decimal number
			// string.
			radioCateIcon.setImageResource(MyApp.get().getRadioIcon(Integer.valueOf(datas.get(position).getId())));
			// A new listener is set on every bind so that a recycled row acts on the position it
			// now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A last-level category opens its radio list in category mode (type 0). Any
					// other category opens the next level of categories.
					if(datas.get(position).isLast()){	// 进入电台列表
						AddFMListFragment.setID(datas.get(position).getId());
						AddFMListFragment.setTitle(datas.get(position).getName());
						AddFMListFragment.setType(0);
						mActivity.replaceRightFragment(AddFMListFragment.getInstance(mActivity));
					} else {	// 具有下一层
						AddFMNextFragment.setID(datas.get(position).getId());
						AddFMNextFragment.setTitle(datas.get(position).getName());
						mActivity.replaceRightFragment(AddFMNextFragment.getInstance(mActivity));
					}
				}
			});
			return convertView;
		}
	}
	/* ****************************************生成ListView*************************************************** */
}
