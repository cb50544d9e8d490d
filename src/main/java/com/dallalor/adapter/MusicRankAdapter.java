/*
 * Binds ranking rows from string maps, giving alternate rows a lighter or darker tint and loading
 * each row's picture from its pic value. A tap opens the row's href with a view intent when href
 * is present and not blank. Otherwise it opens the detail screen, converting the type name to an
 * id with MyApp.getTypeId and sending typeid as the id.
 */
package com.dallalor.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.DetailActivity;
import com.dallalor.activities.MusicLibIndexActivity;

import java.util.List;
import java.util.Map;

public class MusicRankAdapter extends SimpleAdapter {
	private MusicLibIndexActivity mContext;
	private List<? extends Map<String, String>> mData;
	public MusicRankAdapter(Context context,
			List<? extends Map<String, String>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// The context must be a MusicLibIndexActivity, used to start activities.
		mContext = (MusicLibIndexActivity) context;
		mData = data;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Both tints use the same colour with a different alpha: even positions, starting with 0,
		// get alpha 0x22 and odd positions the stronger 0x44.
		if (position % 2 == 0)
			view.setBackgroundColor(0x2200D9D9);
		else
			view.setBackgroundColor(0x4400D9D9);
		ImageView imageView = (ImageView) view.findViewById(R.id.music_class_image);
		ImageLoader.getInstance().displayImage(mData.get(position).get("pic"), imageView);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An href of only spaces counts as absent once trimmed, so such rows open the
				// detail screen.
				if (mData.get(position).get("href") != null && !"".equals(mData.get(position).get("href").trim())) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mData.get(position).get("href")));
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, DetailActivity.class);
					// Ranking data gives the type as a name, so it is mapped to the numeric id the
					// detail screen receives.
					intent.putExtra("type", MyApp.get().getTypeId(mData.get(position).get("type"))); 
					intent.putExtra("id", mData.get(position).get("typeid"));
					intent.putExtra("isFinish", true);
					mContext.startActivity(intent);
				}
			}
		});
		return view;
	}
}
