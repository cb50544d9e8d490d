/*
 * Lets the user replace their avatar: it shows the current picture at three sizes and launches
 * either a gallery pick or a camera capture, with the result delivered to the hosting BaseActivity
 * rather than to the fragment. getInstance keeps one fragment per Context and drops entries whose
 * activity is destroyed, so each live activity reuses its own instance. The activity is captured
 * in onCreate and the image views in onCreateView. onResume then loads the stored avatar URL into
 * all three views, so they refresh every time the fragment resumes, including on return from the
 * picker or camera.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 修改头像：从相册选择或拍照，结果由 BaseActivity.onActivityResult 裁剪
 */
public class UserHeadSettingFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * Each key is cast to Activity, so every context passed in must be an Activity. A context
	 * without an entry gets a new fragment, and later calls with that same context return the same
	 * instance.
	 */
	public static UserHeadSettingFragment getInstance(Context context) {
		if (UserHeadSettingFragment.instance == null)
			UserHeadSettingFragment.instance = new HashMap<Context, BaseFragment>();
		// Removal goes through the iterator because removing through the map during the keySet
		// loop would throw ConcurrentModificationException.
		for (Iterator<Context> it = UserHeadSettingFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (UserHeadSettingFragment.instance.get(context) == null)
			UserHeadSettingFragment.instance.put(context, new UserHeadSettingFragment());
		return (UserHeadSettingFragment) UserHeadSettingFragment.instance.get(context);
	}
	private BaseActivity mActivity;
	private ImageView headBig, headMiddle, headSmall;

	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The click handlers use this activity for back navigation and for starting the pick and
		// capture, and the cast requires the host to be a BaseActivity.
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		// All three sizes load the same URL, so they always show one picture.
		String url = MyApp.get().getUserHeadPicUrl();
		ImageLoader.getInstance().displayImage(url, headBig);
		ImageLoader.getInstance().displayImage(url, headMiddle);
		ImageLoader.getInstance().displayImage(url, headSmall);
	}
	/* ****************************************生命周期********************************************** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout_* attributes on the layout's root are ignored.
		View view = inflater.inflate(R.layout.fragment_reset_head, null);
		headBig = (ImageView) view.findViewById(R.id.head_big);
		headMiddle = (ImageView) view.findViewById(R.id.head_middle);
		headSmall = (ImageView) view.findViewById(R.id.head_small);
		// The fragment is the listener for all three buttons, and onClick tells them apart by view
		// id.
		view.findViewById(R.id.give_up).setOnClickListener(this);
		view.findViewById(R.id.choose_photo).setOnClickListener(this);
		view.findViewById(R.id.take_photo).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.give_up:
			mActivity.PopBack();
			break;
		case R.id.choose_photo: {	// 从相册选择
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// 由 Activity 发起，请求码不被 Fragment 改写
			mActivity.startActivityForResult(intent, BaseActivity.PHOTO_PICKED_WITH_DATA);
			break;
		}
		case R.id.take_photo: {	// 拍照，照片存到 IMAGE_CACHE_HEAD_PATH
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full picture to this fixed file instead of
			// returning a thumbnail, so each capture overwrites the one before.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.IMAGE_CACHE_HEAD_PATH)));
			mActivity.startActivityForResult(intent, BaseActivity.CAMERA_WITH_DATA);
			break;
		}
		default:
			break;
		}
	}
}
