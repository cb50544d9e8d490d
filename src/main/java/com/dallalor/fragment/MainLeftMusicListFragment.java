/*
 * Music-list panel for the menu area. Its two back controls both return the host activity's menu
 * to its default fragment.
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

public class MainLeftMusicListFragment extends BaseFragment {
	/**
	 * Keeps one panel per host activity. Destroyed activities are removed lazily by getInstance.
	 */
	private static Map<Context, BaseFragment> instance;

	/**
	 * Every key is cast to Activity, so the context passed in must be an Activity.
	 */
	public static MainLeftMusicListFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new MainLeftMusicListFragment());
		}
		return (MainLeftMusicListFragment) instance.get(context);
	}

	private BaseActivity mActivity;
	private View backView, backView1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_right_music_list, null);
		initView(view);
		return view;
	}

	/**
	 * One shared listener serves both back views. getActivity is cast to BaseActivity at click
	 * time, so the host must be one.
	 */
	private void initView(View view) {
		backView = view.findViewById(R.id.back_btn);
		backView1 = view.findViewById(R.id.back_btn1);
		View.OnClickListener oc = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).resetMenuFragment();
			}
		};
		backView.setOnClickListener(oc);
		backView1.setOnClickListener(oc);

	}
}
