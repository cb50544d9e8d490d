/*
 * Shows three ranking lists (albums, artists and tracks) in one ListView, switched by three tab
 * buttons. prepareData fetches all three rankings on a background thread into synchronized source
 * lists. The UI thread then copies the list matching currectID into adapterDataList, which the
 * adapter reads directly, and calls notifyDataSetChanged. Track rankings also fill musicDatas in
 * the same order as their rows, so a row position indexes it for playback. Row taps open
 * DetailActivity for albums and artists, while the per-row and play-all buttons hand tracks or
 * lists to playTrack and playTrackList.
 */
package com.dallalor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.MusicData;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangActivity extends BaseActivity implements View.OnClickListener {
	
	private ListView bangListView;
	
	/**
	 * Per-tab source lists, appended to by getData on the background thread, which is why they are
	 * synchronized.
	 */
	private List<Map<String,String>> albumAdapterDataList = Collections.synchronizedList(new ArrayList<Map<String,String>>());
	private List<Map<String,String>> artistAdapterDataList = Collections.synchronizedList(new ArrayList<Map<String,String>>());
	private List<Map<String,String>> musicAdapterDataList = Collections.synchronizedList(new ArrayList<Map<String,String>>());
	/**
	 * Backing list shared with myAdapter; it is only cleared and refilled on the UI thread, each
	 * time followed by notifyDataSetChanged so the ListView sees the new rows.
	 */
	private List<Map<String,String>> adapterDataList = new ArrayList<Map<String,String>>();
	private MyAdapter myAdapter;
	/**
	 * Id of the selected tab button; any value other than artist_bang or music_bang falls through
	 * to the album list.
	 */
	private int currectID;
	/**
	 * Kept parallel to musicAdapterDataList: both get one entry per track in the same loop
	 * iteration, so row position i maps to musicDatas.get(i).
	 */
	private List<MusicData> musicDatas=Collections.synchronizedList(new ArrayList<MusicData>());
	
	private TextView topTitle,bangNameTV,bangTimeTV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tingbang);
		// initView must run first because onPostExecute uses myAdapter and the views bound there.
		initView();
		prepareData();
	}
	
	private void initView(){
		topTitle=(TextView)findViewById(R.id.bang_top_title);
		topTitle.setText("诠音专辑榜");
		currectID=R.id.album_bang;
		bangListView=(ListView)findViewById(R.id.bang_listview);
		bangNameTV=(TextView)findViewById(R.id.bang_name);
		bangTimeTV=(TextView)findViewById(R.id.bang_time);
		
		// The source lists are still empty at this point because the fetch starts afterwards, so
		// the list begins with no rows.
		adapterDataList.addAll(albumAdapterDataList);
		myAdapter=new MyAdapter(this, adapterDataList, R.layout.item_bang, new String[]{"name","click"}, new int[]{R.id.class_name,R.id.class_click});
		bangListView.setAdapter(myAdapter);
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Rebuilds the visible rows from the current tab's source list each time the screen comes
		// back to the front.
		adapterDataList.clear();
		switch(currectID){
		case R.id.artist_bang:
			adapterDataList.addAll(artistAdapterDataList);
			break;
		case R.id.music_bang:
			adapterDataList.addAll(musicAdapterDataList);
			break;
		default:
			adapterDataList.addAll(albumAdapterDataList);
			break;
		}
		// The spinner's visibility depends on the album list alone, whichever tab is selected.
		if(albumAdapterDataList.size()<1){
			findViewById(R.id.loading_rotate).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.loading_rotate).setVisibility(View.GONE);
		}
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 重置顶部专辑、艺术家、单曲按钮状态
	 */
	private void resetButton(){
		findViewById(R.id.artist_bang).setBackgroundResource(R.color.null_color);
		findViewById(R.id.music_bang).setBackgroundResource(R.color.null_color);
		findViewById(R.id.album_bang).setBackgroundResource(R.color.null_color);
		// The highlight is applied after all three resets, so only the selected tab ends up
		// highlighted.
		findViewById(currectID).setBackgroundResource(R.color.music_lib_index_bg_1);
		adapterDataList.clear();
		switch(currectID){
		case R.id.artist_bang:
			topTitle.setText("诠音艺术家榜");
			bangTimeTV.setText("2014年第37期");
			adapterDataList.addAll(artistAdapterDataList);
			// The play-all button is shown only on the track tab, since its handler reads
			// musicDatas.
			findViewById(R.id.bang_liston_all).setVisibility(View.GONE);
			break;
		case R.id.music_bang:
			topTitle.setText("诠音单曲榜");
			bangTimeTV.setText("2014年第37期");
			adapterDataList.addAll(musicAdapterDataList);
			findViewById(R.id.bang_liston_all).setVisibility(View.VISIBLE);
			break;
		default:
			topTitle.setText("诠音专辑榜");
			bangTimeTV.setText("2014年第37期");
			adapterDataList.addAll(albumAdapterDataList);
			findViewById(R.id.bang_liston_all).setVisibility(View.GONE);
			break;
		}
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.home_btn:
			homeBtn();
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.bang_liston_all:
			// With no tracks loaded, nothing is queued or played.
			if(musicDatas.size()>0){
				for(int i=0;i<musicDatas.size();i++){
					// Walks musicDatas back to front: with three tracks it passes indices 2, 1 and
					// 0 in that order, each together with the list from getRadioMusicDatas(-1). It
					// then plays that list's first entry.
					MyApp.get().checkAndGetMusicDataHeader(MyApp.get().getRadioMusicDatas(-1), musicDatas.get(musicDatas.size()-1-i));
				}
				Toast.makeText(MyApp.get(), "成功添加到临时列表，准备播放！", Toast.LENGTH_SHORT).show();
				playTrack(MyApp.get().getRadioMusicDatas(-1).get(0), -1);
			}
			break;
		case R.id.album_bang:
		case R.id.artist_bang:
		case R.id.music_bang:
			currectID=v.getId();
			resetButton();
			break;
		default:
			break;
		}
	}
	
	private void prepareData() {
		new AsyncTask<Void,Void,Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				// Each getData call is the left operand of &&, so all three fetches run even after
				// a failure. The result is true only if all three succeed; for example, track
				// false, album true and artist true gives false.
				boolean isGet=getData("track");
				isGet=getData("album") && isGet;
				return getData("artist") && isGet;
			}
			@Override
			protected void onPostExecute(Boolean result){
				// Hides the spinner and shows the current tab's rows even when a fetch failed, and
				// adds a toast in that case.
				findViewById(R.id.loading_rotate).setVisibility(View.GONE);
				adapterDataList.clear();
				adapterDataList.addAll(currectID==R.id.artist_bang ? artistAdapterDataList : currectID==R.id.music_bang ? musicAdapterDataList : albumAdapterDataList);
				myAdapter.notifyDataSetChanged();
				if(!result){
					Toast.makeText(BangActivity.this, "获取数据失败!", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	
	/**
	 * 获取分类数据信息
	 * @param type 专辑：album；单曲：track；艺术家：artist。
	 */
	private boolean getData(String type) {
		boolean isGet=false;
		Map<String,String> postMap = new HashMap<String,String>();
		postMap.put("type", type);
		String data = null;
		try {
			// Any exception leaves data null, which makes the method return false below.
			data = HttpRequestUtil.getHttpResponseStr(1, "https://api.music.example/index.php?m=list&a=dallalorRank", null, postMap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(data==null || "".equals(data))
			return isGet;
		try {
			JSONObject jsonObj = new JSONObject(data);
			// The response is used only when code is "200" and message is "success"; otherwise
			// nothing is added and false is returned.
			if("200".equals(jsonObj.optString("code")) && "success".equals(jsonObj.optString("message"))){
				JSONArray jsonArr = jsonObj.optJSONObject("data").optJSONArray("result");
				// A missing result array counts as a failure.
				if(jsonArr == null)
					return isGet;
				// isGet turns true as soon as one item is parsed, so an empty array still returns
				// false.
				for(int i = 0;i < jsonArr.length(); i++ ){
					JSONObject item = jsonArr.getJSONObject(i);
					Map<String,String> map = new HashMap<String,String>();
					map.put("id", item.optString("id"));
					map.put("type", type);
					// The default name joins ChnName and EngName with "/" through
					// Utils.getFormatName. Artists with a blank ChnName use EngName and OriName
					// instead.
					map.put("name", Utils.getFormatName(item.optString("ChnName", ""), item.optString("EngName", ""), "/"));
					if("artist".equals(type)){
						if("".equals(item.optString("ChnName","").trim())){
							map.put("name", Utils.getFormatName(item.optString("EngName", ""), item.optString("OriName", ""), "/"));
						}else{
							map.put("name", Utils.getFormatName(item.optString("ChnName", ""), item.optString("EngName", ""), "/"));
						}
					}
					map.put("click", item.optString("Click",""));
					// The image key differs per type (LogoURLs, HeadPic or cover). Any other type
					// builds the map but adds it nowhere, yet still sets isGet.
					if("album".equals(type)){
						map.put("image_path", item.optString("LogoURLs",""));
						albumAdapterDataList.add(map);
					}else if("artist".equals(type)){
						map.put("image_path", item.optString("HeadPic",""));
						artistAdapterDataList.add(map);
					}else if("track".equals(type)){
						musicDatas.add(MusicData.createMusicData(item.toString()));
						map.put("image_path", item.optString("cover",""));
						musicAdapterDataList.add(map);
					}
					//设置标识为获取成功到数据
					isGet=true;
				}
			}
		} catch (JSONException e) {
			// A JSON error partway through the array keeps the items already added, and isGet
			// stays true if at least one was parsed.
			e.printStackTrace();
		}
		return isGet;
	}
	
	private class MyAdapter extends SimpleAdapter{
		
		/**
		 * This is the same list object passed to super, namely adapterDataList, so reads here
		 * follow its refills.
		 */
		private List<? extends Map<String,String>> mData;

		public MyAdapter(Context context,
				List<? extends Map<String, String>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData=data;
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Listeners are attached again on every call because recycled views would otherwise
			// keep listeners bound to an earlier position.
			View view = super.getView(position, convertView, parent);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.music_class_image);
			ImageLoader.getInstance().displayImage(mData.get(position).get("image_path"), imageView);
			ImageView listonBtn=(ImageView)view.findViewById(R.id.liston_btn);
			TextView listPostion=(TextView) view.findViewById(R.id.bang_num);
			// The rank is 1-based, so position 0 shows "1". The first row gets one colour, the
			// second and third another, and all later rows a third.
			listPostion.setText((position+1)+"");
			switch(position){
			case 0:
				listPostion.setTextColor(Color.parseColor("#d90000"));
				break;
			case 1:
			case 2:
				listPostion.setTextColor(Color.parseColor("#00d9d9"));
				break;
			default:
				listPostion.setTextColor(Color.parseColor("#666666"));
				break;
			}
			listonBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if("track".equals(mData.get(position).get("type"))){
						// For track rows, position indexes musicDatas directly, relying on the
						// parallel order that getData builds.
						MyApp.get().checkAndGetMusicDataHeader(MyApp.get().getRadioMusicDatas(-1), musicDatas.get(position));
						Toast.makeText(MyApp.get(), "成功添加到临时列表，准备播放！", Toast.LENGTH_SHORT).show();
						playTrack(MyApp.get().getRadioMusicDatas(-1).get(0), -1);
					}else if("album".equals(mData.get(position).get("type")) || "artist".equals(mData.get(position).get("type"))){
						// Album and artist rows pass their type and id on to playTrackList.
						playTrackList(mData.get(position).get("type"), mData.get(position).get("id"));
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Track rows ignore row taps. Album and artist rows open DetailActivity with a
					// button id as the "type" extra plus the item id.
					if(!"track".equals(mData.get(position).get("type"))){
						Intent cateIntent = new Intent(BangActivity.this,DetailActivity.class);
						if("album".equals(mData.get(position).get("type"))){
							cateIntent.putExtra("type",R.id.music_album_btn);
						}else if("artist".equals(mData.get(position).get("type"))){
							cateIntent.putExtra("type",R.id.music_artist_btn);
						}
						cateIntent.putExtra("id", mData.get(position).get("id"));
						startActivity(cateIntent);
					}
				}
			});
			return view;
		}
	}
}
