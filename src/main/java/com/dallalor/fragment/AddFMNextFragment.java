/*
 * Shows one level of a radio category tree. Each time it resumes, it clears the shared list, sets
 * the title and fetches the categories under the static id on a background thread, then fills the
 * list view. Tapping a row opens AddFMListFragment for a leaf category, or pushes a new instance
 * of this fragment for the child level; in both cases the chosen id and name are handed over
 * through static setters before the swap. The back button and the list footer go through onClick
 * to AddFMFragment or to QR scanning. Because id, title and the data list are static, every
 * instance shares them, so the setters must run before the fragment resumes.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.dallalor.activities.CaptureActivity;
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

public class AddFMNextFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * Keeps one fragment per Activity. Entries whose activity is destroyed are removed first, then
	 * a fragment is created for this context if none is stored. Every key is cast to Activity, so
	 * the context passed in must be an Activity.
	 */
	public static AddFMNextFragment getInstance(Context context) {
		if (AddFMNextFragment.instance == null)
			AddFMNextFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = AddFMNextFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (AddFMNextFragment.instance.get(context) == null)
			AddFMNextFragment.instance.put(context, new AddFMNextFragment());
		return (AddFMNextFragment) AddFMNextFragment.instance.get(context);
	}
	private TextView titleTV;
	private ListView radioCateListView;
	/**
	 * Shared by all instances and by MyAdapter, which holds this same list object, so what is
	 * cleared or added here is what the list view shows after notifyDataSetChanged.
	 */
	private static List<RadioCateData> radioCateDatas = new ArrayList<RadioCateData>();
	private BaseActivity mActivity;
	/**
	 * Sent as the request's id parameter. It is set by setID before the fragment resumes, either
	 * by a caller or by a row tap one level up.
	 */
	private static String id;
	private static String title;
	public static void setID(String ID){
		id = ID;
	}
	public static void setTitle(String TITLE){
		title = TITLE;
	}
	
	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached because the async callback and the adapter use it for toasts and inflation.
		// onCreate runs before onCreateView, so it is already set when initView inflates the
		// footer.
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Results are appended to a static list, so clearing it before each load keeps rows from
		// piling up when the fragment resumes again.
		radioCateDatas.clear();
		// titleTV was assigned in initView during onCreateView, which runs before onResume.
		titleTV.setText(title);
		loadRadioCateList();
	}
	/* ****************************************生命周期********************************************** */

	
	
	/* ****************************************加载数据********************************************** */
	// 加载一级列表
	private void loadRadioCateList(){
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				// Asks for at most 20 categories; the loop below appends however many the result
				// array actually holds.
				map.put("count", "20");	// 查询数量
				
				String data = null;
				try {
					data = HttpRequestUtil
							.getHttpResponseStr(
									1,
									"https://api.radio-service.example/index.php?m=list&a=getRadioType",
									null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Stays null when the request throws. The parse in onPostExecute then fails and
				// lands in a catch that shows the error toast.
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Expects data.result to be an array. Each element becomes one RadioCateData,
					// appended in server order, and the adapter is notified once after all of them
					// are added.
					JSONObject json = new JSONObject(result);
					JSONObject dataObj = json.getJSONObject("data");
					JSONArray jsonArr = dataObj.getJSONArray("result");
					for (int i = 0; i < jsonArr.length(); i++) {
						RadioCateData radioCateData = RadioCateData
								.createFromJson(jsonArr.getJSONObject(i));
						radioCateDatas.add(radioCateData);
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
			// Returns to the AddFMFragment stored for this activity.
			mActivity.replaceRightFragment(AddFMFragment.getInstance(mActivity));
			break;
		case R.id.qr_add:
			mActivity.startQRScan();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_next, null);
		initView(view);
		return view;
	}

	private void initView(View view){
		view.findViewById(R.id.add_back).setOnClickListener(this);
		titleTV = (TextView) view.findViewById(R.id.title);
		
		radioCateListView = (ListView) view.findViewById(R.id.radio_cate_list);
		View footerView = LayoutInflater.from(mActivity).inflate(R.layout.view_radio_footer, null);
		footerView.findViewById(R.id.qr_add).setOnClickListener(this);
		// The footer sits after the category rows and is not counted by MyAdapter, so the
		// positions passed to getView index datas directly.
		radioCateListView.addFooterView(footerView);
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
			// Reuses a recycled row when one is given and inflates only when there is none.
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_radio_cat, null);
			}
			ImageView radioCateIcon = (ImageView) convertView.findViewById(R.id.radio_cate_icon);
			TextView radioCateName = (TextView) convertView.findViewById(R.id.radio_cate_name);
			radioCateName.setText(datas.get(position).getName());
			// The category id string is parsed with Integer.valueOf to pick a drawable, so every
			// id must be a decimal integer or getView throws NumberFormatException.
			radioCateIcon.setImageResource(MyApp.get().getRadioIcon(Integer.valueOf(datas.get(position).getId())));
			// The listener is set again on every bind, so a recycled row acts on its new position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isLast true means the category has no sub-levels, so its station list is
					// shown.
					if(datas.get(position).isLast()){	// 进入后一层
						AddFMListFragment.setID(datas.get(position).getId());
						AddFMListFragment.setTitle(datas.get(position).getName());
						AddFMListFragment.setType(0);
						mActivity.replaceRightFragment(AddFMListFragment.getInstance(mActivity));
					} else {	// 具有下一层
						AddFMNextFragment.setID(datas.get(position).getId());
						AddFMNextFragment.setTitle(datas.get(position).getName());
						AddFMListFragment.setType(0);
						// Uses a new instance rather than getInstance, so this level is replaced
						// by a separate fragment. That fragment reads the static id and title just
						// set when it resumes.
						mActivity.replaceRightFragment(new AddFMNextFragment());
					}
				}
			});
			return convertView;
		}
	}
	/* ****************************************生成ListView*************************************************** */
}
