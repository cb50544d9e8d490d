/*
 * Shows the reset-phone-password layout with only its back button wired, and that button pops the
 * host activity's back stack. Instances are cached per Activity, with destroyed Activities purged
 * on each getInstance call.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallalor.R;
import com.dallalor.activities.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 找回密码第二步（功能暂未开发）
 */
public class FindPassConfirmFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	public static FindPassConfirmFragment getInstance(Context context) {
		if (FindPassConfirmFragment.instance == null)
			FindPassConfirmFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = FindPassConfirmFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (FindPassConfirmFragment.instance.get(context) == null)
			FindPassConfirmFragment.instance.put(context, new FindPassConfirmFragment());
		return (FindPassConfirmFragment) FindPassConfirmFragment.instance.get(context);
	}
	private BaseActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a BaseActivity for PopBack to be available.
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_phone_pass, null);
		view.findViewById(R.id.back).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			mActivity.PopBack();
			break;
		default:
			break;
		}
	}
}
