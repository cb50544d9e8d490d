/*
 * Binds the settings panel to preferences held in MyApp. onResume copies four boolean settings
 * into the checkboxes and the sleep timer into the seek bar. Each checkbox click writes the box's
 * state back. Every seek bar change writes the sleep minutes at once and updates the label.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	public static SettingFragment getInstance(Context context) {
		if (SettingFragment.instance == null)
			SettingFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = SettingFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (SettingFragment.instance.get(context) == null)
			SettingFragment.instance.put(context, new SettingFragment());
		return (SettingFragment) SettingFragment.instance.get(context);
	}
	private BaseActivity mActivity;
	private CheckBox imageAccuracy, downloadNotice, offlineSpaceManage, netTurnNotice;
	private SeekBar sleepSeekBar;
	private TextView sleepTimeTV;

	/* ****************************************生命周期********************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}
	@Override
	public void onResume() {
		super.onResume();
		imageAccuracy.setChecked(MyApp.get().showLowCalidad2G());
		downloadNotice.setChecked(MyApp.get().offLineDownLoad());
		offlineSpaceManage.setChecked(MyApp.get().clearFullSpace());
		netTurnNotice.setChecked(MyApp.get().isNoticeChangeNet());
		// The listener is detached while the saved value is set, so that restoring it does not
		// trigger onProgressChanged and write the same value back. The label is set directly
		// instead.
		sleepSeekBar.setOnSeekBarChangeListener(null);
		sleepSeekBar.setProgress(MyApp.get().getSleepTime());
		setSleepText(MyApp.get().getSleepTime());
		sleepSeekBar.setOnSeekBarChangeListener(this);
	}
	/* ****************************************生命周期********************************************** */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, null);
		view.findViewById(R.id.setting_back).setOnClickListener(this);
		imageAccuracy = (CheckBox) view.findViewById(R.id.image_accuracy);
		downloadNotice = (CheckBox) view.findViewById(R.id.download_notice);
		offlineSpaceManage = (CheckBox) view.findViewById(R.id.offline_space_manage);
		netTurnNotice = (CheckBox) view.findViewById(R.id.net_turn_notice);
		imageAccuracy.setOnClickListener(this);
		downloadNotice.setOnClickListener(this);
		offlineSpaceManage.setOnClickListener(this);
		netTurnNotice.setOnClickListener(this);
		sleepTimeTV = (TextView) view.findViewById(R.id.sleep_time);
		sleepSeekBar = (SeekBar) view.findViewById(R.id.sleep_seekbar);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			mActivity.resetMenuFragment();
			break;
		case R.id.image_accuracy:	// 2G 下显示低质量图片
			// A CheckBox has already toggled when its click listener runs, so isChecked is the new
			// state to store.
			MyApp.get().setShowLowCalidad2G(imageAccuracy.isChecked());
			break;
		case R.id.download_notice:	// 离线下载
			MyApp.get().setOfflineDownLoad(downloadNotice.isChecked());
			break;
		case R.id.offline_space_manage:	// 空间满时清理
			MyApp.get().setClearFullSpace(offlineSpaceManage.isChecked());
			break;
		case R.id.net_turn_notice:	// 网络切换提醒
			MyApp.get().setNoticeChangeNet(netTurnNotice.isChecked());
			break;
		default:
			break;
		}
	}

	/**
	 * 0 means the timer is off. Any other value is shown as minutes, for example 30 becomes
	 * "30分钟".
	 */
	private void setSleepText(int minute) {
		if (minute == 0)
			sleepTimeTV.setText("关闭");
		else
			sleepTimeTV.setText(minute + "分钟");
	}

	/* ****************************************睡眠定时********************************************** */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Every change, including each step of a drag and changes not made by the user, is saved
		// at once; fromUser is not checked.
		setSleepText(progress);
		MyApp.get().setSleepTime(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
