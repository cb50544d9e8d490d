/*
 * Base activity for screens with a left menu and a right secondary menu in a sliding layout.
 * onCreate places the two menu fragments, configures social sharing and Weibo sign-in, builds two
 * network notice dialogs and, one message-loop turn later, registers a receiver for
 * "com.dallalor.activitymusic" broadcasts. That receiver turns a status extra into one of the
 * dialogs or a progress update for registered PlayPositionCallBack listeners. Commands go the
 * other way as "com.dallalor.servicemusic" broadcasts carrying a status and extras.
 * onActivityResult chains photo pick or camera capture into a square crop and routes QR scan
 * results. Playlists are shared through MyApp under integer keys: -1 is the temporary list and -3
 * the download list.
 */
package com.dallalor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.csms.cropimage.CropImageActivity;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.MusicData;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.dialog.GuidDialog;
import com.dallalor.fragment.AddFMListFragment;
import com.dallalor.fragment.MainRightFragment;
import com.dallalor.fragment.MenuFragment;
import com.dallalor.fragment.RadioRightMusicListFragment;
import com.dallalor.fragment.UserHeadConfirmSettingFragment;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses inherit the sliding menus, dialogs, receiver and helpers; the activity is also a
 * click listener that hands every click to both menu fragments.
 */
public class BaseActivity extends SlidingFragmentActivity implements View.OnClickListener {
    /**
     * Kept so resetMenuFragment can put this same instance back after replaceMenuFragment has
     * swapped in another fragment.
     */
    protected MenuFragment menuFragment;
    /**
     * Kept so resetRightFragment can restore it and resetRightFragmentData can refresh it.
     */
    private MainRightFragment mainRightFragment;
    /**
     * Each is built once in onCreate; the broadcast receiver only shows them, and their own
     * listeners dismiss them.
     */
    private DefaultDialog tgNoticeDialog, offNoticeDialog;
    private UMSocialService mController;
    /**
     * Request codes compared against requestCode in onActivityResult; PHOTO_PICKED_WITH_DATA,
     * CAMERA_WITH_DATA and QR_SCAN each have a branch there.
     */
    public final static int PHOTO_PICKED_WITH_DATA = 1001;
    public final static int PHOTO_CROP_COMPLETE = 1002;
    public final static int CAMERA_WITH_DATA = 1003;
    public final static int QR_SCAN = 1004;
    public final static int QR_SCAN_FAILED = 1005;
    /**
     * Private request code for the crop screen started from onActivityResult itself; its result
     * comes back to the CROP_IN_MAIN_ACTIVITY branch.
     */
    private final int CROP_IN_MAIN_ACTIVITY = 10000;
    private BaseBroadcastReceiver mBaseBroadcastReceiver;
    /**
     * Listeners for playback progress; add and remove keep each listener in the list at most once,
     * and the receiver calls them on the main thread.
     */
    private List<PlayPositionCallBack> playPositionCallBacks = new ArrayList<BaseActivity.PlayPositionCallBack>();

    /**
	 * 新浪分享用拥有
	 */
    private IWeiboShareAPI     mWeiboShareAPI;

	private WeiboAuth mWeiboAuth;

	/** 注意：SsoHandler 仅当 SDK 支持 SSO 时有效 */
	private SsoHandler mSsoHandler;

	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the
	 * main looper; it defers the fragment swap after a QR scan.
	 */
	private Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left menu container must be set before the transaction below puts menuFragment into
        // menu_frame.
        setBehindContentView(R.layout.menu_frame);

