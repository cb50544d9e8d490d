/*
 * Keeps process-wide state for a music player and exposes it through the static accessor get(),
 * which is set first in onCreate. Login details, playback options and one-time flags go to one
 * SharedPreferences file, while play lists, radios, the current track and the sleep countdown live
 * only in memory and are lost when the process ends. Play lists sit in a map keyed by objects,
 * where integer keys -2, -3 and -5 are used here for favourites, downloaded tracks and the default
 * list. AsyncTasks run network calls off the main thread and apply their results in onPostExecute.
 * Playback changes are sent to the music service as broadcasts carrying a status number.
 */
package com.dallalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware.Type;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedTimeDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.dallalor.data.MusicData;
import com.dallalor.data.RadioInfo;
import com.dallalor.data.VIPData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.download.NOThreadLoader;
import com.dallalor.services.Downloader;
import com.dallalor.services.MusicService;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.NetWorkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
	/**
	 * Holds the single application object; it is null until onCreate runs, so get() must not be
	 * used before the application is created.
	 */
	private static MyApp instance;
	private SharedPreferences appSp;
	/**
	 * Key of the list in radioMusicDatasMap that is playing now; null until set, and
	 * getPlayMusicKey turns null into the default key.
	 */
	private Object playMusicKey = null;
	// play lists keyed by radio id or by special negative keys
	private Map<Object, List<MusicData>> radioMusicDatasMap = new HashMap<Object, List<MusicData>>();
	private Map<Object, MusicData> delMusicMap = new HashMap<Object, MusicData>();
	private LimitedTimeDiscCache limitedTimeDiscCache;
	private UnlimitedDiscCache unlimitedDiscCache;
	private Oauth2AccessToken accessToken;
	private boolean isInitFinished = false;
	private boolean isPlaying = false;
	private boolean isMainActivityActive = false;
	private boolean isVIP = false;
	private VIPData vipData;
	private List<RadioInfo> radioInfos = new ArrayList<RadioInfo>();
	/**
	 * Kept in memory only, so it returns to 0 on each process start. It is separate from the
	 * boolean preference of the same name that isNoticeListon2G() reads.
	 */
	private int isNoticeListon2G = 0;
	private boolean isOfflineNotice = true;
	private boolean isDownloadNoticeListon2G = true;
	private boolean isHQMusic = false;
	/**
	 * Created as a daemon timer, so its thread does not keep the process alive. setSleepTime
	 * cancels it and replaces it with a new one.
	 */
	private Timer sleepTimer = new Timer(true);
	private TimerTask mTimerTask;
	// remaining minutes until playback stops
	private int sleepTime;
	private AppInfo appInfo;	
	private MusicData currectMusicData;
	private Class lastClass;
	/**
	 * The steps run in a fixed order. The instance must be set before initDownload, which calls
	 * get(). Folders must exist before initImageLoader points its disc caches at them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initFileSystem();
		initUserInfo();
		init();
		initImageLoader();
		initDownload();
	}

	public static MyApp get() {
		return instance;
	}

	private void init() {
		sleepTime = 0;
		L.disableLogging();
	}
	/**
	 * Rows still marked DOWNLOADING when the process starts are set to PAUSE, so no row claims a
	 * transfer that this fresh process has not begun. Any failure, such as a database error, is
	 * only logged, and startup continues.
	 */
	public void initDownload(){
		LOG.e("****** initDownload ******");
		try{
		Cursor c = DownloadSQLHelper.getInstance(get()).getCursor();
		while(c.moveToNext()){
			LOG.e("****** " + c.getInt(8));
			// Column 8 holds the download state, the same column that getDownloadMusic reads.
			if(c.getInt(8) == Downloader.DOWNLOADING){
				DownloadSQLHelper.getInstance(get()).updataInfos(c.getInt(1), c.getString(5), Downloader.PAUSE);
			}
			
		}
		c.close();
		}catch(Exception e){
			LOG.e("****** initDownload ****** " + e.toString());
			e.printStackTrace();
		}
	}

	private void initFileSystem() {
		FileUtil.checkAndCreatFolder(FileUtil.HOME_PATH);
		FileUtil.checkAndCreatFolder(FileUtil.DOWNLOAD_PATH);
		FileUtil.checkAndCreatFolder(FileUtil.CACHE_PATH);
		FileUtil.checkAndCreatFolder(FileUtil.SYSTEM_PATH);
		FileUtil.checkAndCreatFolder(FileUtil.IMAGE_CACHE_PATH);
		// the temp folder is emptied on every start
		FileUtil.delAllFile(FileUtil.TEMP_PATH);
		FileUtil.checkAndCreatFolder(FileUtil.TEMP_PATH);
	}

	private void initUserInfo() {
		appSp = getSharedPreferences("com.dallalor", Context.MODE_PRIVATE);
	}

	/**
	 * AppInfo is created here as well, so getAppInfo returns null until this method has run.
	 */
	private void initImageLoader() {
		appInfo = new AppInfo(this);
		unlimitedDiscCache = new UnlimitedDiscCache(new File(FileUtil.IMAGE_CACHE_PATH));
		limitedTimeDiscCache = new LimitedTimeDiscCache(new File(FileUtil.CACHE_PATH));
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
		// but drops transparency. IN_SAMPLE_INT shrinks by whole-number factors. One placeholder
		// drawable is shown while loading, for an empty URI and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.xmlib_empty_photo).showImageForEmptyUri(R.drawable.xmlib_empty_photo)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnFail(R.drawable.xmlib_empty_photo).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Only the unlimited cache is given to the image loader. The limited-time cache is handed
		// out through getCache, for example for APK downloads.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options)
				.discCache(unlimitedDiscCache).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Any type other than LimitedTime, including Unlimited, returns the unlimited image cache.
	 */
	public DiscCacheAware getCache(Type type) {
		DiscCacheAware disc = null;
		switch (type) {
		case Unlimited:
			disc = unlimitedDiscCache;
			break;
		case LimitedTime:
			disc = limitedTimeDiscCache;
			break;
		default:
			disc = unlimitedDiscCache;
			break;
		}
		return disc;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}
	/**
	 * Logs the user out. The account keys are wiped, the in-memory lists, current key and current
	 * track are dropped, and the favourite and local radio flags are turned off before the service
	 * is told to forget its track.
	 */
	public MyApp clearUserInfo() {
		Editor edit = appSp.edit();
		// On Android, putting a null string acts like removing the key, so the getters below fall
		// back to their defaults afterwards.
		edit.putString("user_id", null);
		edit.putString("user_nickname", null);
		edit.putString("user_loginname", null);
		edit.putString("user_pwd", null);
		edit.putString("user_sessionid", null);
		edit.putString("user_headpic", null);
		edit.commit();
		vipData = null;
		radioMusicDatasMap.clear();
		playMusicKey = null;
		currectMusicData = null;
		radioInfos.clear();
		isHQMusic = false;
		setFavRadio(false);
		setLocalRadio(false);
		// tells the music service to drop its current music info
		Intent broadIntent = new Intent("com.dallalor.servicemusic");
		broadIntent.putExtra("status", 4);
		sendBroadcast(broadIntent);
		return this;
	}

	public MyApp setUserNickName(String nickName) {
		Editor edit = appSp.edit();
		edit.putString("user_nickname", nickName);
		edit.commit();
		return this;
	}

	public MyApp setUserInfo(String ID, String NickName, String loginName, String Pwd, String sessionID) {
		Editor edit = appSp.edit();
		edit.putString("user_id", ID);
		edit.putString("user_nickname", NickName);
		edit.putString("user_loginname", loginName);
		edit.putString("user_pwd", Pwd);
		edit.putString("user_sessionid", sessionID);
		edit.commit();
		return this;
	}

	public MyApp writeSinaAccessToken(Oauth2AccessToken token) {
		accessToken = token;
		return this;
	}

	public Oauth2AccessToken getAccessToken() {
		return accessToken;
	}

	public MyApp setVIP(boolean isVIPs) {
		isVIP = isVIPs;
		return this;
	}

	public boolean isVIP() {
		return isVIP;
	}

	public MyApp setUserHeadPicUrl(String url) {
		appSp.edit().putString("user_headpic", url).commit();
		return this;
	}

	public MyApp removeUserHeadPicUrl() {
		appSp.edit().remove("user_headpic").commit();
		return this;
	}

	public String getUserHeadPicUrl() {
		return appSp.getString("user_headpic", "");
	}

	/**
	 * Needs both a stored user id and a session id. After clearUserInfo both are gone, so this
	 * returns false.
	 */
	public boolean isLogin() {
		return getUserID() != null && getSessionID() != null;
	}

	/**
	 * When no name is stored, this returns the four-letter text "null", not a null reference.
	 */
	public String getUserNickName() {
		return appSp.getString("user_nickname", "null");
	}

	public String getUserLoginName() {
		return appSp.getString("user_loginname", null);
	}

	public String getUserPwd() {
		return appSp.getString("user_pwd", null);
	}

	public String getUserID() {
		return appSp.getString("user_id", null);
	}

	public String getSessionID() {
		return appSp.getString("user_sessionid", null);
	}

	/**
	 * Reads the in-memory int set by setNoticeListon2G, not the stored preference.
	 */
	public int getNoticeListon2G() {
		return isNoticeListon2G;
	}

	public boolean isNoticeListon2G() {
		return appSp.getBoolean("notice_liston_2g", true);
	}

	public MyApp setNoticeListon2G(int code) {
		isNoticeListon2G = code;
		return this;
	}

	public boolean showLowCalidad2G() {
		return appSp.getBoolean("bitmap_calidad_2g", true);
	}

	public MyApp setShowLowCalidad2G(boolean isTrue) {
		appSp.edit().putBoolean("bitmap_calidad_2g", isTrue).commit();
		return this;
	}

	public boolean offLineDownLoad() {
		return appSp.getBoolean("off_line_download", false);
	}

	public MyApp setOfflineDownLoad(boolean isTrue) {
		appSp.edit().putBoolean("off_line_download", isTrue).commit();
		return this;
	}
	
	public boolean clearFullSpace() {
		return appSp.getBoolean("full_space_clear", true);
	}

	public MyApp setClearFullSpace(boolean isTrue) {
		appSp.edit().putBoolean("full_space_clear", isTrue).commit();
		return this;
	}
	
	public boolean isNoticeChangeNet() {
		return appSp.getBoolean("notice_change_net", true);
	}

	public MyApp setNoticeChangeNet(boolean isTrue) {
		appSp.edit().putBoolean("notice_change_net", isTrue).commit();
		return this;
	}
	
	public MyApp setRandomPlay(boolean isRandom) {
		appSp.edit().putBoolean("random_play", isRandom).commit();
		return this;
	}
	
	public boolean isRandomPlay() {
		return appSp.getBoolean("random_play", false);
	}
	public MyApp setLoopOne(boolean isTrue) {
		appSp.edit().putBoolean("loop_one", isTrue).commit();
		return this;
	}
	
	public boolean isLoopOne() {
		return appSp.getBoolean("loop_one", false);
	}
	public MyApp setCurrectPlayLoop(String loop) {
		appSp.edit().putString("currect_loop", loop).commit();
		return this;
	}
	/** Returns the stored play loop mode, defaulting to "loop_all". **/
	public String getCurrectPlayLoop() {
		String loop =  appSp.getString("currect_loop",null);
		// On the first read with nothing stored, the mode is set to loop_all and the loop-one and
		// random flags are reset, so all three preferences agree from then on.
		if(loop == null){
			this.setLoopOne(false);
			this.setRandomPlay(false);
			this.setCurrectPlayLoop("loop_all");
		    loop = "loop_all";
		}
		return loop;
	}
	/**
	 * Makes sure a list exists for the new key, so getRadioMusicDatasMap().get(playMusicKey) does
	 * not return null afterwards.
	 */
	public void setPlayMusicKey(Object key) {
		playMusicKey = key;
		if (!radioMusicDatasMap.containsKey(playMusicKey)) {
			radioMusicDatasMap.put(playMusicKey, new ArrayList<MusicData>());
		}
	}

	/**
	 * A null key is replaced by the Integer -5 and given an empty list if it has none, so callers
	 * get a usable key.
	 */
	public Object getPlayMusicKey() {
		if (playMusicKey == null) {
			// falls back to the default key -5
			playMusicKey = -5;
			if (!radioMusicDatasMap.containsKey(playMusicKey)) {
				radioMusicDatasMap.put(playMusicKey, new ArrayList<MusicData>());
			}
		}
		return playMusicKey;
	}

	public boolean isInitFinished() {
		return isInitFinished;
	}

	public void setInitFinished(boolean isInitFinished) {
		this.isInitFinished = isInitFinished;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	/**
	 * Does nothing without a stored user id or a current track with an id. The reply is ignored
	 * and every exception is swallowed, so the call gives no feedback.
	 */
	public void sendVisitHistory() {
		if (getUserID() == null || currectMusicData == null || currectMusicData.get_ID() == null)
			return;
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String data = null;
				try {
					Map<String, String> m = new HashMap<String, String>();
					m.put("uid", getUserID());
					m.put("session_id", getSessionID());
					// currectMusicData is read when the background task runs, not when the method
					// is called, so a track change in between sends the newer id.
					m.put("id", currectMusicData.get_ID());
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.musicapp.example/index.php?m=user&a=addUserHistory", null, m);
				} catch (Exception e) {
				}
				return data;
			}
			@Override
			protected void onPostExecute(String result) {
			}
		}.execute();
	}

	public boolean isMainActivityActive() {
		return isMainActivityActive;
	}

	public void setMainActivityActive(boolean isMainActivityActive) {
		this.isMainActivityActive = isMainActivityActive;
	}

	public MusicData getCurrectMusicData() {
		return currectMusicData;
	}

	public void setCurrectMusicData(MusicData currectMusicData) {
		this.currectMusicData = currectMusicData;
	}

	public void startMusicService() {
		startService(new Intent(this, com.dallalor.services.MusicService.class));
	}
	
	public long getFMLastUpdateTime() {
		return appSp.getLong("fm_last_update_time", 0);
	}

	public MyApp setFMLastUpdateTime(long milliseconds) {
		appSp.edit().putLong("fm_last_update_time", milliseconds).commit();
		return this;
	}
	/**
	 * Maps the ten category button ids to display labels. Any other id, including the 0 returned
	 * by getTypeId for unknown names, gets the last label.
	 */
	public String getTypeChName(int type) {
		String typeName;
		switch (type) {
		case R.id.music_album_btn:
			typeName = "\u4e13\u8f91";
			break;
		case R.id.music_artist_btn:
			typeName = "\u827a\u672f\u5bb6";
			break;
		case R.id.music_style_btn:
			typeName = "\u98ce\u683c";
			break;
		case R.id.music_instruments_btn:
			typeName = "\u4e50\u5668";
			break;
		case R.id.music_company_btn:
			typeName = "\u516c\u53f8/\u5382\u724c";
			break;
		case R.id.music_country_btn:
			typeName = "\u56fd\u5bb6";
			break;
		case R.id.music_function_btn:
			typeName = "\u529f\u80fd";
			break;
		case R.id.music_classic_btn:
			typeName = "\u5206\u7c7b";
			break;
		case R.id.music_series_btn:
			typeName = "\u7cfb\u5217";
			break;
		case R.id.music_track_btn:
			typeName = "\u4e50\u5355";
			break;
		default:
			typeName = "\u5176\u4ed6";
			break;
		}
		return typeName;
	}

	/**
	 * Produces the names that getTypeId accepts, for example music_company_btn gives "corp", which
	 * maps back to music_company_btn. Unknown ids fall back to "album".
	 */
	public String getTypeEnName(int type) {
		String typeName;
		switch (type) {
		case R.id.music_album_btn:
			typeName = "album";
			break;
		case R.id.music_artist_btn:
			typeName = "artist";
			break;
		case R.id.music_style_btn:
			typeName = "style";
			break;
		case R.id.music_instruments_btn:
			typeName = "instrument";
			break;
		case R.id.music_company_btn:
			typeName = "corp";
			break;
		case R.id.music_country_btn:
			typeName = "country";
			break;
		case R.id.music_function_btn:
			typeName = "function";
			break;
		case R.id.music_classic_btn:
			typeName = "cate";
			break;
		case R.id.music_series_btn:
			typeName = "series";
			break;
		case R.id.music_track_btn:
			typeName = "cloud";
			break;
		default:
			typeName = "album";
			break;
		}
		return typeName;
	}
	/**
	 * An unknown or null name gives id 0 from getTypeId, which takes the default branch of
	 * getTypeChName.
	 */
	public String getTypeChNameFromEn(String en) {
		return getTypeChName(getTypeId(en));
	}
	/**
	 * Inverse of getTypeEnName for the ten known names. It returns 0 for anything else, including
	 * null, because equals is called on the literal.
	 */
	public int getTypeId(String en) {
    		if ("album".equals(en)) {
			return R.id.music_album_btn;
		} else if ("artist".equals(en)) {
			return R.id.music_artist_btn;
		} else if ("cate".equals(en)){
			return R.id.music_classic_btn;
		} else if ("style".equals(en)){
			return R.id.music_style_btn;
		} else if ("corp".equals(en)){
			return R.id.music_company_btn;
		} else if ("series".equals(en)){
			return R.id.music_series_btn;
		} else if ("country".equals(en)){
			return R.id.music_country_btn;
		} else if ("function".equals(en)){
			return R.id.music_function_btn;
		} else if ("instrument".equals(en)){
			return R.id.music_instruments_btn;
		} else if ("cloud".equals(en)){
			return R.id.music_track_btn;
		} else {
			return 0;
		}
	}

	public boolean isFavRadio() {
		return appSp.getBoolean("fav_radio", false);
	}

	public MyApp setFavRadio(boolean isFav) {
		appSp.edit().putBoolean("fav_radio", isFav).commit();
		return this;
	}

	public boolean isLocalRadio() {
		return appSp.getBoolean("local_radio", false);
	}

	public MyApp setLocalRadio(boolean isLocal) {
		appSp.edit().putBoolean("local_radio", isLocal).commit();
		return this;
	}

	public List<RadioInfo> getRadioInfos() {
		return radioInfos;
	}

	public Map<Object, List<MusicData>> getRadioMusicDatasMap() {
		return radioMusicDatasMap;
	}
	
	/**
	 * Creates a missing list on first access. The Integer key -3 is filled once from the download
	 * database, and any other new key starts empty. Later database changes do not reach a list
	 * that is already cached.
	 */
	public List<MusicData> getRadioMusicDatas(Object key) {
		if (!radioMusicDatasMap.containsKey(key)) {
			// key -3 holds the downloaded tracks
			if((key instanceof Integer) && (Integer)key == -3){
				radioMusicDatasMap.put(key, getDownloadMusic());
			}else
				radioMusicDatasMap.put(key, new ArrayList<MusicData>());
		}
		return radioMusicDatasMap.get(key);
	}

	/**
	 * Ids 1 to 9 have their own icons; any other id keeps the default icon.
	 */
	public int getRadioIcon(int id) {
		int icon = R.drawable.ic_default_rss;
		switch (id) {
		case 1:
			icon = R.drawable.ic_reco_b;
			break;
		case 2:
			icon = R.drawable.ic_board_b;
			break;
		case 3:
			icon = R.drawable.ic_down_b;
			break;
		case 4:
			icon = R.drawable.ic_fav_b;
			break;
		case 5:
			icon = R.drawable.ic_artist_b;
			break;
		case 6:
			icon = R.drawable.ic_album;
			break;
		case 7:
			icon = R.drawable.ic_crown;
			break;
		case 8:
			icon = R.drawable.ic_smile;
			break;
		case 9:
			icon = R.drawable.ic_loveday;
			break;
		}
		return icon;
	}

	/**
	 * Builds a fresh list from the download table, using column 5 as the local path, 6 as the id,
	 * 7 as the name, 8 as the state and 9 for the listen URL. On any exception it returns the
	 * tracks gathered so far.
	 */
	public List<MusicData> getDownloadMusic() {
		List<MusicData> musicDataList = new ArrayList<MusicData>();
		try {
		musicDataList.clear();
		Cursor c = DownloadSQLHelper.getInstance(get()).getCursor();
		while (c.moveToNext()) {
			MusicData m = new MusicData();
			String nameChAndEn = c.getString(7);
			// A name such as "A/B" becomes Chinese name "A" and English name "B". Text after a
			// second slash is dropped, and a name without a slash fills only the Chinese name.
			if (nameChAndEn.contains("/")) {
				m.setNameCh(nameChAndEn.split("/")[0]);
				m.setNameEn(nameChAndEn.split("/")[1]);
			} else {
				m.setNameCh(nameChAndEn);
			}
			m.set_ID(c.getString(6));
			m.setListenURLFooterAndServerID(c.getString(9));
			m.setLocalPath(c.getString(5));
			int state = c.getInt(8);
			// Only finished downloads are added, so paused or running rows are skipped.
			if (state == Downloader.FINISH)
				musicDataList.add(m);
		}
		c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return musicDataList;
	}

	/**
	 * Counts every row in the download table whatever its state, so it can be larger than
	 * getDownloadMusic().size().
	 */
	public int getDownloadMusicNum() {
		Cursor c = DownloadSQLHelper.getInstance(get()).getCursor();
		int num = c.getCount();
		c.close();
		return num;
	}

	/**
	 * Zero cancels the countdown. Any other value cancels the old timer and starts a new one that
	 * ticks right away and then once a minute.
	 */
	public void setSleepTime(int minute) {
		sleepTime = minute;
		// A cancelled Timer cannot be scheduled again, which is why a new Timer is created below.
		if (sleepTimer != null)
		sleepTimer.cancel();
		if (sleepTime != 0) {
			sleepTimer = null;
			sleepTimer = new Timer(true);
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// With minute=2, the tick at 0s sees 2 and leaves 1, the tick at 60s leaves 0,
					// and the tick at 120s sees 0 and sends status 101. The count then goes
					// negative, so the broadcast is sent once while the timer keeps running.
					if (sleepTime == 0){
						// tells the music service to stop for the sleep timer
						Intent broadIntent = new Intent("com.dallalor.servicemusic");
						broadIntent.putExtra("status", 101);
						sendBroadcast(broadIntent);
					}
					sleepTime--;
				}
			};
			// ticks once a minute
			sleepTimer.schedule(mTimerTask, 0, 60000);
		}
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public boolean isOfflineNotice() {
		return isOfflineNotice;
	}

	public void setOfflineNotice(boolean isOfflineNotice) {
		this.isOfflineNotice = isOfflineNotice;
	}

	public Map<Object, MusicData> getDelMusicMap() {
		return delMusicMap;
	}

	public VIPData getVipData() {
		return vipData;
	}

	public void setVipData(VIPData vipData) {
		this.vipData = vipData;
	}

	/**
	 * Requires a login. It posts the user id in the background, then, on the main thread, rebuilds
	 * radioInfos from data.result and posts the runnable only when both handler and runnable are
	 * given.
	 */
	public void updateUserRadio(final Handler handler, final Runnable runnable) {
		if (!MyApp.get().isLogin())
			return;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", "system");
				map.put("UserID", MyApp.get().getUserID());
				String data = null;
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.musicapp.example/index.php?m=list&a=getUserRadio", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}
			@Override
			protected void onPostExecute(String result) {
				JSONArray jsonarr;
				try {
					// A null response, a missing "data" object or bad JSON throws before the list
					// is cleared, so the old radios stay in place.
					JSONObject jobj = new JSONObject(result);
					jsonarr = jobj.optJSONObject("data").optJSONArray("result");
					if (jsonarr == null)
						return;
					// The list is cleared before refilling, and checkAndGetRadioInfo drops
					// duplicates within the reply.
					MyApp.get().getRadioInfos().clear();
					for (int i = 0; i < jsonarr.length(); i++) {
						RadioInfo r = RadioInfo.createFromJson(jsonarr.optJSONObject(i));
						MyApp.this.checkAndGetRadioInfo(r);
					}
					if (handler != null && runnable != null)
						try {
							handler.post(runnable);
						} catch (Exception e) {
						}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Matches with equals, so a different object that MusicData treats as equal counts as present.
	 */
	public boolean checkExistMusicData(List<MusicData> musicDatas, MusicData musicData) {
		boolean isFind = false;
		for (int i = 0; i < musicDatas.size(); i++) {
			if (musicData.equals(musicDatas.get(i))) {
				isFind = true;
				break;
			}
		}
		return isFind;
	}
	/**
	 * Works on the favourites list under key -2. Breaking right after remove keeps the for-each
	 * loop from going on over a changed list and throwing ConcurrentModificationException.
	 */
	public void removeFavTrack(MusicData musicData) {
		List<MusicData> item = getRadioMusicDatas(-2);
		for (MusicData m : item) {
			if (m.equals(musicData)){
				item.remove(m);
				break;
			}
		}
	}
	/**
	 * Puts the track at the front of the favourites list. An equal entry already there is moved to
	 * the front, keeping the old object, so the list holds no duplicates.
	 */
	public void addFavTrack(MusicData musicData) {
		List<MusicData> item = getRadioMusicDatas(-2);
		for (MusicData m : item) {
			if (m.equals(musicData)){
				item.remove(m);
				item.add(0, m);
				return;
			}
		}
		item.add(0, musicData);
	}

	/**
	 * Returns the object already in the list when an equal one exists, so callers share one
	 * instance. Otherwise the given track is appended and returned.
	 */
	public MusicData checkAndGetMusicData(List<MusicData> musicDatas, MusicData musicData) {
		for (int i = 0; i < musicDatas.size(); i++) {
			if (musicData.equals(musicDatas.get(i))) {
				musicData = musicDatas.get(i);
				return musicData;
			}
		}
		musicDatas.add(musicData);
		return musicData;
	}
	
	/**
	 * Like checkAndGetMusicData, but an existing match is moved to the end. For [A,B,C] and a copy
	 * of A, the list becomes [B,C,A] and the stored A is returned.
	 */
	public MusicData checkAndGetMusicDataFooter(List<MusicData> musicDatas, MusicData musicData) {
		for (int i = 0; i < musicDatas.size(); i++) {
			if (musicData.equals(musicDatas.get(i))) {
				MusicData temp =  musicDatas.get(i);
				musicDatas.remove(i);
				musicDatas.add(temp);
				return temp;
			}
		}
		musicDatas.add(musicData);
		return musicData;
	}
	
	/**
	 * Moves a match, or inserts a new track, at the front. For [A,B,C] and a copy of C, the list
	 * becomes [C,A,B] and the stored C is returned.
	 */
	public MusicData checkAndGetMusicDataHeader(List<MusicData> musicDatas, MusicData musicData) {
		for (int i = 0; i < musicDatas.size(); i++) {
			if (musicData.equals(musicDatas.get(i))) {
				MusicData temp =  musicDatas.get(i);
				musicDatas.remove(i);
				musicDatas.add(0,temp);
				return temp;
			}
		}
		musicDatas.add(0,musicData);
		return musicData;
	}

	/**
	 * Removes only the first equal entry; the break stops the loop before it steps past the
	 * removal.
	 */
	public void removeMusicData(List<MusicData> musicDatas, MusicData musicData) {
		for (MusicData m : musicDatas) {
			if (musicData.equals(m)){
				musicDatas.remove(m);
				break;
			}
		}
	}

	/**
	 * Same rule as checkAndGetMusicData, applied to radioInfos: equal radios are not added twice
	 * and the stored instance is returned.
	 */
	public RadioInfo checkAndGetRadioInfo(RadioInfo radioInfo) {
		for (int i = 0; i < radioInfos.size(); i++) {
			if (radioInfo.equals(radioInfos.get(i))) {
				radioInfo = radioInfos.get(i);
				return radioInfo;
			}
		}
		radioInfos.add(radioInfo);
		return radioInfo;
	}
	
	/**
	 * Moves an equal radio, or inserts a new one, at the front of radioInfos.
	 */
	public RadioInfo checkAndGetRadioInfoHeader(RadioInfo radioInfo) {
		for (int i = 0; i < radioInfos.size(); i++) {
			if (radioInfo.equals(radioInfos.get(i))) {
				RadioInfo temp =  radioInfos.get(i);
				radioInfos.remove(i);
				radioInfos.add(0,temp);
				return temp;
			}
		}
		radioInfos.add(0,radioInfo);
		return radioInfo;
	}
	
	/**
	 * Moves an equal radio, or appends a new one, at the end of radioInfos.
	 */
	public RadioInfo checkAndGetRadioInfoFooter(RadioInfo radioInfo) {
		for (int i = 0; i < radioInfos.size(); i++) {
			if (radioInfo.equals(radioInfos.get(i))) {
				RadioInfo temp =  radioInfos.get(i);
				radioInfos.remove(i);
				radioInfos.add(temp);
				return temp;
			}
		}
		radioInfos.add(radioInfo);
		return radioInfo;
	}
	/**
	 * Removes the first radio whose id equals _ID, then stops iterating for the same reason as
	 * removeFavTrack.
	 */
	public void removeRadio(String _ID) {
		for (RadioInfo r : radioInfos) {
			if (_ID.equals(r.get_ID())){
				radioInfos.remove(r);
				break;
			}
		}
	}
	/**
	 * Downloads an APK in the background, then on the main thread either shows a failure toast or
	 * opens the package installer on the saved file.
	 */
	public void dowloadAndInstallAPK(final String apkUrl) {
		LOG.e("apk url : " + apkUrl);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(MyApp.get(), "\u5f00\u59cb\u4e0b\u8f7d\u66f4\u65b0\uff0c\u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u63d0\u793a\u4f60\u5b89\u88c5\uff01", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The file is saved through the limited-time cache, not the image cache.
				NOThreadLoader noThreadLoader = new NOThreadLoader(MyApp.get(), getCache(Type.LimitedTime));
				String path = noThreadLoader.load(apkUrl, MyApp.get());
				return path;
			}
			@Override
			protected void onPostExecute(String path) {
				// A null path means the loader got no file; an existing path that is not a regular
				// file is treated as a failure as well.
				if (path == null) {
					Toast.makeText(MyApp.get(), "\u4e0b\u8f7d\u65b0\u7248\u672c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5!", Toast.LENGTH_SHORT).show();
					return;
				}
				File apkFile = new File(path);
				if (apkFile.exists() && apkFile.isFile()) {
					Toast.makeText(MyApp.get(), "\u6210\u529f\u4e0b\u8f7d\uff0c\u8bf7\u5b89\u88c5\u66f4\u65b0!", Toast.LENGTH_SHORT).show();
					Intent i = new Intent(Intent.ACTION_VIEW);
					// This context is the Application, not an Activity, so starting an activity
					// from it needs FLAG_ACTIVITY_NEW_TASK.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
					startActivity(i);
				} else
					Toast.makeText(MyApp.get(), "\u4e0b\u8f7d\u65b0\u7248\u672c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5!", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	public Class getLastClass() {
		return lastClass;
	}

	public void setLastClass(Class lastClass) {
		this.lastClass = lastClass;
	}
	/**
	 * Any name outside the four listed, including null, gets the nvip drawable.
	 */
	public int getVipIconID(String vipName){
		return "VIP".equals(vipName) ? R.drawable.vip : "SVIP".equals(vipName) ? R.drawable.svip : "BVIP".equals(vipName) ? R.drawable.mvip : 
    			"MVIP".equals(vipName) ? R.drawable.bvip : R.drawable.nvip;
	}
	/**
	 * These three first-time flags default to true until set, so each tip shows until its setter
	 * stores false.
	 */
	public void setFirstPlay(boolean isFirst){
		appSp.edit().putBoolean("isFirstPlay",isFirst).commit();
	}
	public void setFirstAdd(boolean isFirst){
		appSp.edit().putBoolean("isFirstAdd",isFirst).commit();
	}
	public void setFirstTrack(boolean isFirst){
		appSp.edit().putBoolean("isFirstTrack",isFirst).commit();
	}
	public boolean isFirstPlay(){
		return appSp.getBoolean("isFirstPlay",true);
	}
	public boolean isFirstAdd(){
		return appSp.getBoolean("isFirstAdd",true);
	}
	public boolean isFirstTrack(){
		return appSp.getBoolean("isFirstTrack",true);
	}
	public boolean isHQMusic() {
		return isHQMusic;
	}
	public void setHQMusic(boolean isHQMusic) {
		this.isHQMusic = isHQMusic;
	}
	/**
	 * Asks the server for the latest version only over wifi. A dialog is shown when the server's
	 * versionCode is higher than the installed one, and its submit starts dowloadAndInstallAPK
	 * with the returned downurl.
	 */
	public void checkUpdata(Activity mActivity,boolean isToast){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				// only checks for updates over wifi
				if(NetWorkUtil.isWifiConnected(mActivity)){
					String data = null;
					try {
						data = HttpRequestUtil.sendGet("https://api.musicapp.example/index.php?m=list&a=getVersion", null);
						LOG.e("data : " + data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return data;
				}else
					return "unwifi";
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
					// The "unwifi" marker ends the check silently, so no toast is shown even when
					// isToast is true.
					if("unwifi".equals(result))return;
					final JSONObject jsonObj = new JSONObject(result).optJSONObject("data");
					// A missing versionCode counts as 0. With an installed version of 12, a reply
					// of "13" opens the dialog, while "12" or a missing value falls through to the
					// toast. A non-numeric value throws and also ends at the toast.
					int versionCode = Integer.valueOf(jsonObj.optString("versionCode", "0"));
					if(MyApp.get().getAppInfo().getVersionCode() < versionCode){
						final DefaultDialog dialog = new DefaultDialog(mActivity,R.style.MyDialog);
						DialogListener dialogListener = new DialogListener() {
							
							@Override
							public void submit() {
								MyApp.get().dowloadAndInstallAPK(jsonObj.optString("downurl",""));
								dialog.dismiss();
							}
							
							@Override
							public void cancel() {
								dialog.dismiss();
							}
						};
						dialog.setCanceledOnTouchOutside(false);
						dialog.setContent("\u8be0\u97f3\u6709\u65b0\u7248\u672cV"+jsonObj.optString("versionName")+"\uff0c\u662f\u5426\u7acb\u5373\u66f4\u65b0?").setSubmit("\u9a6c\u4e0a\u5347\u7ea7").setCancel("\u4e0b\u6b21\u518d\u8bf4").setDialogListener(dialogListener);
						dialog.show();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when no newer version exists or when parsing failed, including a null
				// response. The toast appears only when the caller asked for feedback.
				if(isToast)
				Toast.makeText(mActivity, "\u6ca1\u6709\u68c0\u6d4b\u5230\u65b0\u7248\u672c!", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
	/**
	 * Stored in the preferences file, so the flag survives restarts; it reads false until it is
	 * set.
	 */
	public void setNickNameEdit(boolean isSet){
		appSp.edit().putBoolean("isEditNickName", isSet).commit();
	}
	public boolean isNickNameEdit(){
		return appSp.getBoolean("isEditNickName", false);
	}
}
