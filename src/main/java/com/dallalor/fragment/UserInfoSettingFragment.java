/*
 * Shows and edits the signed-in user's account settings: nickname, head picture, password and
 * links to Sina Weibo and QQ accounts. `getInstance` hands out one fragment per Activity. On
 * creation the fragment asks the server whether the nickname may be changed, then shows either the
 * name label or the edit panel. Each network call runs in an `AsyncTask` and posts form fields
 * built from `MyApp`'s stored session. Its `onPostExecute` parses the JSON reply on the UI thread
 * and reports the outcome with a Toast. Both third-party logins end in `bindAccount`, which posts
 * the external uid to the server.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoSettingFragment extends BaseFragment {

    /**
     * Cache of fragments keyed by the Context passed to `getInstance`; created lazily on the first
     * call and pruned of destroyed activities on every call.
     */
    private static Map<Context, BaseFragment> instance;
    private View parentView;
    private TextView vipTV, userName;
    private BaseActivity mActivity;
    private ImageView userHeadPic;
    /**
     * Static, so the flag is shared by every instance and outlives any single fragment. Once the
     * server allows a nickname change, later fragments skip the check in `onCreate`.
     */
    private static boolean isEditNickName = false;

    /**
     * Returns the same fragment for repeated calls with one Context. For example, two calls from
     * activity A yield one instance; after A is destroyed, the next call from any activity removes
     * A's entry before looking up its own key.
     */
    public static UserInfoSettingFragment getInstance(Context context) {
        if (instance == null) {
            instance = new HashMap<Context, BaseFragment>();
        }
        // Every key is cast to Activity, so only Activity contexts may be passed in.
        for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
            if (((Activity) it.next()).isDestroyed()) it.remove();
        if (instance.get(context) == null) {
            instance.put(context, new UserInfoSettingFragment());
        }
        return (UserInfoSettingFragment) instance.get(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        // Skips the server check when an earlier reply has already enabled editing.
        if (!isEditNickName) {
            // The check is posted to the main-thread handler rather than run inline, so it starts
            // after the current lifecycle callback returns. Its result touches `parentView`, which
            // only `initView` sets.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    checkModifyNick();
                }
            });
        }
    }

    /**
     * Asks the server whether this user may still change the nickname, sending `uid` and
     * `session_id`. It then refreshes the panel visibility with `resetNickName`.
     */
    private void checkModifyNick() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", MyApp.get().getUserID());
                params.put("session_id", MyApp.get().getSessionID());
                String data = null;
                try {
                    data = HttpRequestUtil
                        .getHttpResponseStr(
                            1,
                            "https://api.soundapp.example/index.php?m=user&a=checkModifyNick",
                            null,
                            params);
                } catch (Exception e) {
                    // On a network failure `data` stays null, and `onPostExecute` receives null.
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject js = new JSONObject(result);
                    // Only a `data` field equal to the string "true` enables editing; a missing
                    // field defaults to "false". No branch sets the flag back to false, so a
                    // negative reply leaves an earlier true in place.
                    if ("true".equals(js.optString("data", "false"))) {
                        isEditNickName = true;
                        resetNickName();
                    } else {
                        resetNickName();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resetNickName();
                }
            }

        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.fragment_user_info, null);
        initView(view);
        return view;
    }

    /**
     * Keeps the root in `parentView` for later lookups. Every clickable control routes to this
     * fragment's `onClick`.
     */
    private void initView(View view) {
        parentView = view;
        view.findViewById(R.id.back).setOnClickListener(this);
        vipTV = (TextView) view.findViewById(R.id.user_vip);
        userName = (TextView) view.findViewById(R.id.user_name);
        userHeadPic = (ImageView) view.findViewById(R.id.user_head_pic);
        userHeadPic.setOnClickListener(this);
        view.findViewById(R.id.link_sina).setOnClickListener(this);
        view.findViewById(R.id.link_qq).setOnClickListener(this);
        view.findViewById(R.id.reset_password).setOnClickListener(this);
        view.findViewById(R.id.safty_setting).setOnClickListener(this);
        view.findViewById(R.id.login_out_btn).setOnClickListener(this);
        view.findViewById(R.id.set_nick_name_btn).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // Each time the fragment returns to the foreground, the panel state and the profile fields
        // are reloaded from `MyApp`, so changes made in other screens show up.
        resetNickName();
        ImageLoader.getInstance().displayImage(MyApp.get().getUserHeadPicUrl(), userHeadPic);
        userName.setText(MyApp.get().getUserNickName());
        if (null != MyApp.get().getVipData() && !MyApp.get().getVipData().equals("null"))
            vipTV.setText(MyApp.get().getVipData().getName());
        super.onResume();
    }

    /**
     * Shows exactly one of the edit panel and the plain name label, chosen by the static flag.
     */
    private void resetNickName() {
        if (isEditNickName) {
            parentView.findViewById(R.id.reset_nick_name_panel).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.user_name).setVisibility(View.GONE);
        } else {
            parentView.findViewById(R.id.reset_nick_name_panel).setVisibility(View.GONE);
            parentView.findViewById(R.id.user_name).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The emptiness test trims the input, but the untrimmed text is sent. For example, "  bob "
     * passes and is posted with its spaces.
     */
    private void setNickName() {
        final EditText et = (EditText) parentView.findViewById(R.id.user_name_edit);
        final String nickName = et.getText().toString();
        if ("".equals(et.getText().toString().trim())) {
            Toast.makeText(mActivity, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("nickname", nickName);
                paramsMap.put("session_id", MyApp.get().getSessionID());
                paramsMap.put("uid", MyApp.get().getUserID());
                String data = null;
                try {
                    data = HttpRequestUtil.getHttpResponseStr(
                        1,
                        "https://api.soundapp.example/index.php?m=user&a=modify_base",
                        null,
                        paramsMap);
                    LOG.e("reset : " + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject js = new JSONObject(result);
                    // On success the panel is hidden, editing is turned off and the local nickname
                    // is updated. The menu is then replaced with `LoginFragment`. Any other `data`
                    // value is reported as a name already in use.
                    if ("true".equals(js.optString("data"))) {
                        parentView.findViewById(R.id.reset_nick_name_panel).setVisibility(View.GONE);
                        isEditNickName = false;
                        MyApp.get().setUserNickName(nickName);
                        mActivity.replaceMenuFragment(LoginFragment.getInstance(mActivity));
                    } else {
                        Toast.makeText(mActivity, "昵称已被使用，请更换", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed before every click is handled, whichever control was tapped.
        mActivity.closeKeyboard();
        switch (v.getId()) {
            case R.id.back:
                mActivity.resetMenuFragment();
                break;
            case R.id.link_sina:
                mActivity.authSina(new AuthListener());
                break;
            case R.id.link_qq:
                bindQQ();
                break;
            case R.id.user_head_pic:
                mActivity.replaceMenuFragment(UserHeadSettingFragment.getInstance(mActivity));
                break;
            case R.id.set_nick_name_btn:
                setNickName();
                break;
            case R.id.reset_password:
                mActivity.replaceMenuFragment(ResetPassFragment.getInstance(mActivity));
                break;
            case R.id.safty_setting:
                openSaftySetting();
                break;
            case R.id.login_out_btn:
                // Logout clears the stored user info before the menu and right-hand fragment are
                // reset, so those resets see a signed-out state. The title is changed only when
                // hosted by `MainActivity`.
                MyApp.get().clearUserInfo();
                mActivity.resetMenuFragment();
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).getMainTopFragment().setTitle("诠音");
                }
                mActivity.resetRightFragmentData();
                break;
        }
    }

    /**
     * Starts QQ OAuth through the Umeng social service. Only a completed authorization with a
     * non-empty uid goes on to fetch the profile; an error callback does nothing.
     */
    private void bindQQ() {
        UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL)
            .doOauthVerify(mActivity, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {

                @Override
                public void onError(SocializeException arg0, SHARE_MEDIA arg1) {
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA arg1) {
                    String uid = value != null ? value.getString("uid") : null;
                    if (value != null && !TextUtils.isEmpty(uid)) {
                        getQQInfo();
                    } else {
                        Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA arg0) {
                    Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart(SHARE_MEDIA arg0) {
                    Toast.makeText(mActivity, "授权开始", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Fetches the QQ profile and binds by its `openid`. It requires status 200 and a non-null
     * `openid`, and passes no access token.
     */
    private void getQQInfo() {
        UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL)
            .getPlatformInfo(mActivity, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {

                @Override
                public void onStart() {
                    Toast.makeText(mActivity, "授权成功，正在绑定账号", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(int status, Map<String, Object> info) {
                    LOG.e("info : " + info);
                    if (status == 200 && info != null && info.get("openid") != null) {
                        bindAccount("qq", info.get("openid").toString(), null);
                    } else {
                        Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                    }
                }

            });
    }

    /**
     * Posts the stored login name and password with the platform type and external uid;
     * `access_token` is added only when non-null. Exceptions are swallowed, so a failed request
     * yields a null result.
     */
    private void bindAccount(final String type, final String uid, final String access_token) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String data = null;
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("username", MyApp.get().getUserLoginName());
                paramsMap.put("pwd", MyApp.get().getUserPwd());
                paramsMap.put("type", type);
                paramsMap.put("uid", uid);
                if (access_token != null) {
                    paramsMap.put("access_token", access_token);
                }

                try {
                    data = HttpRequestUtil.getHttpResponseStr(
                        1,
                        "https://api.soundapp.example/index.php?m=user&a=bindAccount",
                        null,
                        paramsMap);
                    LOG.e("BIND_ACCOUNT : " + data);
                } catch (Exception e) {
                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // success is signalled by "data" being an array; otherwise it carries an error message
                    JSONObject js = new JSONObject(result);
                    // Success requires `data` to be an array with at least one object.
                    // `getJSONObject(0)` throws on an empty array, which is then treated as a
                    // failure.
                    JSONArray arr = js.getJSONArray("data");
                    arr.getJSONObject(0);
                    Toast.makeText(mActivity, "绑定成功！", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Fallback for failures: the server's own message is read from `data.msg`. If
                    // that cannot be parsed either, which includes a null result, a generic
                    // message is shown.
                    try {
                        JSONObject js = new JSONObject(result);
                        String msg = js.getJSONObject("data").getString("msg");
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e2) {
                        Toast.makeText(mActivity, "绑定失败，未知原因！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows a one-button notice pointing to the web site. Both listener callbacks only dismiss the
     * dialog, and touches outside it are ignored.
     */
    private void openSaftySetting() {
        final DefaultDialog dialog = new DefaultDialog(mActivity, R.style.MyDialog);
        dialog.setSubmit("确认").setShowCancel(false)
            .setContent("请于网页端进行设置,访问\nhttp://www.soundapp.example").setDialogListener(new DialogListener() {

                @Override
                public void submit() {
                    dialog.dismiss();
                }

                @Override
                public void cancel() {
                    dialog.dismiss();
                }
            });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Receives the Sina Weibo authorization result requested by `authSina` in the click handler.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            final Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a session the SDK reports as valid is bound, passing both the Weibo uid and its
            // token to `bindAccount` as type "sina".
            if (mAccessToken.isSessionValid()) {
                bindAccount("sina", mAccessToken.getUid(), mAccessToken.getToken());
            } else {
                Toast.makeText(mActivity, "授权失败！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(mActivity, "授权取消！", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onWeiboException(WeiboException arg0) {
            Toast.makeText(mActivity, "授权失败！", Toast.LENGTH_SHORT).show();
        }
    }

}
