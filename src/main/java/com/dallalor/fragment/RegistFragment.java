/*
 * Shows a registration form that takes either a phone number or an email, chosen through a popup
 * on the registration-type label. getAuthCode requests a verification code for the entered number.
 * On success it starts a one-second timer that counts down on the send button and blocks new
 * requests until the countdown ends. registNP validates the fields locally against the current
 * registTag and posts username, password and code in an AsyncTask. On success it marks the
 * nickname as editable and switches the menu to LoginFragment. Click handlers, background tasks
 * and the timer share the isAuthClick and isRegisting flags.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistFragment extends BaseFragment {
    /**
     * Per-context cache used by getInstance. Entries for destroyed activities are pruned on each
     * call.
     */
    private static Map<Context, BaseFragment> instance;
    private BaseActivity mActivity;
    private View parentView;
    private TextView registType;
    private EditText phoneNoET;
    private EditText passET;
    private EditText repassET;
    private EditText messageAuthNpET;
    private TextView sendCodeBtn;

    /**
     * Chooses phone or email validation in registNP. The popup keeps it in step with the
     * registType view's tag.
     */
    private String registTag = "phone";

    /**
     * True from a successful code request until the countdown ends or a registration response
     * arrives. getAuthCode does nothing while it is set.
     */
    private boolean isAuthClick;
    /**
     * Guards against overlapping registration requests. Cleared when the response arrives and in
     * onResume.
     */
    private boolean isRegisting = false;

    /**
     * Returns one fragment per ctx and creates it on first use. Keys are cast to Activity while
     * destroyed ones are pruned, so ctx is expected to be an Activity.
     */
    public static RegistFragment getInstance(Context ctx) {
        if (instance == null) {
            instance = new HashMap<Context, BaseFragment>();
        }
        for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
            if (((Activity) it.next()).isDestroyed()) it.remove();
        if (instance.get(ctx) == null) {
            instance.put(ctx, new RegistFragment());
        }
        return (RegistFragment) instance.get(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        isAuthClick = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRegisting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_regist, null);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        parentView = rootView;
        rootView.findViewById(R.id.regist_back).setOnClickListener(this);
        rootView.findViewById(R.id.login_btn).setOnClickListener(this);
        rootView.findViewById(R.id.regist_btn).setOnClickListener(this);
        rootView.findViewById(R.id.find_pass_btn).setOnClickListener(this);

        registType = (TextView) rootView.findViewById(R.id.regist_type);
        registType.setOnClickListener(this);
        sendCodeBtn = (TextView) rootView.findViewById(R.id.resend_message_btn);
        sendCodeBtn.setOnClickListener(this);

        phoneNoET = (EditText) rootView.findViewById(R.id.phone_no);

        // Prefills the last 11 characters of the device number. A null or shorter number throws,
        // the exception is caught, and the field is left empty.
        try {
            String no = Utils.getNativePhoneNumber(getActivity());
            phoneNoET.setText(no.substring(no.length() - 11, no.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        messageAuthNpET = (EditText) rootView.findViewById(R.id.message_auth_np);
        passET = (EditText) rootView.findViewById(R.id.pass);
        repassET = (EditText) rootView.findViewById(R.id.re_pass);
    }

    private void showRegistTypePopup() {
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.popup_regist_type, null);

        // The popup is as wide as the measured width of the registration-type label it drops down
        // from.
        final PopupWindow popupWindow = new PopupWindow(convertView, parentView.findViewById(R.id.regist_type)
                .getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView registOtherType = (TextView) convertView.findViewById(R.id.regist_other_type);

        // The view's tag decides the mode. Any tag other than "phone", including no tag, is
        // handled as email mode here and in registNP.
        registTag = (String) (registType.getTag());
        if ("phone".equals(registTag)) {
            registOtherType.setText("邮箱号注册");
        } else {
            registOtherType.setText("手机号注册");
        }
        // Flips the label text and tag between phone and email, copies the new tag into registTag,
        // and closes the popup.
        registOtherType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "切换注册方式！", Toast.LENGTH_SHORT).show();
                if ("phone".equals(registTag)) {
                    registType.setText("邮箱号注册");
                    registType.setTag("email");
                } else {
                    registType.setText("手机号注册");
                    registType.setTag("phone");
                }
                registTag = (String) (registType.getTag());
                popupWindow.dismiss();
            }
        });

        // A background drawable plus focusable lets the popup take focus and be dismissed by a
        // touch outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(parentView.findViewById(R.id.regist_type), 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_type:
                showRegistTypePopup();
                break;
            case R.id.resend_message_btn:
                // The code is requested for the text in the phone field, whichever registration
                // mode is selected.
                getAuthCode(phoneNoET.getText().toString());
                break;
            case R.id.login_btn:
                mActivity.replaceMenuFragment(LoginFragment.getInstance(mActivity));
                break;
            case R.id.find_pass_btn:
                openFindPass();
                break;
            case R.id.regist_back:
                mActivity.resetMenuFragment();
                break;
            case R.id.regist_btn:
                registNP(phoneNoET.getText().toString(), passET.getText().toString(), repassET.getText().toString());
                break;
            default:
                break;
        }
    }

    private void getAuthCode(final String name) {
        if (isAuthClick) {
            return;
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String resultRet = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("no", name);
                map.put("type", "reg");
                String result = null;
                try {
                    result = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.audiohub.example/index.php?m=user&a=sendCheckCode", null, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A result exists only when the reply has code "200" and message "success"; it is
                // the data object serialized back to a string. Any other reply, a failed request
                // or a parse error returns null.
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if ("200".equals(jsonObj.optString("code")) && "success".equals(jsonObj.optString("message"))) {
                            JSONObject data = jsonObj.optJSONObject("data");
                            resultRet = data.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return resultRet;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result covers both a network failure and a rejected reply, so both show
                // the same toast.
                if (result == null || "".equals(result)) {
                    Toast.makeText(mActivity, "服务器未响应!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject data = new JSONObject(result);
                    // status is read as a string with default "0" and then converted. Only the
                    // value 1 starts the countdown.
                    int status = Integer.valueOf(data.optString("status", "0"));
                    if (status == 1) {
                        isAuthClick = true;
                        // A daemon timer. Its ticks run off the main thread, so label changes are
                        // posted to the main looper.
                        final Timer timer = new Timer(true);
                        // Counts down on the button until the code may be requested again
                        TimerTask task = new TimerTask() {
                            // Starts at 60 and drops by one each tick. Once it is below zero, the
                            // next tick cancels the timer, clears isAuthClick and restores the
                            // button text.
                            int time = 60;

                            @Override
                            public void run() {
                                if (time < 0) {
                                    timer.cancel();

                                    isAuthClick = false;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCodeBtn.setText("获取验证码");
                                        }
                                    });
                                } else {
                                    time--;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCodeBtn.setText(time + "后验证码失效");
                                        }
                                    });
                                }
                            }
                        };
                        // First tick after one second, then one per second, roughly a minute in
                        // total.
                        timer.schedule(task, 1000, 1000);
                    } else {
                        Toast.makeText(mActivity, "获取验证码失败!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    /**
     * Checks run in order: in-flight guard, empty fields, password match, then format for the
     * current registTag. A failure shows a toast and returns before any request is made.
     */
    private void registNP(final String name, final String pwd, String rePwd) {
        if (isRegisting) {
            return;
        }

        if ("".equals(name) || "".equals(pwd)) {
            if ("phone".equals(registTag)) {
                Toast.makeText(mActivity, "手机号、密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, "邮箱、密码不能为空", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // On a mismatch only the repeat field is cleared; the first password stays.
        if (!pwd.equals(rePwd)) {
            Toast.makeText(mActivity, "两次输入密码不同，请重新输入", Toast.LENGTH_SHORT).show();
            repassET.setText("");
            return;
        }
        if ("phone".equals(registTag)) {
            try {
                // Matches a fixed set of 3-character prefixes starting 13, 15, 17 or 18, followed
                // by exactly 8 digits. For example, 13912345678 matches and 14012345678 does not.
                Pattern p = Pattern.compile("^((17[0-9])|(13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
                Matcher m = p.matcher(name);
                if (!m.matches()) {
                    Toast.makeText(mActivity, "手机号格式不正确，请填写正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(mActivity, "手机号格式不正确，请填写正确手机号", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            try {
                Pattern p = Pattern
                        .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
                Matcher m = p.matcher(name);
                if (!m.matches()) {
                    Toast.makeText(mActivity, "邮箱格式不正确，请填写正确邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(mActivity, "邮箱格式不正确，请填写正确邮箱", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        isRegisting = true;
        // Read here on the main thread. The task only uses the captured string.
        final String checkCode = messageAuthNpET.getText().toString();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("username", name);
                map.put("pwd", pwd);
                map.put("checkcode", checkCode);

                try {
                    result = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.audiohub.example/index.php?m=user&a=register", null, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Both flags are cleared on any response, so a new code can be requested even
                // while a countdown is still running.
                isRegisting = false;

                isAuthClick = false;
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A null result or a missing data object throws here. The catch turns either
                    // case into the generic failure toast.
                    int status = jsonObj.optJSONObject("data").optInt("status", 0);
                    if (status == 1) {
                        Toast.makeText(mActivity, "注册成功，请登陆", Toast.LENGTH_SHORT).show();
                        // On success the app is flagged so the nickname can be edited, and then
                        // the menu switches to login.
                        MyApp.get().setNickNameEdit(true);
                        mActivity.replaceMenuFragment(LoginFragment.getInstance(mActivity));
                    } else {
                        // Shows the server's data.msg when present, otherwise a default failure
                        // text.
                        Toast.makeText(mActivity, jsonObj.optJSONObject("data").optString("msg", "注册失败!"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, "注册失败!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Shows a single-button notice that this feature is on the website. Both listener callbacks
     * only dismiss the dialog, and touches outside it do not close it.
     */
    private void openFindPass() {
        final DefaultDialog defaultDialog = new DefaultDialog(mActivity, R.style.MyDialog);
        defaultDialog.setSubmit("确认").setShowCancel(false).setContent("请打开悦声网使用本功能\nhttp://www.audiohub.example")
                .setDialogListener(new DialogListener() {
                    public void submit() {
                        defaultDialog.dismiss();
                    }

                    public void cancel() {
                        defaultDialog.dismiss();
                    }
                });
        defaultDialog.setCanceledOnTouchOutside(false);
        defaultDialog.show();
    }
}
