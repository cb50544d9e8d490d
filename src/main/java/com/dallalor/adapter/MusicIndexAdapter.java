/*
 * Binds music library index rows from string maps and adds per-row behaviour on top of
 * SimpleAdapter's from/to binding. Each map supplies currect_type, ch_name, en_name, image_path
 * and id. Empty names and image paths hide their views, and album rows swap which view shows which
 * name. Tapping a row opens the detail screen. The play button, shown only for album, artist and
 * track types, fetches that item's track list, queues each track through MyApp and starts
 * playback.
 */
package com.dallalor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.DetailActivity;
import com.dallalor.activities.MusicLibIndexActivity;
import com.dallalor.data.MusicData;
import com.dallalor.utils.HttpRequestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicIndexAdapter extends SimpleAdapter {
	private MusicLibIndexActivity mContext;
	private List<Map<String, String>> mData;
	public MusicIndexAdapter(Context context,
			List<Map<String, String>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// The context must be a MusicLibIndexActivity, used both to start activities and to call
		// playTrack.
		mContext = (MusicLibIndexActivity) context;
		// Keeps the same list given to super, so lookups by position here match the rows
		// SimpleAdapter binds.
		mData = data;
	}
	public void setmData(List<Map<String, String>> mData) {
		// SimpleAdapter counts and binds the list it was given: refill that one
		if (this.mData != mData) {
			this.mData.clear();
			this.mData.addAll(mData);
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super binds the from/to fields; the code below adjusts visibility, the image and click
		// handling.
		View view = super.getView(position, convertView, parent);
		TextView className_ch = (TextView) view.findViewById(R.id.class_name_ch);
		TextView className_en = (TextView) view.findViewById(R.id.class_name_en);
		// currect_type holds a resource id as a decimal string; Integer.valueOf throws
		// NumberFormatException if it is missing or not numeric.
		final int thisTypeId = Integer.valueOf(mData.get(position).get("currect_type"));
		if (thisTypeId != R.id.music_album_btn) {
			// Only an exact empty string hides a name view; a null value leaves it visible.
			if ("".equals(mData.get(position).get("ch_name")))
				className_ch.setVisibility(View.GONE);
			else
				className_ch.setVisibility(View.VISIBLE);
			if ("".equals(mData.get(position).get("en_name")))
				className_en.setVisibility(View.GONE);
			else
				className_en.setVisibility(View.VISIBLE);
		} else {
			// Album rows swap the views: the English view shows the Chinese name and the Chinese
			// view shows the English name, and each view is hidden when the name it shows is
			// empty.
			className_en.setText(mData.get(position).get("ch_name"));
			className_ch.setText(mData.get(position).get("en_name"));
			if ("".equals(mData.get(position).get("ch_name")))
				className_en.setVisibility(View.GONE);
			else
				className_en.setVisibility(View.VISIBLE);
			if ("".equals(mData.get(position).get("en_name")))
				className_ch.setVisibility(View.GONE);
			else
				className_ch.setVisibility(View.VISIBLE);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.music_class_image);
		// An empty path hides the image; any other value is loaded through ImageLoader.
		if ("".equals(mData.get(position).get("image_path")))
			imageView.setVisibility(View.GONE);
		else {
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mData.get(position).get("image_path"), imageView);
		}
		ImageView listonBtn = (ImageView) view.findViewById(R.id.liston_btn);
		// Hidden first so a recycled row from a listenable type does not keep the button visible.
		listonBtn.setVisibility(View.GONE);
		if (thisTypeId == R.id.music_album_btn 
				|| thisTypeId == R.id.music_artist_btn
				|| thisTypeId == R.id.music_track_btn ) {
			listonBtn.setVisibility(View.VISIBLE);
		}
		
		// Set on every bind so the listener uses the position the row now shows.
		listonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int currectType = Integer.valueOf(mData.get(position).get("currect_type"));
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						Map<String, String> postParams = new HashMap<String, String>();
						postParams.put("id", mData.get(position).get("id"));
						// The server expects the type as a name, so the numeric id is converted
						// through MyApp.getTypeEnName.
						postParams.put("type", MyApp.get().getTypeEnName(currectType));
						String data = null;
						try {
							data = HttpRequestUtil.getHttpResponseStr(1, "https://api.dallalor.com/index.php?m=list&a=getTrackListByType", null, postParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return data;
					}
					@Override
					protected void onPostExecute(String str) {
						JSONArray jArr;
						try {
							JSONObject jObj = new JSONObject(str);
							jArr = jObj.optJSONObject("data").optJSONArray("result");
							for (int i = 0; i < jArr.length(); i++) {
								MusicData musicData = MusicData.createMusicData(jArr.optString(i, null));
								// Each track is passed with the temporary play list from
								// getRadioMusicDatas(-1) to checkAndGetMusicDataFooter.
								MyApp.get().checkAndGetMusicDataFooter(MyApp.get().getRadioMusicDatas(-1), musicData);
							}
							// Plays the entry at list size minus result count, the first new track
							// when all were appended at the end: a list of 5 that gains 3 has size
							// 8, so index 5 plays.
							mContext.playTrack(MyApp.get().getRadioMusicDatas(-1).get(MyApp.get().getRadioMusicDatas(-1).size() - jArr.length()), -1);
							Toast.makeText(mContext, "已添加至临时列表准备播放！", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							// A null reply or missing data or result ends here with a failure
							// toast.
							e.printStackTrace();
							Toast.makeText(mContext, "获取曲目列表失败！无法播放此列表音乐！", Toast.LENGTH_SHORT).show();
						}
						
					}
				}.execute();
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DetailActivity.class);
				intent.putExtra("type", Integer.valueOf(mData.get(position).get("currect_type")));
				intent.putExtra("id", mData.get(position).get("id"));
				// isFinish is always true for rows opened from this list.
				intent.putExtra("isFinish", true);
				mContext.startActivity(intent);
			}
		});
		return view;
	}
}
