/*
 * Top bar that shows a title and back, home and search controls. Apart from search, it wires no
 * behaviour of its own: the host uses the getters to attach listeners and change icons. One
 * instance is kept per host activity.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallalor.R;
import com.dallalor.activities.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainTopFragment extends BaseFragment {
	private static Map<Context, BaseFragment> instance;
	/**
	 * Removes entries for destroyed activities before the lookup, so each key must be an Activity.
	 */
	public static MainTopFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new MainTopFragment());
		}
		return (MainTopFragment) instance.get(context);
	}
	
	private RelativeLayout backRL;
	private RelativeLayout homeRL;
	private TextView consoleTV;
	private ImageView searchIV;
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
    }  
  
    @Override  
    public View onCreateView(  
            LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.fragment_top, null);
        initView(view);
        return view;  
    }

	private void initView(View view) {
		backRL = (RelativeLayout) view.findViewById(R.id.back_btn);
		homeRL = (RelativeLayout) view.findViewById(R.id.home_btn);
		consoleTV = (TextView) view.findViewById(R.id.console_title);
		searchIV = (ImageView) view.findViewById(R.id.search_btn);
		searchIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The search button does nothing unless the host is a MainActivity.
				if(getActivity() instanceof MainActivity){
					((MainActivity)getActivity()).startSearch();
				}
			}
		});
	}

	/**
	 * The fields are set only in initView, so setTitle and the getters work only after
	 * onCreateView has run. Before that they return or use null.
	 */
	public void setTitle(String str) {
		consoleTV.setText(str);
	}
	
	public RelativeLayout getBackRL() {
		return backRL;
	}

	public RelativeLayout getHomeRL() {
		return homeRL;
	}

	/**
	 * Looks up the icon inside the back layout on each call, so it relies on the layout containing
	 * R.id.back_image.
	 */
	public ImageView getBackIV() {
		return (ImageView) backRL.findViewById(R.id.back_image);
	}

	public ImageView getHomeIV() {
		return (ImageView) homeRL.findViewById(R.id.home_image);
	}

	public TextView getConsoleTV() {
		return consoleTV;
	}

	public ImageView getSearchIV() {
		return searchIV;
	}
}
