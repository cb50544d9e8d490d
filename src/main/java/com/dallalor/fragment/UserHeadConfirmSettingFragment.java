package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 确认裁剪后的头像
 */
public class UserHeadConfirmSettingFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * One instance per Activity. Every key is cast to Activity, so the context passed must be an
	 * Activity. Entries of destroyed Activities are dropped on each call, so a recreated Activity
	 * gets a new fragment.
	 */
	public static UserHeadConfirmSettingFragment getInstance(Context context) {
		if (UserHeadConfirmSettingFragment.instance == null)
			UserHeadConfirmSettingFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = UserHeadConfirmSettingFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (UserHeadConfirmSettingFragment.instance.get(context) == null)
			UserHeadConfirmSettingFragment.instance.put(context, new UserHeadConfirmSettingFragment());
		return (UserHeadConfirmSettingFragment) UserHeadConfirmSettingFragment.instance.get(context);
	}
	private BaseActivity mActivity;
	private ImageView headBig, headMiddle, headSmall;
	private String path;

	/**
	 * Must be set before onResume, which reads it.
	 */
	public void setPath(String croppedImagePath) {
		path = croppedImagePath;
	}

	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		// onCreateView has already set the three views. A null path, or a file decodeFile cannot
		// read, leaves all three empty; they share one bitmap.
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		headBig.setImageBitmap(bitmap);
		headMiddle.setImageBitmap(bitmap);
		headSmall.setImageBitmap(bitmap);
	}
	/* ****************************************生命周期********************************************** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_head_submit, null);
		headBig = (ImageView) view.findViewById(R.id.head_big);
		headMiddle = (ImageView) view.findViewById(R.id.head_middle);
		headSmall = (ImageView) view.findViewById(R.id.head_small);
		view.findViewById(R.id.ok_btn).setOnClickListener(this);
		view.findViewById(R.id.next_time).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			String url = "file://" + path;
			// 同一路径的旧头像不再从缓存里取
			MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
			DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
			MyApp.get().setUserHeadPicUrl(url);
			Toast.makeText(mActivity, "头像修改成功!", Toast.LENGTH_SHORT).show();
			mActivity.resetMenuFragment();
			break;
		case R.id.next_time:
			mActivity.PopBack();
			break;
		default:
			break;
		}
	}
}
