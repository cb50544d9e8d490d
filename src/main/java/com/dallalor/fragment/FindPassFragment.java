/*
 * Drives the password-recovery screen. A clickable type label holds a tag that selects phone or
 * email recovery, and the user switches it through a dropdown popup. Back, resend, submit and
 * forget buttons all go through one onClick. Submit swaps the menu area to the confirm fragment
 * for the same activity. parentView is kept from onCreateView so the popup can find its anchor
 * later.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.R;
import com.dallalor.activities.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FindPassFragment extends BaseFragment{

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	/**
	 * Same per-activity lookup as the other fragments: destroyed activities are pruned, then an
	 * instance is created on first use.
	 */
	public static FindPassFragment getInstance(Context context) {
		if (FindPassFragment.instance == null)
			FindPassFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = FindPassFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (FindPassFragment.instance.get(context) == null)
			FindPassFragment.instance.put(context, new FindPassFragment());
		return (FindPassFragment) FindPassFragment.instance.get(context);
	}
	private TextView registType;
	private View parentView;
	private BaseActivity mActivity;
	
	/* ****************************************生命周期******************************************** */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}
	/* ****************************************生命周期******************************************** */
	
	/* ****************************************生成fragment布局************************************** */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find_pass, null);
		initView(view);
		return view;
	}

	private void initView(View view){
		// Kept so showRegistTypePopup can later measure regist_type and anchor the popup to it.
		parentView = view;
		registType = (TextView) view.findViewById(R.id.regist_type);
		registType.setOnClickListener(this);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.resend_message_btn).setOnClickListener(this);
		view.findViewById(R.id.submit).setOnClickListener(this);
		view.findViewById(R.id.forget_pass).setOnClickListener(this);
	}
	/* ****************************************生成fragment布局************************************** */
	
	@Override
	public void onResume() {
		super.onResume();
		
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.back:
				// Back pops the activity's fragment stack rather than swapping in another
				// fragment.
				mActivity.PopBack();
				break;
				
			case R.id.regist_type:
				showRegistTypePopup();
				break;
			case R.id.resend_message_btn:
				Toast.makeText(mActivity, "此功能暂未开发", Toast.LENGTH_SHORT).show();
				break;
			case R.id.submit:
				// Moves on to FindPassConfirmFragment's per-activity instance, then shows a toast.
				mActivity.replaceMenuFragment(FindPassConfirmFragment.getInstance(mActivity));
				Toast.makeText(mActivity, "此功能暂未开发,无法获取验证码", Toast.LENGTH_SHORT).show();
				break;
			case R.id.forget_pass:
				Toast.makeText(mActivity, "我觉得没意义", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
	}
	
	/* ****************************************弹出选择方式框********************************************* */
	private void showRegistTypePopup(){
		LayoutInflater mLayoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = mLayoutInflater.inflate(R.layout.popup_regist_type, null);
		// The popup takes the label's measured width, which is 0 before layout, and wraps its
		// content height.
		final PopupWindow popupWindow = new PopupWindow(convertView, parentView.findViewById(R.id.regist_type).getMeasuredWidth(),  ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final TextView registOtherType = (TextView) convertView.findViewById(R.id.regist_other_type);
		// The tag is read once, when the popup opens. "phone" offers the email option; any other
		// value, null included, offers the phone option.
		final String registTag = (String) registType.getTag();
		if("phone".equals(registTag)){
			registOtherType.setText("输入认证邮箱");
		} else{
			registOtherType.setText("输入认证手机号码");
		}
		registOtherType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mActivity, "切换验证方式！", Toast.LENGTH_SHORT).show();
				// Flips both the label text and its tag to the other mode, so the next popup
				// offers the reverse.
				if("phone".equals(registTag)){
					registType.setText("输入认证邮箱");
					registType.setTag("email");
				} else{
					registType.setText("输入认证手机号码");
					registType.setTag("phone");
				}
				popupWindow.dismiss();
			}
		});
		// A background drawable plus focus lets a touch outside the popup or the back key dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(parentView.findViewById(R.id.regist_type), 0, 0);
	}
	/* ****************************************弹出选择方式框********************************************* */
}