        // mController must exist before openSSO, which configures it.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        openSSO();
        // set the Behind View

        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        menuFragment = MenuFragment.getInstance(this);
        mainRightFragment = MainRightFragment.getInstance(this);
        // Both menus go in one transaction; commit is asynchronous, so the fragment views are
        // built after onCreate has finished configuring the menu.
        t.replace(R.id.menu_frame, menuFragment).replace(R.id.right_frame, mainRightFragment).commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow_l);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Fades the menu behind the content by 0.35 while it slides.
        sm.setFadeDegree(0.35f);
        // LEFT_RIGHT enables both menus; the secondary one gets its own layout and right-side
        // shadow below.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setSecondaryMenu(R.layout.right_frame);
        sm.setSecondaryShadowDrawable(R.drawable.shadow_r);
        // With margin touch mode only a swipe starting at the screen edge opens a menu, so
        // gestures inside the content are not taken by the menu.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                // The guide appears at most once, because the flag is cleared before showing, and
                // only when the right (secondary) menu was the one opened.
                if (MyApp.get().isFirstAdd() && getSlidingMenu().getSecondaryMenu().isShown()) {
                    MyApp.get().setFirstAdd(false);
                    // Posting defers creating the dialog until the open callback has returned.
                    new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							GuidDialog guidDialog = new GuidDialog(BaseActivity.this, R.style.Transparent);
					        guidDialog.setFirst("isFirstAdd");
					        guidDialog.show();
						}
					});
                }

            }
        });
        initTgNoticeDialog();

        initOffNoticeDialog();
        // Receiver registration waits one message-loop turn after onCreate; onDestroy unregisters
        // it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                initBaseBroadcastReceiver();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session; onPause below ends it, so the two calls stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Sets up QQ, WeChat moments, QZone and Tencent Weibo SSO on mController, then builds the
     * Weibo auth object with its scope list, the SSO handler and the share API.
     */
    private void openSSO() {
        mController.setAppWebSite(SHARE_MEDIA.QZONE, "http://www.musicapp.example/");
        // 添加QQ支持, 并且设置QQ分享内容的target url
        mController.getConfig().supportQQPlatform(this, "YOUR_QQ_APP_ID", "http://www.musicapp.example/");
        // 支持微信朋友圈
        mController.getConfig().supportWXCirclePlatform(this, getString(R.string.weixin_id), "http://www.musicapp.example");
        
        mController.getConfig().openQQZoneSso();
        mController.getConfig().openTencentWBSso();
        mController.getConfig().setTencentWBSsoHandler(new TencentWBSsoHandler());
        mController.getConfig().setSsoHandler(new QZoneSsoHandler(this));
        
        
		// 创建微博实例
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://app.musicapp.example/sina_success.htm", "email,direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
				+ "follow_app_official_microblog,"
				+ "invitation_write");
		// This handler is used by authSina to start sign-in and by onActivityResult to deliver its
		// result.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // The app registers with the Weibo client only when that client is installed.
        if(mWeiboShareAPI.isWeiboAppInstalled()){
        	mWeiboShareAPI.registerApp();  // 将应用注册到微博客户端
        }


    }

    /**
     * @return the mSsoHandler
     */
    public SsoHandler getmSsoHandler() {
		return mSsoHandler;
	}

	/**
     * 登录新浪微博
     * 
     */
    public void authSina(WeiboAuthListener weiboAuthListener) {
    	// The sign-in result returns through onActivityResult, which passes each result to
    	// mSsoHandler.authorizeCallBack before its own handling.
    	mSsoHandler.authorize(weiboAuthListener);
        
    }

    /**
     * Listens for the one action that the receiver also checks; it must stay paired with the
     * unregister in onDestroy.
     */
    private void initBaseBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dallalor.activitymusic");
        mBaseBroadcastReceiver = new BaseBroadcastReceiver();
        registerReceiver(mBaseBroadcastReceiver, intentFilter);
    }

    /**
     * Goes on the back stack so PopBack can return to the previous menu; commitAllowingStateLoss
     * lets it run after state is saved, e.g. from the crop result, at the cost of losing the
     * change if the state is restored.
     */
    public void replaceMenuFragment(Fragment fragment) {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, fragment).addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * No back stack entry, and plain commit throws IllegalStateException if it runs after the
     * activity state is saved.
     */
    public void replaceRightFragment(Fragment fragment) {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.right_frame, fragment).commit();
    }

    /**
     * Restores the kept menu instance and refreshes its head picture, e.g. after a new head image
     * was confirmed.
     */
    public void resetMenuFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
        menuFragment.updataHeadPic();
    }

    public void resetRightFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.right_frame, mainRightFragment).commit();
    }

    /**
     * Requires login and a non-empty listen URL footer; the toast reports added or already present
     * from the -3 list, and the status 10 broadcast is sent in both cases.
     */
    public void downloadMusic(MusicData musicData) {
        if (!MyApp.get().isLogin()) {// 没登陆
            Toast.makeText(this, "请登陆!", Toast.LENGTH_SHORT).show();
            return;
        }
        if(null == musicData || null == musicData.getListenURLFooterAndServerID() || "".equals(musicData.getListenURLFooterAndServerID())){
            return;
        }
        // -3 为下载列表
        if(!MyApp.get().checkExistMusicData(MyApp.get().getRadioMusicDatas(-3), musicData)){
            Toast.makeText(this, "已添加至下载列表！", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "此歌曲已存在下载列表!", Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent("com.dallalor.servicemusic");
        intent.putExtra("status", 10);
        intent.putExtra("download_musicdata", musicData);
        sendBroadcast(intent);

    }

    @Override
    public void onClick(android.view.View v) {
        // Both fragments receive every click, so each has to ignore views it does not own.
        menuFragment.onClick(v);
        mainRightFragment.onClick(v);

    };

    public void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard when hidden and hides it when shown; any
            // exception is swallowed.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    public void closeKeyboard() {
        try {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view getCurrentFocus returns null, and the resulting exception is
            // swallowed by the catch, so nothing is hidden.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }

    }

    @Override
    public void showContent() {
        super.showContent();
        // Each return from a menu to the content also hides the soft keyboard.
        closeKeyboard();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOG.e("requestCode : " + requestCode + " resultCode : " + resultCode);
        // Each result, whatever its request code, goes to the Weibo SSO handler first; the app's
        // own request codes are then checked below.
        if(mSsoHandler != null){
		  mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        } 
        if (resultCode == RESULT_OK) {
            if (requestCode == PHOTO_PICKED_WITH_DATA) {// 从文件选择器里面回来
                if (data != null) {
                    Uri uri = data.getData();
                    Intent intent = new Intent(this, CropImageActivity.class);
                    // The crop is asked for a 612 by 612 output at a 1:1 aspect ratio; the camera
                    // branch uses the same values.
                    intent.putExtra("outputX", 612);
                    intent.putExtra("outputY", 612);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    // A content URI is resolved to a file path; when that yields null the URI's
                    // own path is used, e.g. for a file: URI.
                    if (Utils.getRealPathFromURI(this, uri) != null) {
                        intent.putExtra("image-path", Utils.getRealPathFromURI(this, uri));
                    } else {
                        intent.putExtra("image-path", uri.getPath());
                    }

                    // Both photo branches save the crop to the same temp.jpg, so each crop
                    // overwrites the previous one.
                    intent.putExtra("save-path", FileUtil.IMAGE_CACHE_PATH + "/temp.jpg");// 截完照片保存位置
                    startActivityForResult(intent, CROP_IN_MAIN_ACTIVITY);
                }

            } else if (requestCode == CAMERA_WITH_DATA) {
                // The camera branch ignores the returned data and reads the fixed head image path,
                // so the camera must have been started to write there.
                Uri uri = Uri.fromFile(new File(FileUtil.IMAGE_CACHE_HEAD_PATH));
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("image-path", uri.getPath());
                intent.putExtra("save-path", FileUtil.IMAGE_CACHE_PATH + "/temp.jpg");// 截完照片保存位置
                intent.putExtra("outputX", 612);
                intent.putExtra("outputY", 612);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, CROP_IN_MAIN_ACTIVITY);
            } else if (requestCode == CROP_IN_MAIN_ACTIVITY) {
                if (data != null) {
                    // The crop screen returns its saved file under "path"; the confirm fragment
                    // gets the path before it is shown in the left menu with a back stack entry.
                    final String path = data.getStringExtra("path");
                    UserHeadConfirmSettingFragment.getInstance(this).setPath(path);
                    replaceMenuFragment(UserHeadConfirmSettingFragment.getInstance(this));

                }
            } else if (requestCode == QR_SCAN) {
                LOG.e("QR_SCAN");
                if (data != null) {
                    // 1000 为单曲二维码
                    if (data.getIntExtra("type", -1) == 1000) {
                        String trackId = data.getStringExtra("id");
                        getMusicDataAndAddTemp(trackId);
                        return;
                    } else {
                        // Other QR types configure AddFMListFragment through static setters, which
                        // must run before getInstance shows it.
                        AddFMListFragment.setID(data.getStringExtra("id"));
                        AddFMListFragment.setQrType(data.getIntExtra("type", -1));
                    }
                } else {
                    // A scan that returns OK with no data stores type -1.
                    AddFMListFragment.setQrType(-1);
                }
                AddFMListFragment.setTitle("二维码扫描");
                AddFMListFragment.setType(1);
                // Posted so the fragment replace and opening the right menu run after
                // onActivityResult has returned.
                handler.post(new Runnable() {
					
					@Override
					public void run() {
						replaceRightFragment(AddFMListFragment.getInstance(BaseActivity.this));
			            showSecondaryMenu();
					}
				});
            }

        } else {
            // Results other than RESULT_OK are only logged.
            LOG.e("this : " + this.toString());
        }

    }

    /**
     * The offline dialog has no cancel button; on submit a ticked box turns offline notices off,
     * playback switches to the -3 download list and status 1 goes to the service.
     */
    private void initOffNoticeDialog() {
        offNoticeDialog = new DefaultDialog(this, R.style.MyDialog);
        offNoticeDialog.setContent("没有检测到任何网络环境客户端将开启离线模式").setShowCancel(false).setShowCheckBox(true);
        offNoticeDialog.setDialogListener(new DialogListener() {

            @Override
            public void submit() {
                if (offNoticeDialog.isChecked()) {
                    MyApp.get().setOfflineNotice(false);
                } else {
                    MyApp.get().setOfflineNotice(true);
                }
                // 离线时改为播放下载列表
                MyApp.get().setPlayMusicKey(-3);
                Intent intent = new Intent("com.dallalor.servicemusic");
                intent.putExtra("status", 1);
                BaseActivity.this.sendBroadcast(intent);
                offNoticeDialog.dismiss();
            }

            @Override
            public void cancel() {

            }
        });

        // Touching outside does not close it, so submit is the only way out.
        offNoticeDialog.setCanceledOnTouchOutside(false);
    }

    
    /**
     * Mobile data notice: on submit a ticked box stores 2 and an unticked one 1, then status 1
     * goes to the service; cancel only closes it without a broadcast.
     */
    private void initTgNoticeDialog() {
        tgNoticeDialog = new DefaultDialog(this, R.style.MyDialog);
        tgNoticeDialog.setContent("当前网络环境试听会产生流量费用，继续吗？").setShowCheckBox(true);
        tgNoticeDialog.setDialogListener(new DialogListener() {

            @Override
            public void submit() {
                if (tgNoticeDialog.isChecked()) {
                    MyApp.get().setNoticeListon2G(2);
                } else {
                    MyApp.get().setNoticeListon2G(1);
                }
                Intent intent = new Intent("com.dallalor.servicemusic");
                intent.putExtra("status", 1);
                BaseActivity.this.sendBroadcast(intent);
                tgNoticeDialog.dismiss();
            }

            @Override
            public void cancel() {
                tgNoticeDialog.dismiss();
            }
        });

        tgNoticeDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering happens before super.onDestroy.
        unregisterReceiver(mBaseBroadcastReceiver);
        super.onDestroy();
    }

    public UMSocialService getmController() {
        return mController;
    }

    public void PopBack() {
        // Pops only when the back stack has at least one entry, so calling it on an empty stack
        // does nothing.
        if (this.getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            BaseActivity.this.getSupportFragmentManager().popBackStack();
        }
    }

    public void addPlayPositionCallBacks(PlayPositionCallBack playPositionCallBack) {
        // contains uses equals, so a listener already in the list is not added again.
        if (!playPositionCallBacks.contains(playPositionCallBack)) {
            playPositionCallBacks.add(playPositionCallBack);
        }
        LOG.e("callback size : " + playPositionCallBacks.size());
    }

    public void removePlayPositionCallBacks(PlayPositionCallBack playPositionCallBack) {
        if (playPositionCallBacks.contains(playPositionCallBack)) {
            playPositionCallBacks.remove(playPositionCallBack);
        }
    }

    public void startQRScan() {
        LOG.e("this : " + this.toString());
        // The scanner's result comes back to the QR_SCAN branch of onActivityResult.
        startActivityForResult(new Intent(this, CaptureActivity.class), QR_SCAN);
    }

    public IWeiboShareAPI getmWeiboShareAPI() {
		return mWeiboShareAPI;
	}

	public interface PlayPositionCallBack {
        /**
         * Receives the all_duration, play_positon and download_position extras, each 0 when the
         * broadcast lacks it.
         */
        public void onPlayStateCallBack(int duration, int position, int downloadPosition);
    }

    private class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dallalor.activitymusic".equals(action)) {
                // A missing status extra defaults to 16, so such a broadcast shows the mobile data
                // notice.
                switch (intent.getIntExtra("status", 16)) {
                case 17: {// 无网络，提示离线模式
                    BaseActivity.this.offNoticeDialog.show();
                }

                    break;
                case 16: {// 移动网络，提示流量费用
                    // The notice is shown only if it is not already visible, so repeated status 16
                    // broadcasts do not stack it.
                    if (!tgNoticeDialog.isShowing()) {
                        tgNoticeDialog.show();
                    }
                    break;
                }
                case 9: {// 刷新播放进度
                    // Listeners run while the list is being iterated, so a callback must not add
                    // or remove listeners, or the for-each throws ConcurrentModificationException.
                    for (PlayPositionCallBack playPositionCallBack : playPositionCallBacks) {
                        playPositionCallBack.onPlayStateCallBack(intent.getIntExtra("all_duration", 0),
                                intent.getIntExtra("play_positon", 0), intent.getIntExtra("download_position", 0));
                    }
                    break;
                }

                default:
                    break;
                }
            }

        }
    }

    /**
     * 回到首页
     */
    public void homeBtn() {
        // From MainActivity it opens the last remembered screen, or the music library index if
        // none; from any other screen it remembers its own class and opens MainActivity.
        if (this instanceof MainActivity) {

            if (MyApp.get().getLastClass() == null) {
                startActivity(new Intent(this, MusicLibIndexActivity.class));
            } else {
                startActivity(new Intent(this, MyApp.get().getLastClass()));
            }

        } else {
            MyApp.get().setLastClass(this.getClass());
            startActivity(new Intent(this, MainActivity.class));
        }
    }
    /**
     * 刷新播放列表
     */
    public void resetRightFragmentData(){
        // Refreshes the right menu's playlist with the flag true.
        mainRightFragment.resetData(true);
    }

    /**
     * 播放列表中的歌曲，若已在播放则打开播放界面
     * 
     * @param listKey
     *            list的key
     */
    public void playTrack(MusicData musicData, Object listKey) {
        // If the track is already current, the player is only brought forward: menus close in
        // MainActivity, and MainActivity is started from other screens.
        if (musicData.equals(MyApp.get().getCurrectMusicData())) {
            if(this instanceof MainActivity){
                showContent();
            }else{
                startActivity(new Intent(this, MainActivity.class));
            }
            return;
        }
        // The play key selects the list the service plays from; status 17 with the track's index
        // in that list starts it.
        MyApp.get().setPlayMusicKey(listKey);
        Intent intent = new Intent("com.dallalor.servicemusic");
        intent.putExtra("status", 17);
        // A track missing from the list sends index -1; a key with no list makes get return null
        // and this line throws.
        intent.putExtra("play_musicdata", MyApp.get().getRadioMusicDatasMap().get(listKey).indexOf(musicData));
        this.sendBroadcast(intent);
    }

    /**
     * 获取曲目列表，加入临时列表并播放
     * 
     * @param type
     *            列表类型
     * @param listId
     *            列表id
     */
    public void playTrackList(final String type, final String listId) {
        LOG.e("type : " + type + " -- listId : " + listId);
        // The request runs on a background thread, and the JSON parsing and UI updates run in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String data = null;
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("type", type);
                postParams.put("id", listId);
                if (MyApp.get().isLogin()) {
                    // uid is sent only when a user is logged in.
                    postParams.put("uid", MyApp.get().getUserID());
                }
                try {
                    // Exceptions leave data null; parsing null in onPostExecute then throws, and
                    // its catch shows the failure toast.
                    data = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.musicapp.example/index.php?m=list&a=getTrackListByType", null, postParams);
                    LOG.e("data : " + data);
                } catch (Exception e) {

                }
                return data;

            };

            protected void onPostExecute(String result) {
                try {
                    JSONObject obj = new JSONObject(result).getJSONObject("data");
                    JSONArray jsonArr = obj.getJSONArray("result");
                    // -1 为临时列表
                    for (int i = jsonArr.length() - 1; i >= 0; i--) {
                        MyApp.get().checkAndGetMusicDataHeader(
                                MyApp.get().getRadioMusicDatas(-1),
                                MusicData.createMusicData(jsonArr.getString(i)));
                    }
                    Toast.makeText(MyApp.get(), "成功添加到临时列表，准备播放！", Toast.LENGTH_SHORT).show();
                    // The list key is -1, so playTrack looks the track up in the temporary list.
                    playTrack(MyApp.get().getRadioMusicDatas(-1).get(0), -1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyApp.get(), "获取曲目列表失败，请尝试其他列表", Toast.LENGTH_SHORT).show();
                }
            };
        }.execute();

    }

    public void getMusicDataAndAddTemp(final String id) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String data = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", id);
                if (MyApp.get().isLogin()) {
                    map.put("uid", MyApp.get().getUserID());
                }
                try {
                    data = HttpRequestUtil.getHttpResponseStr(1,
                            "https://api.musicapp.example/index.php?m=list&a=getMusicInfo", null, map);
                    LOG.e("data : " + data);
                } catch (Exception e) {
                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject obj = new JSONObject(result);

                    // optJSONObject returns null when "data" is missing; toString then throws, and
                    // the catch shows the failure toast.
                    JSONObject jsonObj = obj.optJSONObject("data");
                    MyApp.get().checkAndGetMusicDataHeader(
                            MyApp.get().getRadioMusicDatas(-1),
                            MusicData.createMusicData(jsonObj.toString()));
                    Toast.makeText(BaseActivity.this, "成功添加至临时列表!", Toast.LENGTH_SHORT).show();
                    // The static list key must be set before getInstance, so the right menu shows
                    // the temporary list; the menu is not opened here.
                    RadioRightMusicListFragment.setListKey(-1);
                    replaceRightFragment(RadioRightMusicListFragment.getInstance(BaseActivity.this));
                } catch (Exception e) {
                    Toast.makeText(BaseActivity.this, "获取单曲信息失败!", Toast.LENGTH_SHORT).show();
                }

            };

        }.execute();
    }
    
}
