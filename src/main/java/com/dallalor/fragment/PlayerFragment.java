/*
 * Drives the full-screen player: it shows the current track's names, album art, position,
 * buffering and volume, and turns taps into playback, loop-mode, favourite, recommend, share,
 * quality and comment actions. Track state, play lists, login and VIP data are read from the MyApp
 * singleton, and playback commands go to the hosting MainActivity. Network calls each run in an
 * AsyncTask whose onPostExecute updates views on the main thread. The activity is expected to call
 * updateUI when the track changes, setPostion repeatedly while playing, and setPlaying or setStop
 * on state changes. The comment panel is opened and closed by paired animations that share saved
 * sizes in the displacements array.
 */
package com.dallalor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.dallalor.data.MusicData;
import com.dallalor.data.VIPData;
import com.dallalor.dialog.CommentDialog;
import com.dallalor.dialog.ShareDialog;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.ImageUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint warnings for the inner Handler subclass and locale-free formatting are suppressed here.
 * Views are bound once in initView, and most clicks reach onClick by id. Every track-dependent
 * method reads MyApp.get().getCurrectMusicData() at call time, so results always follow whatever
 * track is current at that moment.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class PlayerFragment extends BaseFragment {

    // Set in onCreate by casting the host activity. Audio, playback, menus and the top bar are all
    // reached through it, so a host that is not a MainActivity fails with ClassCastException.
    private MainActivity mActivity;

    // The same inflated root as parentView. onClick passes this one to updataRepeat.
    private View mainView;

    // Sizes shared by the comment animations. Slot 0 holds the control area's full height and slot
    // 1 the top section's height, both saved by showComment and read back by closeComment. Slot 2
    // is written only by showCommentHandler.
    private int[] displacements = new int[3];

    // Period, in milliseconds, of the timer that onResume schedules.
    private static final int sleepTime = 50;

    // Recreated in each onResume and cancelled in onPause, so at most one timer from this fragment
    // runs while it is visible.
    private Timer rotateTimer;

    private TimerTask rotateTimerTask;

    // Root view kept from initView. The HQ and favourite icons are looked up through it.
    private View parentView;
    // Small cover image. It shows face_default until the album art loads, and tapping it opens the
    // play-info overlay.
    private ImageView preCircleIV;

    // 音量调节
    private SeekBar volumeSeekBar;

    // 控制条
    private SeekBar mSeekBar;

    // Layouts that showComment and closeComment move, resize and fade.
    private RelativeLayout marginTopUserLikeLayout, playerBottomLayout,
            commentLayout, playMainLayout;

    // Bottom control area. Its height shrinks by 50dp while comments are shown and is restored
    // when they close.
    private ScrollView allCtrlLayout;

    // 当前专辑专辑ID
    private String currectMusicAlbumID;

    // True while the comment panel is open or opening. onClick flips it before each animation
    // starts, so it tracks the requested state rather than the finished one.
    private boolean showComment = false;

    private TextView commentMusicName;
    // Text description of the track, filled by setPlayInfo from the cache or the server.
    private TextView playInfo;//music info

    // 控制控件
    private ImageView bigMusicIV, playControllIV;
    // Elapsed time and total duration labels, updated by setPostion.
    private TextView currectPlayTimeTV, allPlayTimeTV;
    private TextView playInfoName, playInfoTime;
    // Top labels for track name, artist, the track's 1-based position and the play-list size.
    private TextView musicAuthorTV, musicNameTV, currectMusicNumTV,
            allMusicNumTV;    //top contorl

    //comment
    private TextView commentNum;
    // Comment list. Pull-to-refresh and load-more are turned off in initView, so it only changes
    // when loadComment fills commentList.
    private XListView commentListView;
    // Adapter that reads commentList directly, not a copy.
    private MyCommentAdapter myCommentAdapter;
    // The same list instance the adapter reads. Callers clear it and loadComment appends to it,
    // followed by notifyDataSetChanged.
    private List<Map<String, String>> commentList = new ArrayList<Map<String, String>>();

    // 进度条拖动控制
    private boolean isSeekBarOnTouch;
    // A no-argument Handler binds to the Looper of the thread that constructs the fragment.
    // Runnables posted to it therefore run on that thread, not on the Timer thread.
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup that needs no views: it keeps the activity reference and resets the per-track
        // state.
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // While this is null, loadComment sends no request. updateUI and updataPreView set it
        // later.
        currectMusicAlbumID = null;
        // The playback seek bar starts out accepting position updates.
        isSeekBarOnTouch = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so layout_ attributes on the root element of fragment_player
        // are ignored.
        mainView = inflater.inflate(R.layout.fragment_player, null);
        // Binds every view field. onResume and the volume methods rely on this having run first.
        initView(mainView);

        return mainView;
    }

    // Raises the music stream by one system step and shows the system volume UI. The bar is then
    // set to the level the system reports. setProgress fires the bar's listener, which calls
    // setVolume with that same level.
    public void upVolume() {
        mActivity.getAudio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        volumeSeekBar.setProgress(
                mActivity.getAudio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Mirror of upVolume: it lowers the stream one step and copies the resulting level onto the
    // bar.
    public void downVolume() {
        mActivity.getAudio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        volumeSeekBar.setProgress(
                mActivity.getAudio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Sets the music stream to an absolute level with the flag that suppresses sound and
    // vibration. The index comes from volumeSeekBar, whose max is the stream's maximum, so it
    // stays within the valid range.
    public void setVolume(int index) {
        mActivity.getAudio().setStreamVolume(AudioManager.STREAM_MUSIC, index,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    // Sets the top title to the VIP level name when a logged-in user's level is one of VIP, SVIP,
    // BVIP or MVIP. In every other case, including logged out, an unknown name or a failed
    // request, it shows the default title. Cached VIP data is used directly, and it is fetched
    // only when missing.
    public void setVIPTitle() {
        if (MyApp.get().isLogin()) {
            if (MyApp.get().getVipData() != null) {
                VIPData vipData = MyApp.get().getVipData();
                // The four accepted names are compared exactly. Any other name, for example a
                // lower-case "vip", falls to the default title.
                if ("VIP".equals(vipData.getName())
                        || "SVIP".equals(vipData.getName())
                        || "BVIP".equals(vipData.getName())
                        || "MVIP".equals(vipData.getName())) {
                    mActivity.getMainTopFragment().setTitle(
                            MyApp.get().getVipData().getName());
                } else {
                    mActivity.getMainTopFragment().setTitle("美乐");
                }
            } else {
                // No cached VIP data yet, so the user's VIP list is requested with the session and
                // user ids.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String data = null;
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("session_id", MyApp.get().getSessionID());
                        map.put("uid", MyApp.get().getUserID());
                        try {
                            // A network exception is only printed, and data stays null.
                            data = HttpRequestUtil.getHttpResponseStr(
                                    1,
                                    "https://api.musicbox.example/index.php?m=user&a=getMyVipList", null,
                                    map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return data;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // A null or malformed response makes the JSONObject constructor or
                        // createFromJsonObj throw. The catch then sets the default title, so the
                        // title is always set.
                        try {
                            VIPData vipData = VIPData
                                    .createFromJsonObj(new JSONObject(result)
                                            .optJSONObject("data"));
                            // Caches the result so later calls to setVIPTitle take the branch
                            // without a request.
                            MyApp.get().setVipData(vipData);
                            if ("VIP".equals(vipData.getName())
                                    || "SVIP".equals(vipData.getName())
                                    || "BVIP".equals(vipData.getName())
                                    || "MVIP".equals(vipData.getName())) {
                                mActivity.getMainTopFragment().setTitle(
                                        MyApp.get().getVipData().getName());
                            } else {
                                mActivity.getMainTopFragment().setTitle("美乐");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            mActivity.getMainTopFragment().setTitle("美乐");
                        }
                    }
                }.execute();
            }

        } else {
            mActivity.getMainTopFragment().setTitle("美乐");
        }
    }

    @Override
    public void onResume() {

        // The HQ icon is refreshed from the current flag each time the fragment becomes visible.
        if (MyApp.get().isHQMusic()) {
            ((ImageView) parentView.findViewById(R.id.hq_on))
                    .setImageResource(R.drawable.hq_on);
        } else {
            ((ImageView) parentView.findViewById(R.id.hq_on))
                    .setImageResource(R.drawable.hq_off);
        }

        // Volume can change while the fragment is paused, so the range and level are read again
        // from AudioManager.
        volumeSeekBar.setMax(
                mActivity.getAudio().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(
                mActivity.getAudio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // Registers this fragment with the activity as its current main fragment before the top
        // bar is configured.
        mActivity.setCurrectMainFragment(this);
        setVIPTitle();
        mActivity.getMainTopFragment().getBackIV()
                .setImageResource(R.drawable.main_back);
        mActivity.getMainTopFragment().getHomeIV()
                .setImageResource(R.drawable.main_yueku1);
        mActivity.getMainTopFragment().getSearchIV().setVisibility(View.VISIBLE);
        // Rebinds the top-bar back and home buttons on every resume. Back calls showMenu and home
        // calls homeBtn on the activity.
        mActivity.getMainTopFragment().getBackIV()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showMenu();
                    }
                });
        mActivity.getMainTopFragment().getHomeIV()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.homeBtn();
                    }
                });

        // Cancels any earlier timer first, so repeated resumes never leave two timers scheduled.
        if (rotateTimer != null) {
            rotateTimer.cancel();
            rotateTimerTask = null;
        }
        // The true argument makes the timer thread a daemon. The task runs first with no delay and
        // then every sleepTime (50) ms.
        rotateTimer = new Timer(true);
        rotateTimerTask = new RotateTimerTask();
        rotateTimer.schedule(rotateTimerTask, 0, sleepTime);
        super.onResume();
    }

    public void startRotate() {

    }

    public void stopRotate() {

    }

    // Timer callbacks run on the Timer's background thread. posting through handler moves the work
    // to the thread that owns handler.
    private class RotateTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }

            });
        }

    }

    // Fills playInfo and the favourite icon for the current track. It uses the description already
    // on the track when present, fetches it otherwise, and does nothing when there is no current
    // track.
    private void setPlayInfo() {
        if (MyApp.get().getCurrectMusicData() != null) {
            if (MyApp.get().getCurrectMusicData().getMusicInfo() != null) {
                playInfo.setText(MyApp.get().getCurrectMusicData().getMusicInfo());
                updateFav();
            } else {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String data = null;
                        Map<String, String> map = new HashMap<String, String>();
                        // The track id is always sent. uid is added only for a logged-in user, and
                        // the response's fav flag is copied onto the track.
                        map.put("id", MyApp.get().getCurrectMusicData().get_ID());
                        if (MyApp.get().isLogin()) {
                            map.put("uid", MyApp.get().getUserID());
                        }
                        try {
                            data = HttpRequestUtil.getHttpResponseStr(
                                    1,
                                    "https://api.musicbox.example/index.php?m=list&a=getMusicInfo", null,
                                    map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return data;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        try {
                            // getJSONObject throws when "data" is missing or the result is null.
                            // The catch then leaves playInfo and the favourite icon unchanged.
                            JSONObject jsonObj = new JSONObject(result)
                                    .getJSONObject("data");
                            MusicData musicData = MusicData
                                    .createMusicData(jsonObj.toString());
                            // Only the description and fav flag are copied into the shared
                            // current-track object. Later calls therefore take the cached branch.
                            MyApp.get().getCurrectMusicData()
                                    .setMusicInfo(musicData.getMusicInfo());
                            MyApp.get().getCurrectMusicData().setFav(musicData.isFav());
                            updateFav();
                            playInfo.setText(MyApp.get().getCurrectMusicData()
                                    .getMusicInfo());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }

        }
    }

    // Picks the filled or empty favourite icon from the current track's flag. It requires a
    // non-null current track.
    private void updateFav() {
        if (MyApp.get().getCurrectMusicData().isFav()) {
            ((ImageView) parentView.findViewById(R.id.trackop_fav))
                    .setImageResource(R.drawable.trackop_fav_1);
        } else {
            ((ImageView) parentView.findViewById(R.id.trackop_fav))
                    .setImageResource(R.drawable.trackop_fav_0);
        }
    }

    // Binds all view fields and sets up the listeners that are not handled by onClick. Both volume
    // bars take their range from AudioManager, and the playback bar starts at max 0 until
    // setPostion supplies a duration.
    private void initView(final View view) {
        parentView = view;
        preCircleIV = (ImageView) parentView
                .findViewById(R.id.player_face_back);
        preCircleIV.setImageResource(R.drawable.face_default);
        // write_comment is routed to this fragment's onClick.
        view.findViewById(R.id.write_comment).setOnClickListener(this);
        commentMusicName = (TextView) view.findViewById(R.id.comment_music_name);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
        // The bar's max equals the stream's maximum level, so each bar position maps one-to-one to
        // a volume step.
        volumeSeekBar.setMax(
                mActivity.getAudio().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(
                mActivity.getAudio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume listener is attached after the initial setProgress, so setting up the bar
        // does not change the volume.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Runs on every progress change, whether from the user or from setProgress in
                // upVolume, downVolume and onResume. Each change is applied to the stream at once.
                setVolume(seekBar.getProgress());
            }
        });

        // 初始化
        playerBottomLayout = (RelativeLayout) view
                .findViewById(R.id.player_bottom);
        commentLayout = (RelativeLayout) view
                .findViewById(R.id.comment_layout);
        marginTopUserLikeLayout = (RelativeLayout) view
                .findViewById(R.id.margin_top_user_like_layout);
        allCtrlLayout = (ScrollView) view.findViewById(R.id.all_ctrl);
        playMainLayout = (RelativeLayout) view.findViewById(R.id.play_main);

        // 控制条
        mSeekBar = (SeekBar) view.findViewById(R.id.time_seekbar);
        // 初始为0
        mSeekBar.setMax(0);
        // Progress and buffered progress start at zero. The bar stays inert until setPostion sets
        // a real maximum.
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // When the user releases the thumb, the seek target is chosen here before position
            // updates resume.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag at or past the buffered mark seeks to 5 units before that mark. For
                // example, with secondary progress 1000 and the thumb at 1200, playSeekTo receives
                // 995. Otherwise the dragged position is used as is.
                if (seekBar.getProgress() >= seekBar.getSecondaryProgress()) {
                    mActivity.playSeekTo(seekBar.getSecondaryProgress() - 5);
                } else {
                    mActivity.playSeekTo(seekBar.getProgress());
                }
                // Cleared only after the seek request, so setPostion cannot move the thumb back
                // mid-release.
                isSeekBarOnTouch = false;
            }

            @Override    //Notification that the user has started a touch gesture. Clients may want to use this to disable advancing the seekbar.
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this is true, setPostion stops moving the bar, so the user's drag is not
                // overwritten.
                isSeekBarOnTouch = true;
            }

            @Override    //Notification that the progress level has changed.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        // 控制按钮
        playControllIV = (ImageView) view.findViewById(R.id.ctrl_play);

        // 控制控件

        currectPlayTimeTV = (TextView) view.findViewById(R.id.play_currect_time);

        allPlayTimeTV = (TextView) view.findViewById(R.id.play_all_time);

        // 封面
        bigMusicIV = (ImageView) view.findViewById(R.id.music_image);
        playInfoName = (TextView) view.findViewById(R.id.play_info_name);
        playInfoTime = (TextView) view.findViewById(R.id.play_info_time);
        playInfo = (TextView) view.findViewById(R.id.play_info);

        // 封面圆点
        preCircleIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the play-info overlay that play_info_close hides again.
                view.findViewById(R.id.play_info_cover).setVisibility(View.VISIBLE);

            }
        });
        view.findViewById(R.id.play_info_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.findViewById(R.id.play_info_cover).setVisibility(View.GONE);
                    }
                });
        view.findViewById(R.id.play_info_menu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the list key to the playing list before the right panel is created
                        // and shown.
                        RadioRightMusicListFragment.setListKey(MyApp.get().getPlayMusicKey());
                        mActivity.replaceRightFragment(RadioRightMusicListFragment.getInstance(mActivity));
                        mActivity.showSecondaryMenu();
                    }
                });

        // TOP
        musicNameTV = (TextView) view.findViewById(R.id.music_name);
        allMusicNumTV = (TextView) view.findViewById(R.id.all_music_num);
        musicAuthorTV = (TextView) view.findViewById(R.id.music_author);
        currectMusicNumTV = (TextView) view.findViewById(R.id.currect_music_num);
        commentNum = (TextView) view.findViewById(R.id.comment_num);

        commentListView = (XListView) view.findViewById(R.id.comment_list);
        // Both pull gestures are disabled, so the list only changes through commentList.
        commentListView.setPullLoadEnable(false);
        commentListView.setPullRefreshEnable(false);
        // The adapter gets the shared commentList, so later changes need only
        // notifyDataSetChanged.
        myCommentAdapter = new MyCommentAdapter(commentList);
        commentListView.setAdapter(myCommentAdapter);
        // Sets the repeat and random icons to the current loop mode when the view is first built.
        updataRepeat(view);

    }

    // Picks the two mode icons from MyApp state. In random mode, random_1 is lit and the round
    // button shows its _0 variant. In any other mode, random_0 is shown and the round button shows
    // its _1 variant. Single-track versus round-all is chosen from isLoopOne.
    private void updataRepeat(final View view) {
        LOG.e("currect loop : " + MyApp.get().getCurrectPlayLoop());
        // Only the exact string "random_play" counts as random. Any other value, including null,
        // takes the else branch.
        if ("random_play".equals(MyApp.get().getCurrectPlayLoop())) {
            LOG.e("LOOP_RANDOM");
            ((ImageView) view.findViewById(R.id.repeat_random))
                    .setImageResource(R.drawable.repeat_random_1);
            if (MyApp.get().isLoopOne()) {
                ((ImageView) view.findViewById(R.id.repeat_round))
                        .setImageResource(R.drawable.repeat_single_0);
            } else {
                ((ImageView) view.findViewById(R.id.repeat_round))
                        .setImageResource(R.drawable.repeat_round_0);
            }
        } else {
            ((ImageView) view.findViewById(R.id.repeat_random))
                    .setImageResource(R.drawable.repeat_random_0);

            // The round button shows the single icon when isLoopOne is true and the round icon
            // otherwise.
            if (MyApp.get().isLoopOne()) {
                ((ImageView) view.findViewById(R.id.repeat_round))
                        .setImageResource(R.drawable.repeat_single_1);

            } else {
                ((ImageView) view.findViewById(R.id.repeat_round))
                        .setImageResource(R.drawable.repeat_round_1);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops the timer while the fragment is not visible. The nulled fields let onResume start
        // a fresh one.
        if (rotateTimer != null) {
            rotateTimer.cancel();
            rotateTimer = null;
            rotateTimerTask = null;
        }

        super.onPause();
    }

    // 超过一小时时显示小时
    private String getFormatChTime(int time) {
        // Formats seconds as zero-padded Chinese hour, minute and second parts. The hour part
        // appears only above 3600. For example, 3725 becomes 01小时02分05秒 and 125 becomes 02分05秒.
        StringBuffer showTime = new StringBuffer("");
        // The test is strictly greater than, so exactly 3600 seconds is shown as 60 minutes and 0
        // seconds.
        if (time > 60 * 60) {
            int hour = (int) Math.floor(time / 3600);
            showTime.append(new DecimalFormat("00").format(hour) + "小时");
            // The whole hours are removed before minutes are taken. In the 3725 example that
            // leaves 125.
            time -= hour * 3600;
        }
        int minute = (int) Math.floor(time / 60);
        showTime.append(new DecimalFormat("00").format(minute) + "分");
        time -= minute * 60;
        showTime.append(new DecimalFormat("00").format(time) + "秒");
        return showTime.toString();
    }

    // Resets the screen for the current track: icons, comments, names, counters, time labels and
    // album art. It requires a current track and a play list stored under the current play key.
    public void updateUI() {
        ((ImageView) mActivity.findViewById(R.id.trackop_fav))
                .setImageResource(R.drawable.trackop_fav_0);
        // Icons are looked up through the activity here, unlike the parentView lookups elsewhere.
        if (MyApp.get().isHQMusic()) {
            ((ImageView) mActivity.findViewById(R.id.hq_on))
                    .setImageResource(R.drawable.hq_on);
        } else {
            ((ImageView) mActivity.findViewById(R.id.hq_on))
                    .setImageResource(R.drawable.hq_off);
        }

        // The comment list is cleared before loadComment because loadComment only appends. The
        // counter reads 0 until the new comments arrive.
        commentList.clear();
        commentNum.setText(commentList.size() + "");
        // Album id taken from the track data. updataPreView later overwrites it with the id from
        // the album info response.
        currectMusicAlbumID = MyApp.get().getCurrectMusicData().getAlbumID();
        loadComment();
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        // Combines the Chinese and English names with "/" as the separator.
        String musicName = Utils.getFormatName(MyApp.get().getCurrectMusicData()
                        .getNameCh(),
                MyApp.get().getCurrectMusicData().getNameEn(), "/");
        musicNameTV.setText(musicName);

        //首字母大写
        SpannableString msp = new SpannableString(musicName.toString().trim().substring(0, 1).toUpperCase() +
                musicName.toString().trim().substring(1));
        // The span covers only the first character, which was uppercased above and is drawn 1.5
        // times larger. For example, "hello" is shown as "Hello" with an enlarged H.
        msp.setSpan(new RelativeSizeSpan(1.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        playInfoName.setText(msp);
        // The info overlay uses the Chinese hour/minute/second format. The total-time label below
        // uses Utils.getFormatSecond.
        playInfoTime.setText(getFormatChTime(
                MyApp.get().getCurrectMusicData().getTimeLength()));
        setPlayInfo();
        commentMusicName.setText(musicName);
        // Shows the size of the play list stored under the current play key.
        allMusicNumTV.setText(""
                + MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size());
        // indexOf compares with equals. If the track is not in the list it returns -1, and the
        // label then shows 0.
        int currectPosition = MyApp.get().getRadioMusicDatasMap()
                .get(MyApp.get().getPlayMusicKey())
                .indexOf(MyApp.get().getCurrectMusicData());
        currectMusicNumTV.setText("" + (currectPosition + 1));
        // Elapsed time starts at 00:00 until setPostion reports a position.
        currectPlayTimeTV.setText("00:00");
        allPlayTimeTV
                .setText(Utils.getFormatSecond(
                        MyApp.get().getCurrectMusicData().getTimeLength()));

        // 动态获取数据
        updataPreView();// 获取专辑封面并设置值
    }

    // 更新专辑信息和封面
    public void updataPreView() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> postParams = new HashMap<String, String>();
                // Uses the current track's id, read on the background thread when the task runs.
                postParams.put("id",
                        MyApp.get().getCurrectMusicData().get_ID());
                String data = null;
                try {
                    data = HttpRequestUtil.getHttpResponseStr(
                            1,
                            "https://api.musicbox.example/index.php?m=list&a=getAlbumInfo", null,
                            postParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecute(String resultStr) {
                try {
                    // optJSONArray returns null for a missing array, and the length call then
                    // throws into the catch. A null response also throws there, leaving every view
                    // unchanged.
                    JSONArray jsonArray = new JSONObject(resultStr)
                            .optJSONArray("data");
                    // An empty array changes nothing. Only index 0 is read when there are several
                    // entries.
                    if (jsonArray.length() > 0) {
                        JSONObject dataObj = jsonArray.getJSONObject(0);
                        // Replaces the album id that loadComment uses, with the one from the album
                        // info response.
                        currectMusicAlbumID = dataObj.optString("id");
                        // Artist names are combined with the same "/" rule as the track name.
                        musicAuthorTV.setText(Utils.getFormatName(
                                dataObj.optString("ArtistChnName"),
                                dataObj.optString("ArtistEngName"), "/"));
                        // The cover loads asynchronously, and only the complete callback changes
                        // views. Start, failure and cancel leave the previous images in place.
                        ImageLoader.getInstance().loadImage(
                                dataObj.optString("LogoURLs", "").trim(),
                                new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri,
                                                                 View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri,
                                                                View view, FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri,
                                                                  View view, Bitmap loadedImage) {
                                        // The large image is set first, so it shows even if the
                                        // small derived image fails.
                                        bigMusicIV.setImageBitmap(loadedImage);
                                        // The small cover uses the picture produced by
                                        // ImageUtil.getPlayerHeadPic. If that throws, the earlier
                                        // small image stays.
                                        try {
                                            preCircleIV.setImageBitmap(
                                                    ImageUtil.getPlayerHeadPic(loadedImage));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri,
                                                                   View view) {
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    // Called when playback starts. The play button then shows the pause icon.
    public void setPlaying() {
        startRotate();
        playControllIV.setImageResource(R.drawable.ctrl_pause);
    }

    // Called when playback stops. The play button then shows the play icon.
    public void setStop() {
        stopRotate();
        playControllIV.setImageResource(R.drawable.ctrl_play);
    }

    // Updates the playback bar and time labels. downloadPosition is scaled as a percentage of
    // allDuration: with allDuration 200000 and downloadPosition 25, secondary progress becomes
    // 50000.
    public void setPostion(int allDuration, int playPosition,
                           int downloadPosition) {
        // Skipped while the user drags the thumb, so the bar does not jump under the finger. The
        // elapsed label below still updates.
        if (!isSeekBarOnTouch) {
            mSeekBar.setMax(allDuration);
            mSeekBar.setProgress(playPosition);
            mSeekBar.setSecondaryProgress(
                    (int) (allDuration * downloadPosition / 100f));
        }
        currectPlayTimeTV.setText(Utils.getFormatTime(playPosition));
        // The total label changes only for a positive duration. A reset such as setPostion(0, 0,
        // 0) keeps the last total shown.
        if (allDuration > 0) {
            allPlayTimeTV.setText(Utils.getFormatTime(allDuration));
        }

    }

    // Toggles the favourite state of a track on the server. The "del" or "add" request is chosen
    // from the track's current flag. Only on a reply with code "200" are the local flag, the list
    // under key -2 and the icon changed.
    private void favTrack(final MusicData musicData) {
        // Logged-out users get a prompt, and no request is sent.
        if (!MyApp.get().isLogin()) {
            Toast.makeText(mActivity, "请先登陆!", Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("session_id", MyApp.get().getSessionID());
                    // The request type follows the flag at send time. A favourite track sends
                    // "del" and any other track sends "add".
                    if (musicData.isFav()) {
                        map.put("type", "del");
                    } else {
                        map.put("type", "add");
                    }
                    map.put("uid", MyApp.get().getUserID());
                    map.put("musicid",
                            MyApp.get().getCurrectMusicData().get_ID());
                    String data = null;
                    try {
                        data = HttpRequestUtil.getHttpResponseStr(
                                1,
                                "https://api.musicbox.example/index.php?m=user&a=favTrack", null, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // Only code "200" counts as success. Any other code, a null result or a
                        // parse error leads to the failure toast at the end.
                        if ("200".equals(
                                new JSONObject(result).optString("code", ""))) {
                            if (musicData.isFav()) {
                                musicData.setFav(false);
                                // Keeps the list under key -2 in step with the flag:
                                // un-favouriting removes the track, and favouriting passes it to
                                // checkAndGetMusicDataHeader.
                                MyApp.get().removeMusicData(
                                        MyApp.get().getRadioMusicDatas(-2),
                                        musicData);
                                Toast.makeText(mActivity, "取消收藏成功!",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                musicData.setFav(true);
                                MyApp.get().checkAndGetMusicDataHeader(
                                        MyApp.get().getRadioMusicDatas(-2),
                                        musicData);
                                Toast.makeText(mActivity, "收藏成功!",
                                        Toast.LENGTH_SHORT).show();
                            }
                            updateFav();
                            // Returning here skips the failure toast, which is shown on every path
                            // that does not succeed.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mActivity, "收藏失败：未知原因",
                            Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    // Sends a recommendation for the given track id with the user's session. Login is required,
    // and the outcome is reported by a toast.
    private void recommend(final String id) {
        if (!MyApp.get().isLogin()) {
            Toast.makeText(mActivity, "请登陆后进行单曲推荐！", Toast.LENGTH_SHORT)
                    .show();
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String data = null;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("session_id", MyApp.get().getSessionID());
                    map.put("uid", MyApp.get().getUserID());
                    map.put("id", id);
                    try {
                        data = HttpRequestUtil.getHttpResponseStr(
                                1,
                                "https://api.musicbox.example/index.php?m=user&a=recommend", null, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // Success only when the response has a key "true" whose string value is
                        // "true". Otherwise, or on a parse error, the failure toast is shown.
                        if ("true".equals(
                                new JSONObject(result).optString("true", null))) {
                            Toast.makeText(mActivity, "成功推荐单曲！", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mActivity, "推荐单曲失败！", Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Routes taps by view id. Each case either calls a helper or changes MyApp state and then
        // refreshes the matching icons.
        switch (v.getId()) {
            case R.id.comment_close:// 关闭评论列表
                // Closing happens only when the panel is open, so a second close tap does not
                // replay the animation.
                if (showComment) {
                    showComment = false;
                    closeComment();
                }
                break;
            case R.id.write_comment:// 写评论
                writeComment();
                break;

            case R.id.volume_right:// 音量键+
                upVolume();
                break;
            case R.id.volume_left:// 音量键-
                downVolume();
                break;
            case R.id.ctrl_play:// 播放键
                // The toggle follows MyApp's playing flag, not the button icon.
                if (MyApp.get().isPlaying()) {
                    mActivity.stopPlay();
                } else {
                    mActivity.startPlay();
                }
                break;
            case R.id.ctrl_next:// 下一首
                mActivity.nextPlay();
                break;
            case R.id.ctrl_prev:// 上一首
                mActivity.prePlay();
                break;
            case R.id.repeat_random:// 随机播放
                LOG.e("isRandomPlay : " + MyApp.get().isRandomPlay());
                // Leaving random mode restores loop_one or loop_all from isLoopOne, so the earlier
                // round choice comes back. Entering random mode sets "random_play" and leaves
                // isLoopOne untouched.
                if (MyApp.get().isRandomPlay()) {
                    MyApp.get().setRandomPlay(false);
                    if (MyApp.get().isLoopOne()) {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_one");
                    } else {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_all");
                    }
                } else {
                    MyApp.get().setRandomPlay(true);
                    MyApp.get().setCurrectPlayLoop("random_play");
                }
                // The icons are recomputed from the new state in every case.
                updataRepeat(mainView);
                break;
            case R.id.repeat_round:// 循环单曲或全部or取消随机播放
                // A tap on the round button always ends random mode. If random was active, only
                // the saved loop choice is restored. Otherwise single and all swap: loop_all with
                // isLoopOne false becomes loop_one with isLoopOne true, and the reverse.
                MyApp.get().setRandomPlay(false);
                if ("random_play".equals(
                        MyApp.get().getCurrectPlayLoop())) {
                    if (MyApp.get().isLoopOne()) {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_one");
                    } else {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_all");
                    }
                } else {
                    if (MyApp.get().isLoopOne()) {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_all");
                        MyApp.get().setLoopOne(false);
                    } else {
                        MyApp.get().setCurrectPlayLoop(
                                "loop_one");
                        MyApp.get().setLoopOne(true);
                    }
                }
                updataRepeat(mainView);
                break;
            case R.id.hq_on:// 切换高低音质
                changeHQ();
                break;
            case R.id.play_del:// 删除当前歌曲
                // The track is recorded in the delete map under the play key before it is removed
                // from that play list. nextPlay is then asked for the following track.
                MyApp.get().getDelMusicMap().put(
                        MyApp.get().getPlayMusicKey(),
                        MyApp.get().getCurrectMusicData());
                MyApp.get().getRadioMusicDatas(MyApp.get().getPlayMusicKey())
                        .remove(MyApp.get().getCurrectMusicData());
                Toast.makeText(mActivity, "添加到屏蔽列表，将自动播放下一首！",
                        Toast.LENGTH_SHORT).show();
                mActivity.nextPlay();
                break;
            case R.id.type_reco:// 推荐
                // Recommending needs both a current track and its id, and otherwise the tap does
                // nothing.
                if (MyApp.get().getCurrectMusicData() != null
                        && MyApp.get().getCurrectMusicData().get_ID() != null) {
                    recommend(MyApp.get()
                            .getCurrectMusicData()
                            .get_ID());
                }
                break;
            case R.id.type_temp:// 点歌（播放清单）
                // Same action as the play_info_menu button: it opens the right panel on the
                // currently playing list.
                RadioRightMusicListFragment.setListKey(MyApp.get().getPlayMusicKey());
                mActivity.replaceRightFragment(RadioRightMusicListFragment.getInstance(mActivity));
                mActivity.showSecondaryMenu();
                break;

            case R.id.trackop_fav:// 收藏
                // favTrack gets the shared current-track object, so the flag it flips is the one
                // updateFav reads.
                favTrack(MyApp.get().getCurrectMusicData());
                break;
            case R.id.trackop_download:// 下载
                mActivity.downloadMusic(MyApp.get().getCurrectMusicData());
                break;
            case R.id.trackop_comment:// 评论
                // Alternates between opening and closing the panel on each tap, flipping
                // showComment before the animation starts.
                if (!showComment) {
                    showComment = true;
                    showComment();
                } else {
                    showComment = false;
                    closeComment();
                }
                break;
            case R.id.trackop_share:// 分享
                // Share text quotes the album name, built from its Chinese and English names,
                // followed by a link ending in the track id. The same link and the track's preview
                // picture are passed to ShareDialog.
                String name = Utils.getFormatName(
                        MyApp.get().getCurrectMusicData().getAlbumChnName(),
                        MyApp.get().getCurrectMusicData().getAlbumEngName(),
                        "/");
                String url = "http://m.musicbox.example/d/track/"
                        + MyApp.get().getCurrectMusicData().get_ID();
                ShareDialog shareDialog = new ShareDialog(mActivity,
                        R.style.MyDialog,
                        "\"" + name + "\"，来自美乐，一起听听。" + url, url,
                        MyApp.get().getCurrectMusicData().getPicPreView(), true,
                        true);
                shareDialog.show();
                break;
            default:
                break;
        }
    }

    // Switches between high and low quality for logged-in users whose VIP icon is not the nvip
    // drawable. It flips the MyApp flag, updates the icon, notifies the music side by broadcast
    // and zeroes the seek bar. Everyone else only sees the VIP-only toast.
    private void changeHQ() {
        if (!MyApp.get().isLogin()) {
            Toast.makeText(mActivity, "对不起，此功能仅有VIP用户可以使用!",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Requires cached VIP data. If setVIPTitle has not stored any yet, the user gets the
            // VIP-only message even when they hold a VIP level.
            if (MyApp.get().getVipData() != null
                    && MyApp.get().getVipIconID(MyApp.get().getVipData().getName()) != R.drawable.nvip) {
                if (MyApp.get().isHQMusic()) {
                    MyApp.get().setHQMusic(false);
                    Toast.makeText(mActivity, "正在为您切换低音质，请稍后",
                            Toast.LENGTH_SHORT).show();
                } else {
                    MyApp.get().setHQMusic(true);
                    Toast.makeText(mActivity, "正在为您切换高音质，请稍后",
                            Toast.LENGTH_SHORT).show();
                }
                // The icon is set from the flag after toggling, so it always shows the new state.
                if (MyApp.get().isHQMusic()) {
                    ((ImageView) parentView.findViewById(R.id.hq_on))
                            .setImageResource(R.drawable.hq_on);
                } else {
                    ((ImageView) parentView.findViewById(R.id.hq_on))
                            .setImageResource(R.drawable.hq_off);
                }
                // 切换当前播放
                Intent intent = new Intent("com.dallalor.servicemusic");
                // The action string and the status value of 18 must match what the receiving side
                // listens for.
                intent.putExtra("status", 18);
                mActivity.sendBroadcast(intent);
                // Zeroes the bar and elapsed label until new positions arrive. The total label is
                // kept because a duration of 0 skips it.
                setPostion(0, 0, 0);
            } else {
                Toast.makeText(mActivity, "对不起，此功能仅有VIP用户可以使用!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Fetches album-type comments for currectMusicAlbumID and appends them to commentList. It does
    // nothing while no album id is known. Callers clear the list first when they want a fresh
    // load.
    private void loadComment() {
        if (currectMusicAlbumID != null) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("type", "album");
                    // The id is read when the background task runs, so it uses whatever album id
                    // is current at that point.
                    map.put("id", currectMusicAlbumID);
                    String data = null;
                    try {
                        data = HttpRequestUtil.getHttpResponseStr(
                                1,
                                "https://api.musicbox.example/index.php?m=list&a=getComment", null, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(String result) {
                    // A failed request returns null, and the list and counter are then left as
                    // they were.
                    if (result != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            // Both code "200" and message "success" are required. Any other reply
                            // is ignored without notice.
                            if (jsonObj.optString("code", "0").equals("200")
                                    && jsonObj.optString("message", "")
                                    .equals("success")) {
                                JSONArray dataArr = jsonObj
                                        .optJSONObject("data").optJSONArray("result");
                                // Each entry becomes a map with fixed keys, and getView reads
                                // these same key names.
                                for (int i = 0; i < dataArr.length(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("Username", dataArr.optJSONObject(i)
                                            .optString("Username"));
                                    map.put("CommentContent",
                                            dataArr.optJSONObject(i).optString(
                                                    "CommentContent"));
                                    map.put("CommentDate",
                                            dataArr.optJSONObject(i).optString(
                                                    "CommentDate"));
                                    map.put("HeadPic",
                                            dataArr.optJSONObject(i).optString(
                                                    "HeadPic"));
                                    // Appends without clearing, so loading twice without a clear
                                    // shows duplicates.
                                    commentList.add(map);
                                }
                                // The counter shows the list size after appending, then the
                                // adapter redraws.
                                commentNum.setText(commentList.size() + "");
                                myCommentAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();
        }
    }

    // Renders commentList rows as a head picture, user name and content, with alternating
    // background colours.
    private class MyCommentAdapter extends BaseAdapter {

        private List<Map<String, String>> dataList;

        MyCommentAdapter(List<Map<String, String>> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            // Counts the shared list, so the count changes as soon as commentList does.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new row only when none is
            // passed.
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(
                        R.layout.item_comment_player, null);
            }
            // Even positions get the first colour and odd positions the second, for example rows 0
            // and 2 versus rows 1 and 3. Reused rows are recoloured every time.
            if (position % 2 == 0) {
                view.setBackgroundColor(0xffdceeee);
            } else {
                view.setBackgroundColor(0xffc4e8e8);
            }
            ImageView headerPic = (ImageView) view
                    .findViewById(R.id.comment_header_pic);
            TextView userName = (TextView) view
                    .findViewById(R.id.comment_user_name);
            TextView content = (TextView) view
                    .findViewById(R.id.comment_user_content);
            // The head picture loads asynchronously into the row's ImageView, which may be a
            // reused row.
            ImageLoader.getInstance().displayImage(
                    dataList.get(position).get("HeadPic"), headerPic);
            userName.setText(dataList.get(position).get("Username"));
            content.setText(dataList.get(position).get("CommentContent"));
            return view;
        }
    }

    // Opens the comment panel. The main area slides up by the top section's height and the control
    // area slides down 50dp. When each slide ends, the layout sizes are changed to match and the
    // comments fade in.
    private void showComment() {
        // Loads comments only when the list is empty, so reopening the panel does not fetch again.
        if (commentList.size() < 1) {
            // 加载评论列表
            loadComment();
        }
        // The top section's height is saved because closeComment uses it to reverse both the slide
        // and the resize.
        displacements[1] = marginTopUserLikeLayout.getHeight();
        // 平移上半部分
        Animation translateAnimation = new TranslateAnimation(
                0, 0, 0, -displacements[1]);
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // TranslateAnimation only moves the drawing. After clearing it, the bottom layout
                // is made taller by the top section's height so the space change lasts.
                playMainLayout.clearAnimation();
                RelativeLayout.LayoutParams playerBottomParams = (RelativeLayout.LayoutParams) playerBottomLayout
                        .getLayoutParams();
                playerBottomParams.height = playerBottomLayout.getHeight()
                        + marginTopUserLikeLayout.getHeight();
                playerBottomLayout.setLayoutParams(playerBottomParams);
                // The comments become visible only after the resize and then fade in from fully
                // transparent over 500 ms.
                commentLayout.setVisibility(View.VISIBLE);
                Animation alphaAnimation = new AlphaAnimation(0f, 1f);
                alphaAnimation.setDuration(500);
                commentLayout.startAnimation(alphaAnimation);
            }
        });
        playMainLayout.startAnimation(translateAnimation);
        // 平移下方轮盘
        displacements[0] = allCtrlLayout.getHeight();
        // displacements[0] was set to the full control height just before, and closeComment
        // restores it. The slide moves the controls down by 50dp converted to pixels.
        Animation ctrlTranslateAnimation = new TranslateAnimation(
                0, 0, 0, Utils.dip2px(getActivity(), 50));
        ctrlTranslateAnimation.setDuration(500);
        ctrlTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide, the offset is made permanent by shrinking the control area by
                // the same 50dp.
                allCtrlLayout.clearAnimation();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) allCtrlLayout
                        .getLayoutParams();
                // For example, with a full height of 400 px and 50dp equal to 150 px, the new
                // height is 250 px.
                layoutParams.height = displacements[0]
                        - Utils.dip2px(getActivity(), 50);
                allCtrlLayout.setLayoutParams(layoutParams);
            }
        });
        allCtrlLayout.startAnimation(ctrlTranslateAnimation);
    }

    // Message-driven step animation that shares displacements with the comment methods. Message 0
    // saves the sizes, and each message 1 moves the control area and the bottom layout one pixel
    // toward their targets.
    Handler showCommentHandler = new Handler() {
        @Override
        @SuppressLint({"NewApi"})
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Saves the target control height (full height minus 50dp), the bottom layout's
                // height and the control area's Y position. Slot 1 is also what closeComment
                // subtracts.
                case 0:
                    // 记录初始尺寸与位置
                    displacements[0] = allCtrlLayout.getHeight()
                            - Utils.dip2px(getActivity(), 50);
                    displacements[1] = playerBottomLayout.getHeight();
                    displacements[2] = (int) allCtrlLayout.getY();
                    break;
                case 1:
                    // Shrinks the control area by one pixel per message until it reaches the saved
                    // target. Its layout params are replaced with a new MATCH_PARENT set each
                    // time.
                    if (allCtrlLayout.getHeight() > displacements[0]) {
                        allCtrlLayout.setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        allCtrlLayout.getHeight() - 1));
                    }
                    // Grows the bottom layout by one pixel per message until it reaches the saved
                    // height plus the saved Y. It then marks the panel as shown.
                    if (playerBottomLayout
                            .getHeight() < displacements[1] + displacements[2]) {
                        playerBottomLayout.setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        playerBottomLayout.getHeight() + 1));
                    } else {
                        showComment = true;
                    }
                    break;
                default:
                    break;
            }
        }

    };

    // Closes the comment panel in the reverse order of showComment. The comments fade out, then
    // the bottom layout shrinks back and the main area slides down from its raised offset. The
    // control area gets back its saved height and slides up from 50dp below.
    private void closeComment() {

        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only after the fade, so the fade stays visible.
                commentLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams playerBottomParams = (RelativeLayout.LayoutParams) playerBottomLayout
                        .getLayoutParams();
                // Subtracts the height that showComment added. A message 0 to showCommentHandler
                // in between would replace this value.
                playerBottomParams.height -= displacements[1];
                playerBottomLayout.setLayoutParams(playerBottomParams);
                Animation translateAnimation = new TranslateAnimation(
                        0, 0, -displacements[1], 0);
                translateAnimation.setDuration(500);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        playMainLayout.clearAnimation();
                    }
                });

                playMainLayout.startAnimation(translateAnimation);
                //下方轮盘
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) allCtrlLayout
                        .getLayoutParams();
                // Restores the full control height saved by showComment before the reverse slide
                // starts.
                layoutParams.height = displacements[0];
                allCtrlLayout.setLayoutParams(layoutParams);
                Animation ctrlTranslateAnimation = new TranslateAnimation(
                        0, 0, Utils.dip2px(getActivity(), 50), 0);
                ctrlTranslateAnimation.setDuration(500);
                ctrlTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        allCtrlLayout.clearAnimation();
                    }
                });
                allCtrlLayout.startAnimation(ctrlTranslateAnimation);
            }
        });
        // The whole close sequence starts from this fade-out.
        commentLayout.startAnimation(alphaAnimation);

    }


    // Opens the comment dialog with a callback and validates the text on submit. A successful post
    // clears and reloads the list, and a failure shows the server's message.
    private void writeComment() {
        final CommentDialog commentDialog = new CommentDialog(mActivity,
                R.style.full_dialog);
        commentDialog.setCommitCallBack(new CommentDialog.CommitCallBack() {
            @Override
            public void callBackSuccess() {
                Toast.makeText(mActivity, "评论成功!", Toast.LENGTH_SHORT)
                        .show();
                // Cleared before reloading because loadComment appends.
                commentList.clear();
                commentDialog.dismiss();
                loadComment();
            }

            @Override
            public void callBackFailed(String message) {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        // Tapping outside the dialog dismisses it without sending.
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.show();
        // The submit listener is attached after show and uses the dialog's submit view.
        commentDialog.getSubmitCommit().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Text that is empty after trimming is rejected with a prompt, and the
                        // dialog stays open.
                        if (commentDialog.getContent().getText().toString()
                                .trim().equals("")) {
                            Toast.makeText(mActivity, "请填写内容后提交!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            commentDialog.dismiss();
                            // The untrimmed text is sent, together with the callback set above and
                            // read back from the dialog.
                            sendComment(
                                    commentDialog.getContent().getText()
                                            .toString(),
                                    commentDialog.getCommitCallBack());
                        }
                    }
                });
    }

    // Posts an album comment with the user's session. The album id comes from the current track's
    // data, not from updataPreView. The result is passed to the callback, and a generic toast
    // covers errors.
    private void sendComment(final String content,
                             final CommentDialog.CommitCallBack commitCallBack) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("session_id", MyApp.get().getSessionID());
                map.put("uid", MyApp.get().getUserID());
                map.put("type", "album");
                map.put("content", content);
                map.put("id",
                        MyApp.get().getCurrectMusicData().getAlbumID());
                String data = null;
                try {
                    // Request exceptions are dropped silently, which leaves data null.
                    data = HttpRequestUtil.getHttpResponseStr(
                            1,
                            "https://api.musicbox.example/index.php?m=user&a=comment", null, map);
                } catch (Exception e) {
                }

                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Success is judged only by a boolean "data" field. Otherwise the server's
                    // message is passed to callBackFailed.
                    if (jsonObj.optBoolean("data", false)) {
                        commitCallBack.callBackSuccess();
                    } else {
                        commitCallBack.callBackFailed(jsonObj.optString("message"));
                    }
                    // Returning here skips the generic toast. A null or malformed result throws
                    // before this point and reaches that toast.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mActivity, "评论失败，请稍后重试!",
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
