/*
 * Signs the user in through a third-party account. A platform button starts OAuth through the
 * activity's social controller. For SHARE_MEDIA.SINA, a non-empty uid from the result is posted
 * with the access token to the server on a background thread. The reply's user fields are then
 * stored through MyApp.setUserInfo and the menu fragment is reset. For SHARE_MEDIA.TENCENT the
 * callback only logs the returned key names. getInstance keeps one fragment per activity.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ConnectThirdPartyFragment extends BaseFragment{

	/* ****************************************调用第三方集成类部分**************************************************** */
	private static String LINK_QQ = "qq";
	/**
	 * Sent as the type parameter; only this value adds access_token to the request.
	 */
	private static String LINK_SINA = "sina";
	/* ****************************************调用第三方集成类部分**************************************************** */
	
	
	// 单例模式实现
		private static Map<Context, BaseFragment> instance;
		/**
		 * One fragment per Activity: destroyed activities are pruned first, and every key is cast
		 * to Activity.
		 */
		public static ConnectThirdPartyFragment getInstance(Context context) {
			if (ConnectThirdPartyFragment.instance == null)
				ConnectThirdPartyFragment.instance = new HashMap<Context, BaseFragment>();
			for (Iterator<Context> it = ConnectThirdPartyFragment.instance.keySet().iterator(); it.hasNext();)
				if (((Activity) it.next()).isDestroyed()) it.remove();
			if (ConnectThirdPartyFragment.instance.get(context) == null)
				ConnectThirdPartyFragment.instance.put(context, new ConnectThirdPartyFragment());
			return (ConnectThirdPartyFragment) ConnectThirdPartyFragment.instance.get(context);
		}
		private BaseActivity mActivity;
		
		
		/* ****************************************生命周期******************************************* */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Cached for toasts and for reaching the activity's social controller.
			mActivity = (BaseActivity) getActivity();
		}
		/* ****************************************生命周期******************************************* */
		

		/* ****************************************生成fragment布局********************************** */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_connect_third_party, null);
			initView(view);
			return view;
		}

		private void initView(View view){
			view.findViewById(R.id.back).setOnClickListener(this);
			view.findViewById(R.id.link_sina).setOnClickListener(this);
			view.findViewById(R.id.link_qq).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.back:
				mActivity.resetMenuFragment();
				break;
				
			case R.id.link_sina:
				linkPlatform(SHARE_MEDIA.SINA);
				break;
			case R.id.link_qq:
				// The link_qq button maps to SHARE_MEDIA.TENCENT, whose completion only logs.
				linkPlatform(SHARE_MEDIA.TENCENT);
				break;
			default:
				break;
			}
		}
		/* ****************************************生成fragment布局********************************** */
		
		
		/* ****************************************请求接口********************************** */
		private void linkQQ(){
			mActivity.getmController().getPlatformInfo(mActivity, SHARE_MEDIA.TENCENT, new SocializeListeners.UMDataListener() {
	             @Override
	             public void onStart() {
	                 Toast.makeText(mActivity, "获取平台数据开始...", Toast.LENGTH_SHORT).show();
	             }

	             @Override
	             public void onComplete(int status, Map<String, Object> info) {
	                 if(status == 200 && info != null){
	                     StringBuilder sb = new StringBuilder();
	                     Set<String> keys = info.keySet();
	                     for(String key : keys){
	                         sb.append(key+"="+info.get(key).toString()+"\r\n");
	                     }
	                 }
	             }
	         });
		}
		
		/**
		 * media is captured, so onComplete branches on the platform that was requested rather than
		 * on the platform argument the callback receives.
		 */
		private void linkPlatform(final SHARE_MEDIA media){
			mActivity.getmController().doOauthVerify(mActivity, media, new SocializeListeners.UMAuthListener() {
				
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					Toast.makeText( mActivity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onComplete(Bundle values, SHARE_MEDIA platform) {
					if(media == SHARE_MEDIA.SINA){	// 新浪
						// 获取相关授权信息,可以做一些相关的操作，统一接口调用如下：
						Object uidValue = values != null ? values.get("uid") : null;
						String uid = uidValue != null ? uidValue.toString() : null;
						if(values != null && !TextUtils.isEmpty(uid)){
							connectThirdParty(LINK_SINA, uid, values.get("access_token").toString());
						} else{
							String text = "微博授权失败";
							String code = values != null ? values.getString("code") : null;
							if (!TextUtils.isEmpty(code)) {
								text += "\nObtained the code: " + code;
							}
							Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
						}
					}
					if(media == SHARE_MEDIA.TENCENT){	// qq
						// 只记录键名，不记录授权令牌
						LOG.e("values : " + values.keySet());
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
					// A cancelled authorization only shows a toast; nothing is posted.
					Toast.makeText(mActivity, "授权取消", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onStart(SHARE_MEDIA platform) {
					
				}
			});
		}
		
		private void connectThirdParty(final String linkType, final String uid, final String accessToken){
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("type", linkType);
					map.put("uid", uid);
					// The token is added only for LINK_SINA; other types post just type and uid.
					if(LINK_SINA.equals(linkType))
						map.put("access_token", accessToken);
					
					String data = null;
					try {
						data = HttpRequestUtil
								.getHttpResponseStr(
										1,
										"https://api.radio-service.example/index.php?m=user&a=connectThirdParty",
										null, map);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Null when the request threw. Parsing null fails in both tries below, so the
					// generic toast is shown.
					return data;
				}

				@Override
				protected void onPostExecute(String result) {

					try {
						JSONObject json = new JSONObject(result);
						// A success reply carries data as an array whose first object holds id,
						// nickname, loginname and session_id. If data is not an array,
						// optJSONArray returns null and the chained call throws into the catch.
						JSONObject dataObj = json.optJSONArray("data").optJSONObject(0);
						String userId = dataObj.optString("id");
						String nickName = dataObj.optString("nickname");
						String loginName = dataObj.optString("loginname");
						String sessionId = dataObj.optString("session_id");
						// Stores the parsed fields, passing null as the fourth argument, then
						// resets the menu fragment.
						MyApp.get().setUserInfo(userId, nickName, loginName, null, sessionId);
						((BaseActivity) getActivity()).resetMenuFragment();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							// An error reply carries data as an object, and its msg string is
							// shown. If this parse also fails, the generic login-failure toast is
							// shown instead.
							JSONObject json = new JSONObject(result);
							JSONObject dataObj = json.optJSONObject("data");
							Toast.makeText(mActivity, dataObj.optString("msg"), Toast.LENGTH_SHORT).show();
						} catch (Exception e1) {
							e1.printStackTrace();
							
							Toast.makeText(mActivity, "登陆失败，请稍后重试！", Toast.LENGTH_SHORT).show();
						}
					}
				}

			}.execute();
		}
		/* ****************************************请求接口********************************** */
}
