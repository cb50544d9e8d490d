/*
 * Lets the logged-in user change the password. Submit reads the old and new passwords, rejects an
 * empty one, and posts both with the session id and uid in a background task. When the reply's
 * data is "true", it saves the new password into MyApp's user info, clears both fields and pops
 * back.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class ResetPassFragment extends BaseFragment {

	// 单例模式实现
	private static Map<Context, BaseFragment> instance;
	public static ResetPassFragment getInstance(Context context) {
		if (ResetPassFragment.instance == null)
			ResetPassFragment.instance = new HashMap<Context, BaseFragment>();
		for (Iterator<Context> it = ResetPassFragment.instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (ResetPassFragment.instance.get(context) == null)
			ResetPassFragment.instance.put(context, new ResetPassFragment());
		return (ResetPassFragment) ResetPassFragment.instance.get(context);
	}
	private BaseActivity mActivity;
	private EditText oldPassET, newPassET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_pass, null);
		view.findViewById(R.id.give_up).setOnClickListener(this);
		view.findViewById(R.id.submit).setOnClickListener(this);
		oldPassET = (EditText) view.findViewById(R.id.old_pass);
		newPassET = (EditText) view.findViewById(R.id.new_pass);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is closed before either button is handled.
		mActivity.closeKeyboard();
		switch (v.getId()) {
		case R.id.give_up:
			mActivity.PopBack();
			break;
		case R.id.submit:
			resetPass(oldPassET.getText().toString(), newPassET.getText().toString());
			break;
		default:
			break;
		}
	}

	private void resetPass(final String oldPass, final String newPass) {
		// Only the empty string is rejected, so whitespace-only passwords are still sent.
		if ("".equals(oldPass) || "".equals(newPass)) {
			Toast.makeText(mActivity, "原密码、新密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("oldpwd", oldPass);
				paramsMap.put("pwd", newPass);
				paramsMap.put("session_id", MyApp.get().getSessionID());
				paramsMap.put("uid", MyApp.get().getUserID());
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(
						1,
						"https://api.soundapp.example/index.php?m=user&a=modify_base",
						null,
						paramsMap);
					LOG.e("reset pass : " + data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject js = new JSONObject(result);
					// Success needs data to be exactly "true". Any other reply is reported as a
					// wrong old password, and a null or unparsable reply ends in the catch.
					if ("true".equals(js.optString("data"))) {
						// Re-saves the user info unchanged except for the password, so the stored
						// credentials match the new one.
						MyApp.get().setUserInfo(MyApp.get().getUserID(), MyApp.get().getUserNickName(),
								MyApp.get().getUserLoginName(), newPass, MyApp.get().getSessionID());
						// Cleared because the fragment instance is cached and reused, and the old
						// input would otherwise show again.
						oldPassET.setText("");
						newPassET.setText("");
						Toast.makeText(mActivity, "密码修改成功", Toast.LENGTH_SHORT).show();
						mActivity.PopBack();
					} else {
						Toast.makeText(mActivity, "原密码错误，修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}
}
