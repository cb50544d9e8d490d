/*
 * Login screen shown in the host activity's menu area. It signs a user in with a typed username
 * and password or through Weibo or QQ authorization, and on success stores the session in MyApp
 * and refreshes the host's menu, right-side data and player title. Each path ends in an AsyncTask
 * that posts a form off the main thread and then parses the JSON reply in onPostExecute on the
 * main thread. QQ sign-in runs in two steps: authorization, then a profile lookup whose openid
 * becomes the uid sent to the server.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.activities.MainActivity;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
	/**
	 * Holds one fragment per host context. An entry is dropped only when a later getInstance call
	 * finds its activity destroyed.
	 */
	private static Map<Context, BaseFragment> instance;

	/**
	 * Every stored key is cast to Activity before the lookup, so callers must pass an Activity.
	 * For example, a recreated activity is a new key and gets a fresh fragment, while the
	 * destroyed activity's entry is removed during that same call.
	 */
	public static LoginFragment getInstance(Context context) {
		if (instance == null) {
			instance = new HashMap<Context, BaseFragment>();
		}
		for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
			if (((Activity) it.next()).isDestroyed()) it.remove();
		if (instance.get(context) == null) {
			instance.put(context, new LoginFragment());
		}
		return (LoginFragment) instance.get(context);
	}

	/**
	 * Captured in onCreate and used for toasts, dialogs and navigation, including from async
	 * callbacks.
	 */
	private BaseActivity mActivity;
	private TextView userNameTV, passwordTV;
	private TextView registNewTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public void onResume() {
		// Views already exist here because onCreateView runs before onResume. Clearing the fields
		// keeps earlier input from showing when a cached fragment is shown again.
		userNameTV.setText("");
		passwordTV.setText("");
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		userNameTV = (TextView) view.findViewById(R.id.user_name);
		passwordTV = (TextView) view.findViewById(R.id.user_pass);
		registNewTV = (TextView) view.findViewById(R.id.regist_tv);
		registNewTV.setOnClickListener(this);
		view.findViewById(R.id.login_btn).setOnClickListener(this);
		view.findViewById(R.id.find_pass_btn).setOnClickListener(this);
		view.findViewById(R.id.find_pass_btn).setOnClickListener(this);
		view.findViewById(R.id.login_back).setOnClickListener(this);
		view.findViewById(R.id.login_sina).setOnClickListener(this);
		view.findViewById(R.id.login_qq).setOnClickListener(this);
	}

	/**
	 * Nothing is sent unless both values are non-empty. The request runs in doInBackground, and
	 * all UI work happens in onPostExecute.
	 */
	private void login(final String userName, final String userPass) {
		if (!"".equals(userName) && !"".equals(userPass)) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("username", userName);
					map.put("pwd", userPass);
					String result = null;
					// Any request failure leaves result null, which onPostExecute reports as an
					// unresponsive server.
					try {
						result = HttpRequestUtil
								.getHttpResponseStr(
										1,
										"https://api.music-site.example/index.php?m=user&a=login",
										null, map);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return result;
				}

				protected void onPostExecute(String result) {
					if (result != null) {
						try {
							JSONObject jb = new JSONObject(result);

							// A reply counts as success when "data" is an array whose first
							// element is the user record. If "data" is an object instead,
							// optJSONArray returns null and this chained call throws, so control
							// moves to the catch that reads the error message.
							JSONObject dataObj = jb.optJSONArray("data")
									.optJSONObject(0);
							String userId = dataObj.optString("id");
							String nickName = dataObj.optString("nickname");
							String loginName = dataObj.optString("loginname");
							String sessionId = dataObj.optString("session_id");
							MyApp.get().setUserInfo(userId, nickName,
									loginName, userPass, sessionId);
							MyApp.get().setFavRadio(true);
							if (getActivity() instanceof MainActivity) {
								// Posting to a Handler runs the title update after the current
								// main-thread work, not inline.
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										((MainActivity) getActivity())
												.getPlayerFragment()
												.setVIPTitle();
									}
								});
							}
							LOG.e("isNickNameEdit : "
									+ MyApp.get().isNickNameEdit());
							// The flag is read here and cleared below on both branches. In the
							// prompt, submit opens nickname settings and cancel restores the
							// default menu, and each choice dismisses the dialog.
							if (MyApp.get().isNickNameEdit()) {
								final DefaultDialog dialog = new DefaultDialog(
										mActivity, R.style.MyDialog);
								DialogListener dialogListener = new DialogListener() {

									@Override
									public void submit() {
										((BaseActivity) getActivity())
												.replaceMenuFragment(UserInfoSettingFragment
														.getInstance(mActivity));
										dialog.dismiss();
									}

									@Override
									public void cancel() {
										((BaseActivity) getActivity())
												.resetMenuFragment();
										dialog.dismiss();
									}
								};
								dialog.setCanceledOnTouchOutside(false);
								dialog.setContent("是否立刻设定昵称?")
										.setSubmit(
												LoginFragment.this
														.getString(R.string.ok))
										.setCancel(
												LoginFragment.this
														.getString(R.string.cancel))
										.setDialogListener(dialogListener);
								dialog.show();
							} else {
								((BaseActivity) getActivity())
										.resetMenuFragment();
							}
							MyApp.get().setNickNameEdit(false);
							((BaseActivity) getActivity())
									.resetRightFragmentData();
						} catch (Exception e) {
							// Handles an error reply: "data" is parsed as an object and its "msg"
							// becomes the toast text. If that parse fails too, a fixed
							// wrong-credentials message is shown.
							e.printStackTrace();
							String str = null;
							try {
								JSONObject jb = new JSONObject(result);
								JSONObject data = jb.optJSONObject("data");
								str = data.optString("msg", str);
							} catch (Exception e2) {
								e.printStackTrace();
								str = "用户名或密码错误，请重新登陆!";
							}
							Toast.makeText(mActivity, str, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(mActivity, "服务器未响应，请稍后重试！",
								Toast.LENGTH_SHORT).show();
					}
				}

			}.execute();
		} else {
			Toast.makeText(mActivity, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		mActivity.closeKeyboard();
		super.onPause();
	}

	/**
	 * Handles every view registered in initView. Ids not listed reach default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_back:
			mActivity.resetMenuFragment();
			break;
		case R.id.login_btn:
			mActivity.closeKeyboard();
			// Input is trimmed, so a field holding only spaces counts as empty and login rejects
			// it.
			login(userNameTV.getText().toString().trim(), passwordTV.getText()
					.toString().trim());
			break;
		case R.id.regist_tv:
			mActivity.replaceMenuFragment(RegistFragment.getInstance(mActivity));
			break;
		case R.id.find_pass_btn:
			openFindPass();
			break;
		case R.id.login_sina:
			mActivity.authSina(new AuthListener());
			break;
		case R.id.login_qq:
			loginQQ();
			break;
		default:
			break;
		}
	}

	/**
	 * Signs in with an external account. The callers here pass "qq" or "sina" as type, and
	 * access_token is added only when non-null, so QQ posts just type and uid. A null reply makes
	 * the JSONObject constructor throw, which ends in the generic failure toast.
	 */
	private void loginThirdParty(final String type, final String uid,
			final String access_token) {
		new AsyncTask<Void, Void, String>() {
			String data = null;

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", type);
				map.put("uid", uid);
				if (access_token != null)
					map.put("access_token", access_token);
				try {
					data = HttpRequestUtil.getHttpResponseStr(
							1, "https://api.music-site.example/index.php?m=user&a=connectThirdParty",
							null, map);
					LOG.e("third data : " + data);
				} catch (Exception e) {
				}
				return data;
			}

			protected void onPostExecute(String result) {
				// Unlike login, getString throws when any user field is missing, so a partial
				// record counts as a failure. The stored password is empty because none was typed.
				try {
					JSONObject jb = new JSONObject(result);
					JSONObject dataObj = jb.optJSONArray("data").optJSONObject(0);
					String userId = dataObj.getString("id");
					String nickName = dataObj.getString("nickname");
					String loginName = dataObj.getString("loginname");
					String sessionId = dataObj.getString("session_id");
					MyApp.get().setUserInfo(userId, nickName, loginName, "",
							sessionId);
					((BaseActivity) getActivity()).resetMenuFragment();
					MyApp.get().setFavRadio(true);
					if (getActivity() instanceof MainActivity) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								((MainActivity) getActivity())
										.getPlayerFragment().setVIPTitle();
							}
						});

					}

					((BaseActivity) getActivity()).resetRightFragmentData();
				} catch (Exception e) {
					// When data.msg is exactly "unbind", the external account has no linked user.
					// That case gets its own toast and returns before the generic message.
					try {
						if ("unbind".equals(new JSONObject(result)
								.getJSONObject("data").getString("msg"))) {
							Toast.makeText(mActivity, "该账户未绑定！",
									Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e1) {
					}
					Toast.makeText(mActivity, "登陆失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();

	}

	/**
	 * Step one of QQ sign-in. A completed authorization with a non-empty uid moves on to
	 * getQQInfo. A missing bundle, an empty uid or a cancel shows a failure toast.
	 */
	private void loginQQ() {
		UMServiceFactory
				.getUMSocialService("com.umeng.share", RequestType.SOCIAL)
				.doOauthVerify(mActivity, SHARE_MEDIA.QQ,
						new SocializeListeners.UMAuthListener() {
							@Override
							public void onError(SocializeException e,
									SHARE_MEDIA platform) {
							}

							@Override
							public void onComplete(Bundle value,
									SHARE_MEDIA platform) {
								String uid = value == null ? null : value.getString("uid");
								if (value != null && !TextUtils.isEmpty(uid)) {
									getQQInfo();
								} else {
									// 授权失败
									Toast.makeText(mActivity, "授权失败",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {
								Toast.makeText(mActivity, "授权失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onStart(SHARE_MEDIA platform) {
								Toast.makeText(mActivity, "授权开始",
										Toast.LENGTH_SHORT).show();
							}

						});
	}

	/**
	 * Step two of QQ sign-in. The profile's openid, not the authorization uid, is sent as the
	 * account id. Only status 200 with a non-null openid goes on to sign-in.
	 */
	private void getQQInfo() {
		UMServiceFactory
				.getUMSocialService("com.umeng.share", RequestType.SOCIAL)
				.getPlatformInfo(mActivity, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (status == 200 && info != null && info.get("openid") != null) {
							loginThirdParty("qq", info.get("openid").toString(),
									null);
						} else {
							Toast.makeText(mActivity, "授权失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onStart() {
						Toast.makeText(mActivity, "授权成功，正在登陆账号", Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * Password recovery is not done in the app. A dialog with one button points the user to the
	 * website, and both listener methods just dismiss it.
	 */
	private void openFindPass() {
		final DefaultDialog defaultDialog = new DefaultDialog(mActivity,
				R.style.MyDialog);
		defaultDialog.setSubmit("确认").setShowCancel(false)
				.setContent("请打开官方网站使用本功能\nhttp://www.music-site.example")
				.setDialogListener(new DialogListener() {

					@Override
					public void submit() {
						defaultDialog.dismiss();
					}

					@Override
					public void cancel() {
						defaultDialog.dismiss();
					}
				});
		defaultDialog.setCanceledOnTouchOutside(false);
		defaultDialog.show();
	}

	/**
	 * Handles the Weibo authorization result. The token parsed from the bundle is used only if its
	 * session is valid, and then its uid and token go to loginThirdParty as a "sina" login. An
	 * invalid token, a cancel or an SDK exception ends in a toast.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken mAccessToken;
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				loginThirdParty("sina", mAccessToken.getUid(),
						mAccessToken.getToken());
			} else {
				Toast.makeText(mActivity, "授权失败！", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(mActivity, "授权取消！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(mActivity, "授权失败！", Toast.LENGTH_SHORT).show();
		}
	}
}
