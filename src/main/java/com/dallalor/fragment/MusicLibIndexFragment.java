/*
 * Shows the music library index: a grid of tiles sized at runtime from the screen width, each
 * labelled with a count from a JSON index. The host must be a MusicLibIndexActivity, because
 * onResume reconfigures that activity's top bar. On each resume the index is loaded through a
 * time-limited disk cache in an AsyncTask, then parsed and written into the tile labels on the
 * main thread.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MusicLibIndexActivity;
import com.dallalor.download.NOThreadLoader;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MusicLibIndexFragment extends BaseFragment {

	private MusicLibIndexActivity mActivity;
	private View parentView;

	/**
	 * Per-activity fragment cache; keys must be Activities because getInstance casts them to check
	 * isDestroyed.
	 */
	private static Map<Context, BaseFragment> instance;

	/**
	 * Same per-host lookup as the other menu fragments: prune destroyed hosts, create on first
	 * request for a context, return the cached one.
	 */
	public static MusicLibIndexFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new MusicLibIndexFragment());
		}
		return (MusicLibIndexFragment) instance.get(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MusicLibIndexActivity) getActivity();
	}

	@Override
	public void onResume() {
		// The top bar belongs to the activity, so each resume restores this screen's title and
		// back icon, and rebinds back to finish the activity.
		mActivity.getMainTopFragment().setTitle("音乐 Music");
		mActivity.getMainTopFragment().getBackIV().setImageResource(R.drawable.main_back);
		mActivity.getMainTopFragment().getBackRL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// NOThreadLoader runs synchronously inside doInBackground and returns a local file path
		// for the index. It uses the LimitedTime cache from MyApp.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				NOThreadLoader loader = new NOThreadLoader(mActivity, MyApp.get().getCache(DiscCacheAware.Type.LimitedTime));
				String filePath = loader.load("https://api.musicsite.example/index.php?m=list&a=getMusicIndex", mActivity);
				return filePath;
			};

			// Any failure is caught and the labels keep their layout text. This covers a null
			// path, an unreadable file, bad JSON, or a missing "data" object, which makes
			// optJSONObject return null and the next call throw. Missing counts become 0 through
			// optInt.
			protected void onPostExecute(String result) {
				try {
					JSONObject jsonObj = new JSONObject(FileUtil.getStringFromFile(result));
					((TextView) parentView.findViewById(R.id.music_lib_update_time)).setText(jsonObj.optJSONObject("data").optString("date"));
					
					((TextView) parentView.findViewById(R.id.album_num)).setText(""+jsonObj.optJSONObject("data").optInt("album"));
					((TextView) parentView.findViewById(R.id.artist_num)).setText(""+jsonObj.optJSONObject("data").optInt("artist"));
					((TextView) parentView.findViewById(R.id.track_num)).setText(""+jsonObj.optJSONObject("data").optInt("track"));
					((TextView) parentView.findViewById(R.id.music_cale_num)).setText(""+jsonObj.optJSONObject("data").optInt("cate"));
					((TextView) parentView.findViewById(R.id.corpration_num)).setText(""+jsonObj.optJSONObject("data").optInt("corp"));
					((TextView) parentView.findViewById(R.id.music_style_num)).setText(""+jsonObj.optJSONObject("data").optInt("style"));
					((TextView) parentView.findViewById(R.id.country_num)).setText(""+jsonObj.optJSONObject("data").optInt("country"));
					((TextView) parentView.findViewById(R.id.music_instruent_num)).setText(""+jsonObj.optJSONObject("data").optInt("instrument"));
					((TextView) parentView.findViewById(R.id.music_function_num)).setText(""+jsonObj.optJSONObject("data").optInt("function"));
					((TextView) parentView.findViewById(R.id.music_series_num)).setText(""+jsonObj.optJSONObject("data").optInt("series"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.execute();
		// super.onResume runs only after the top bar is set up and the load is started.
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; initView then overwrites the tile LayoutParams, so their
		// root-level size attributes from the XML do not matter.
		View view = inflater.inflate(R.layout.fragment_musiclib_index, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		parentView = view;
		// tile sizes are derived from the screen width: three squares per row, rectangles fill the rest
		int bigFramHeight = (int) ((Utils.getDisplayWidth(mActivity) - Utils.dip2px(mActivity, 32.0F)) / 3.0F);
		// Two half-height tiles plus a gap equal one square. With 6 dp as 18 px: (328 - 18) / 2 =
		// 155 px.
		int halfFramHeight = (int) ((bigFramHeight - Utils.dip2px(mActivity, 6.0F)) / 2.0F);
		// Width left beside one square. With 26 dp as 78 px: 1080 - 78 - 328 = 674 px.
		int halfFramWidth = Utils.getDisplayWidth(mActivity) - Utils.dip2px(mActivity, 26.0F) - bigFramHeight;
		// Half of the row for the paired bottom tiles: (1080 - 78) / 2 = 501 px.
		int halfFramWidth1 = (int) ((Utils.getDisplayWidth(mActivity) - Utils.dip2px(mActivity, 26.0F)) / 2.0F);

		// Each tile's existing params are cast to RelativeLayout.LayoutParams, so every tile must
		// sit directly in a RelativeLayout or this cast throws.
		RelativeLayout.LayoutParams albumparams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2album).getLayoutParams();
		albumparams.width = bigFramHeight;
		albumparams.height = bigFramHeight;
		view.findViewById(R.id.go2album).setLayoutParams(albumparams);

		RelativeLayout.LayoutParams artistParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2artist).getLayoutParams();
		artistParams.width = bigFramHeight;
		artistParams.height = bigFramHeight;
		view.findViewById(R.id.go2artist).setLayoutParams(artistParams);

		RelativeLayout.LayoutParams trackParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2track).getLayoutParams();
		trackParams.width = bigFramHeight;
		trackParams.height = bigFramHeight;
		view.findViewById(R.id.go2track).setLayoutParams(trackParams);

		RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2crop).getLayoutParams();
		cropParams.width = bigFramHeight;
		cropParams.height = bigFramHeight;
		view.findViewById(R.id.go2crop).setLayoutParams(cropParams);

		RelativeLayout.LayoutParams countryParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2country).getLayoutParams();
		countryParams.width = bigFramHeight;
		countryParams.height = bigFramHeight;
		view.findViewById(R.id.go2country).setLayoutParams(countryParams);

		RelativeLayout.LayoutParams caleParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2cale).getLayoutParams();
		// Category, style, instrument and function tiles share the width left next to a square and
		// the half height.
		caleParams.width = halfFramWidth;
		caleParams.height = halfFramHeight;
		view.findViewById(R.id.go2cale).setLayoutParams(caleParams);

		RelativeLayout.LayoutParams styleParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2style).getLayoutParams();
		styleParams.width = halfFramWidth;
		styleParams.height = halfFramHeight;
		view.findViewById(R.id.go2style).setLayoutParams(styleParams);

		RelativeLayout.LayoutParams instrParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2instr).getLayoutParams();
		instrParams.width = halfFramWidth;
		instrParams.height = halfFramHeight;
		view.findViewById(R.id.go2instr).setLayoutParams(instrParams);

		RelativeLayout.LayoutParams functioParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2function).getLayoutParams();
		functioParams.width = halfFramWidth;
		functioParams.height = halfFramHeight;
		view.findViewById(R.id.go2function).setLayoutParams(functioParams);

		RelativeLayout.LayoutParams seriesParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2series).getLayoutParams();
		// Series and tribute tiles split the row evenly at the half height.
		seriesParams.width = halfFramWidth1;
		seriesParams.height = halfFramHeight;
		view.findViewById(R.id.go2series).setLayoutParams(seriesParams);

		RelativeLayout.LayoutParams tributeParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.go2tribute).getLayoutParams();
		tributeParams.width = halfFramWidth1;
		tributeParams.height = halfFramHeight;
		view.findViewById(R.id.go2tribute).setLayoutParams(tributeParams);
	}

	@Override
	public void onClick(View v) {
	}
}
