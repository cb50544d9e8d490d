/*
 * Shows a VIP purchase screen where a seek bar picks a number of months and labels show the list
 * total and the discounted total. The charge button requests an order id from the server in an
 * AsyncTask. Its result either opens a PerchaseDialog carrying the order id, session, user id and
 * amount, or shows a failure toast. Every outcome of that request, and the callback handed to the
 * dialog, leads to updataVIPInfo. That method clears the app's cached VIP data, refetches it and
 * refreshes the player fragment's VIP title. The click path and the task share isPaying, so
 * repeated taps do not start another order request while one is pending.
 */
package com.dallalor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.activities.MainActivity;
import com.dallalor.data.VIPData;
import com.dallalor.dialog.PerchaseDialog;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PerchaseFragment extends BaseFragment {
    /**
     * Holds one fragment per host context. getInstance drops entries whose activity is destroyed
     * before it looks ctx up, so dead activities do not accumulate here.
     */
    private static Map<Context, BaseFragment> instance;
    private BaseActivity mActivity;

    /**
     * Monthly list price and discounted price, set in onCreateView. updateUI multiplies each of
     * them by monthNum.
     */
    private float oldFeeOne;
    private float newFeeOne;

    private TextView newFeeOneTV;
    private TextView oldFeeOneTV;
    private SeekBar seekBar;
    private TextView monthNumTV;
    private TextView chargeTV;
    private TextView chargeActrueTV;

    /**
     * Months chosen on the seek bar. The progress listener keeps it at 1 or more.
     */
    private int monthNum;
    /**
     * Set when an order request starts. Cleared when the response arrives or when the fragment
     * resumes.
     */
    private boolean isPaying = false;

    /**
     * Passed to PerchaseDialog as its parent handler. It adds no message handling of its own.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Returns the cached fragment for ctx and creates it on first use. Every key is cast to
     * Activity during the pruning pass, so ctx is expected to be an Activity.
     */
    public static PerchaseFragment getInstance(Context ctx) {
        if (instance == null) {
            instance = new HashMap<Context, BaseFragment>();
        }
        for (Iterator<Context> it = instance.keySet().iterator(); it.hasNext();)
            if (((Activity) it.next()).isDestroyed()) it.remove();
        if (instance.get(ctx) == null) {
            instance.put(ctx, new PerchaseFragment());
        }
        return (PerchaseFragment) instance.get(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perchase, null);
        // Prices and month count are reset each time the view is inflated, so a re-created view
        // starts at one month.
        oldFeeOne = 30;
        newFeeOne = 19;
        monthNum = 1;
        initView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the guard here lets the charge button start a new order after the user comes
        // back to this screen.
        isPaying = false;
    }

    private void initView(View rootView) {
        rootView.findViewById(R.id.perchase_back).setOnClickListener(this);
        rootView.findViewById(R.id.charge_btn).setOnClickListener(this);
        newFeeOneTV = (TextView) rootView.findViewById(R.id.newFeeOne);
        oldFeeOneTV = (TextView) rootView.findViewById(R.id.oldFeeOne);

        chargeTV = (TextView) rootView.findViewById(R.id.charge);
        monthNumTV = (TextView) rootView.findViewById(R.id.month_num);
        chargeActrueTV = (TextView) rootView.findViewById(R.id.charge_actrue);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is pushed back to 1. setProgress fires this listener again with 1,
                // and that call updates monthNum and the labels.
                if (progress < 1) {
                    seekBar.setProgress(1);
                } else {
                    monthNum = progress;
                    updateUI();
                }
            }
        });
        // Fills the labels once with the initial one-month values, before any seek bar change.
        updateUI();
    }

    /**
     * Example with the values from onCreateView and 3 months: the list total 30 × 3 shows 90.00
     * and the payable total 19 × 3 shows 57.00.
     */
    private void updateUI() {
        newFeeOneTV.setText(new DecimalFormat("0.00").format(newFeeOne));
        oldFeeOneTV.setText("原价：" + new DecimalFormat("0.00").format(oldFeeOne) + "/月");

        chargeTV.setText(new DecimalFormat("0.00").format(oldFeeOne * monthNum));
        monthNumTV.setText(monthNum + "");
        chargeActrueTV.setText(new DecimalFormat("0.00").format(newFeeOne * monthNum));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.perchase_back:
                mActivity.resetMenuFragment();
                break;
            case R.id.charge_btn:
                pay();
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order: login, then month count, then the in-flight guard. A failing check
     * returns before any request is made.
     */
    private void pay() {
        if (!MyApp.get().isLogin()) {
            Toast.makeText(mActivity, "请登陆后进行支付！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (monthNum < 1) {
            Toast.makeText(mActivity, "请选择付费月数！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPaying) {
            return;
        }
        isPaying = true;
        Toast.makeText(mActivity, "获取订单中", Toast.LENGTH_SHORT).show();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("session_id", MyApp.get().getSessionID());
                map.put("uid", MyApp.get().getUserID());
                // The amount is the raw float joined to a string, so 19 × 3 sends "57.0". The
                // dialog below receives the two-decimal form "57.00".
                map.put("count", newFeeOne * monthNum + "");
                try {
                    LOG.e("fee : " + map.get("count"));
                    // If this call throws, result stays null. Parsing null in onPostExecute then
                    // fails and is handled by its catch block.
                    result = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.audiohub.example/index.php?m=user&a=createOrder", null, map);
                    LOG.e("create orderid : " + result);
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread. The guard is cleared before parsing, so any outcome
                // allows another attempt.
                isPaying = false;
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // An empty data field or the literal "false" means no order was created.
                    if ("".equals(jsonObj.getString("data")) || "false".equals(jsonObj.getString("data"))) {
                        Toast.makeText(mActivity, "支付失败：无法生成订单。", Toast.LENGTH_SHORT).show();
                        updataVIPInfo();
                        return;
                    }
                    String orderID = jsonObj.getString("data");
                    LOG.e("orderID : " + orderID);

                    PerchaseDialog perchase = new PerchaseDialog(mActivity, R.style.MyDialog);
                    perchase.setParentHandler(handler);
                    // Hands the dialog a callback that refreshes VIP status. When the callback
                    // runs is up to the dialog.
                    perchase.setParentRunnable(new Runnable() {
                        @Override
                        public void run() {
                            LOG.e("-----------------------------------");
                            updataVIPInfo();
                        }
                    });
                    perchase.setPerchaseParams(orderID, MyApp.get().getSessionID(), MyApp.get().getUserID(),
                            new DecimalFormat("0.00").format(newFeeOne * monthNum));
                    perchase.show();
                    return;
                } catch (Exception e) {
                    // A null response, malformed JSON or a missing data field lands here, then
                    // falls through to the VIP refresh below.
                    Toast.makeText(mActivity, "支付失败：无法生成订单。", Toast.LENGTH_SHORT).show();
                }
                updataVIPInfo();
            }
        };
        task.execute();
    }

    private void updataVIPInfo() {
        // The cached VIP data is cleared before the request, so it stays null until onPostExecute
        // stores a result.
        MyApp.get().setVipData(null);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("uid", MyApp.get().getUserID());
                postParams.put("session_id", MyApp.get().getSessionID());
                try {
                    result = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.audiohub.example/index.php?m=user&a=getMyVipList", null, postParams);
                    LOG.e("vip data : " + result);
                } catch (Exception e) {
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // optJSONObject returns null when data is missing or is not an object.
                    // VIPData.createFromJsonObj receives that value unchanged.
                    JSONObject jsonObj = new JSONObject(result).optJSONObject("data");
                    MyApp.get().setVipData(VIPData.createFromJsonObj(jsonObj));
                    // Only a MainActivity host has a player fragment whose VIP title gets
                    // refreshed.
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).getPlayerFragment().setVIPTitle();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any parse or request failure, an empty VIPData replaces the cleared
                    // cache, so the app does not keep the null set at the start.
                    VIPData vip = new VIPData("", "", "");
                    MyApp.get().setVipData(vip);
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).getPlayerFragment().setVIPTitle();
                    }
                }
            }
        };
        task.execute();
    }
}
