/*
 * Runs a background service that plays track lists through HKMediaPlayer, manages song downloads
 * and keeps a status notification up to date. Commands arrive as broadcasts on the
 * "com.dallalor.servicemusic" action or as direct calls through MusicBinder. Progress goes back as
 * "com.dallalor.activitymusic" broadcasts carrying an integer "status" extra. Track lists and the
 * current track live in the MyApp singleton, keyed by the play-music key, and every navigation
 * method reads and writes that shared state. Playing takes two passes through startPlay: the first
 * calls playUrl, which prepares the player asynchronously, and onPrepared sets isPrepare and calls
 * startPlay again to start the sound.
 */
package com.dallalor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.MainActivity;
import com.dallalor.data.DownloadInfo;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.NetWorkUtil;
import com.dallalor.utils.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicService extends Service implements HKMediaPlayer.OnBufferUpdateListener, HKMediaPlayer.OnErrorListener,HKMediaPlayer.OnCompletionListener,HKMediaPlayer.OnPreparedListener {
	/**
	 * One player is reused for every track; playUrl and playHQUrl reset it before each new data
	 * source.
	 */
	private HKMediaPlayer mHkMediaPlayer;
	private MusicBroadcastReceiver mMusicBroadcastReceiver;
	
	private NotificationManager notificationManager;
	
	/**
	 * Downloaders are keyed by listen URL, so repeated requests for one track reuse the same
	 * Downloader instead of creating a second one. Entries stay in the map after pausing so later
	 * requests can resume them.
	 */
	private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	
	private final IBinder binder = new MusicBinder(); 
	
	/**
	 * Set in onCreate so the static removeNotification can reach the running service; it is null
	 * until the first onCreate.
	 */
	private static MusicService instance;
	
	/**
	 * True only from onPrepared until the next playUrl clears it; startPlay uses it to choose
	 * between preparing a source and starting playback.
	 */
	private boolean isPrepare=false;
	/**
	 * Set by broadcast status 18 so playHQUrl shows a confirmation toast once after a successful
	 * high-quality switch; playHQUrl clears it after either outcome.
	 */
	private boolean isShowHQToast=false;
	
	/**
	 * Created with the service and used to post work such as startPlay and toasts back to the main
	 * thread from worker threads.
	 */
	private Handler handler=new Handler();
	
	private boolean isClickPlay=false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
		initMediaPlayer();
		registMusicBroadcastReceiver();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting defers this block until after onCreate returns. The list under key -5 is cleared
		// first because loadMusicList appends to that list without clearing it. The map must
		// already hold a list under -5, or get(-5) fails here.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showNotificaction();
				MyApp.get().setPlayMusicKey(-5);
				MyApp.get().getRadioMusicDatasMap().get(-5).clear();
				checkIsVIP();
				loadMusicList(false);
			}
		});
		
		// Listens for call-state changes so playback pauses on ringing or off-hook; see
		// MyPhoneStateListener.
		TelephonyManager telManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener phoneStateListener = new MyPhoneStateListener();
		telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);	

	}

	/**
	 * Queries the server for VIP status on a background thread and stores the boolean "data" field
	 * in MyApp, defaulting to false when the field is absent. It returns at once when isLogin() is
	 * true. A null or unparsable response throws inside onPostExecute and is only printed, leaving
	 * the stored VIP flag unchanged.
	 */
	private void checkIsVIP() {
		if (MyApp.get().isLogin()) {
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", MyApp.get().getUserID());
				map.put("session_id", MyApp.get().getSessionID());
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.radio-app.example/index.php?m=user&a=checkVip", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					MyApp.get().setVIP(jsonObj.optBoolean("data", false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.execute();
	}

	/**
	 * Logs in with the stored login name and password, both of which must be non-null. On success
	 * it stores the id, nickname, login name, the same stored password and the session id, all
	 * read from the first element of the "data" array. If that parse fails it reads "msg" from a
	 * "data" object instead, falling back to a fixed text when the body is not JSON. A null
	 * response shows a server-not-responding toast.
	 */
	private void login() {
		if (MyApp.get().getUserLoginName() == null || MyApp.get().getUserPwd() == null) {
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("username", MyApp.get().getUserLoginName());
				map.put("pwd", MyApp.get().getUserPwd());
				String result = null;
				try {
					result = HttpRequestUtil.getHttpResponseStr(1, "https://api.radio-app.example/index.php?m=user&a=login", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						JSONObject json = jsonObj.optJSONArray("data").optJSONObject(0);

						String userId = json.optString("id");
						String nickName = json.optString("nickname");
						String loginName = json.optString("loginname");
						String sessionId = json.optString("session_id");
						MyApp.get().setUserInfo(userId, nickName, loginName,MyApp.get().getUserPwd(), sessionId);
					} catch (Exception e) {
						e.printStackTrace();
						String msg=null;
						try {
							JSONObject jsonObj = new JSONObject(result);
							msg = jsonObj.optJSONObject("data").optString("msg", msg);
						} catch (JSONException e1) {
							e.printStackTrace();
							msg="用户名或密码错误，请重新登陆!";
						}
						Toast.makeText(MusicService.this, msg, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(MusicService.this, "服务器未响应，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Only broadcasts with this action reach MusicBroadcastReceiver; onDestroy unregisters it.
	 */
	private void registMusicBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// 获取所有的监听，并注册对应的广播
		intentFilter.addAction("com.dallalor.servicemusic");

		mMusicBroadcastReceiver = new MusicBroadcastReceiver();
		registerReceiver(mMusicBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Creates the player, points its cache at FileUtil.TEMP_PATH and registers this service for
	 * all four player callbacks. A failure to create the cache folder is only printed, so the
	 * player is still built without a cache path. The method returns false only if something else
	 * throws.
	 */
	private boolean initMediaPlayer(){
		boolean result=false;
		try {
			mHkMediaPlayer = new HKMediaPlayer();

			try {
				FileUtil.checkAndCreatFolder(FileUtil.TEMP_PATH);
				mHkMediaPlayer.setCachePathHeader(FileUtil.TEMP_PATH);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mHkMediaPlayer.setOnBufferUpdateListener(this);
			mHkMediaPlayer.setOnCompletionListener(this);
			mHkMediaPlayer.setOnErrorListener(this);
			mHkMediaPlayer.setOnPreparedListener(this);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public void playUrl(final  String url,final boolean isForceLQ){
		LOG.e("StartPlay####------------");
		showNotificaction();
		
		Intent intent = new Intent("com.dallalor.activitymusic");
		intent.putExtra("status", 11);
		sendBroadcast(intent);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared before any new source, so a startPlay arriving before onPrepared takes
				// the prepare branch again.
				isPrepare=false;
				if (url.startsWith("http://")) {
					// Off Wi-Fi with getNoticeListon2G() equal to 0, nothing is played: status 16
					// is broadcast and the thread stops.
					if (!NetWorkUtil.isWifiConnected(MusicService.this)&&MyApp.get().getNoticeListon2G()==0) {
						Intent intent = new Intent("com.dallalor.activitymusic");
						intent.putExtra("status", 16);
						sendBroadcast(intent);
						return;
					}
					// With no network, status 17 is broadcast when offline notices are enabled.
					// Otherwise the key switches to -3 and startPlay is posted to the main thread
					// to play from that list.
					if (!NetWorkUtil.isNetworkAvailable(MusicService.this)) {
						if (MyApp.get().isOfflineNotice()) {
							Intent intent = new Intent("com.dallalor.activitymusic");
							intent.putExtra("status", 17);
							sendBroadcast(intent);
						}else{
							MyApp.get().setPlayMusicKey(-3);
							handler.post(new Runnable() {
								@Override
								public void run() {
									startPlay();
								}
							});
						}
						return;
					}
				}
				
				LOG.e("playurl####------------ : "+ MyApp.get().isHQMusic()+ " -- "+isForceLQ);
				// The high-quality path first asks the server for another URL (see playHQUrl).
				// Otherwise the given URL is prepared directly, and onPrepared continues the flow.
				if (MyApp.get().isHQMusic()&&!isForceLQ) {//高音质播放
					playHQUrl();
				}else {
					LOG.e("++playurl lq ####------------ : "+url);
					mHkMediaPlayer.reset();
					mHkMediaPlayer.setDataSource(url);
					mHkMediaPlayer.prepareAsync();
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player, then pauses downloads, closes the download database, and removes
		// the receiver and notification 0 posted by showNotificaction.
		mHkMediaPlayer.release();
		
		pauseAllDownloadMusic();
		DownloadSQLHelper.getInstance(MyApp.get()).closeDb();
		unregisterReceiver(mMusicBroadcastReceiver);
		notificationManager.cancel(0);
	}

	/**
	 * Pauses the player, broadcasts status 0 and clears MyApp's playing flag. isPrepare stays
	 * true, so a later startPlay resumes the track instead of reloading it.
	 */
	public void pausePlay() {
		mHkMediaPlayer.pause();
		Intent intent = new Intent("com.dallalor.activitymusic");
		intent.putExtra("status", 0);
		sendBroadcast(intent);
		MyApp.get().setPlaying(false);
	}
	
	/**
	 * Either starts the prepared player or begins preparing the current track. If the current
	 * key's list is empty, nothing plays: key -3 shows a toast, and any other key reloads the
	 * recommended list without playing it. When the player is not yet prepared, the current track
	 * is checked against the list, the first entry is chosen if it is missing, and its URL goes to
	 * playUrl. onPrepared later calls back here with isPrepare true.
	 */
	public void startPlay() {
		if (MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()<1) {
			// The key is compared as an Integer only after an instanceof check, because
			// getPlayMusicKey can return a non-Integer key.
			if (MyApp.get().getPlayMusicKey() instanceof Integer&&(Integer) MyApp.get().getPlayMusicKey()==-3) {
				Toast.makeText(this, "没有离线资源可播放", Toast.LENGTH_SHORT).show();
			}else{
				loadMusicList(false);
			}
		}else{
			// An exception in this branch is printed, and execution falls through to start the
			// player as if it were prepared.
			try {
				if (!isPrepare) {
					if (!MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).contains(MyApp.get().getCurrectMusicData())&&MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()>0) {
						MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(0));
					}
					playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mHkMediaPlayer.start();
			// A value of 1 is set back to 0 once playback starts, so the next non-Wi-Fi playUrl is
			// stopped with status 16 again.
			if (MyApp.get().getNoticeListon2G()==1) {
				MyApp.get().setNoticeListon2G(0);
			}
			
			Intent intent = new Intent("com.dallalor.activitymusic");
			intent.putExtra("status", 1);
			sendBroadcast(intent);
			
			MyApp.get().setPlaying(true);
			
			// Runs on every start, including a resume after pausePlay.
			MyApp.get().sendVisitHistory();
		}
	}

	/**
	 * A position of -1 is ignored. While playing, startPlay runs first; isPrepare is true then, so
	 * it restarts the player and rebroadcasts status 1 before the seek.
	 */
	public void seekTo(int process) {
		if (process!=-1) {
			if (mHkMediaPlayer.isPlaying()) {
				startPlay();
			}
			mHkMediaPlayer.seekTo(process);
		}
	}
	
	/**
	 * Makes the given track current and loads it; null is ignored.
	 */
	public void playTrack(MusicData musicData){
		if (musicData!=null) {
			MyApp.get().setCurrectMusicData(musicData);
			playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
		}
	}
	
	/**
	 * Moves to the next track in the current list and loads it. An empty list triggers
	 * loadMusicList(true), which plays the first fetched track. Random mode picks any index other
	 * than the current one; order mode wraps from the last track to the first. A current track
	 * missing from the list gives indexOf -1, so order mode picks index 0: with 5 tracks, -1 < 4
	 * selects get(0).
	 */
	public void nextPlay(){
		LOG.e("nextPlay####------------");
		if (MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()<1) {
			loadMusicList(true);
			return;
		}
		if ("random_play".equals(MyApp.get().getCurrectPlayLoop())) {
			int currectPosition=0;
			try {
				currectPosition = MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).indexOf(MyApp.get().getCurrectMusicData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			int randomID=getRandomPostion(currectPosition, MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size());
			
			if (randomID<0) {
				randomID=0;
			}
			MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(randomID));
			playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
		}else{
			int currectPosition=0;
			try {
				currectPosition = MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).indexOf(MyApp.get().getCurrectMusicData());
			} catch (Exception e) {
				
			}
			if (currectPosition<MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()-1) {
				MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(currectPosition+1));
				playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
			}else{
				MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(0));
				playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
			}
		}
	}
	
	/**
	 * Works like nextPlay but moves backwards. In order mode, index 0 or a current track missing
	 * from the list (indexOf -1) wraps to the last entry; with 5 tracks either case selects
	 * get(4). Random mode picks the same way as nextPlay.
	 */
	public void prePlay(){
		if (MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()<1) {
			loadMusicList(true);
			return;
		}
		if ("random_play".equals(MyApp.get().getCurrectPlayLoop())) {
			int currectPosition=0;
			try {
				currectPosition = MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).indexOf(MyApp.get().getCurrectMusicData());
			} catch (Exception e) {
			}
			MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(getRandomPostion(currectPosition, MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size())));
			playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
		}else{
			int currectPosition=0;
			try {
				currectPosition = MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).indexOf(MyApp.get().getCurrectMusicData());
			} catch (Exception e) {
				
			}
			if (currectPosition>0) {
				MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(currectPosition-1));
				playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
			}else{
				MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()-1));
				playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
			}
		}
	}
	
	/**
	 * Fetches 20 recommended tracks, adding UserID when it is known, appends them to the list
	 * under key -5 and makes -5 the current key. With no network it handles the offline case like
	 * playUrl and returns null; parsing null then fails and is only printed. Afterwards it always
	 * marks initialisation finished and broadcasts status 3.
	 */
	private void loadMusicList(final boolean isPlay) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				if (!NetWorkUtil.isNetworkAvailable(MusicService.this)) {
					if (MyApp.get().isOfflineNotice()) {
						Intent intent = new Intent("com.dallalor.activitymusic");
						intent.putExtra("status", 17);
						sendBroadcast(intent);
					}else{
						MyApp.get().setPlayMusicKey(-3);
						handler.post(new Runnable() {
							@Override
							public void run() {
								startPlay();
							}
						});
					}
					return data;
				}
					
				try {
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("count", "20");
					if (MyApp.get().getUserID()!=null) {
						postParams.put("UserID", MyApp.get().getUserID());
					}
					
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.radio-app.example/index.php?m=list&a=getRecommendTracks", null, postParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}
			@Override
			protected void onPostExecute(String resultStr) {
				try {
					// Creates the -5 list if it is missing, so the append below has a target.
					if (!MyApp.get().getRadioMusicDatasMap().containsKey(-5)) {
						MyApp.get().getRadioMusicDatasMap().put(-5, new ArrayList<MusicData>());
					}
					JSONObject jsonObj = new JSONObject(resultStr);
					JSONArray jsonArr =jsonObj.optJSONObject("data").optJSONArray("result") ;
					for (int i = 0; i <jsonArr.length(); i++) {
						MyApp.get().getRadioMusicDatasMap().get(-5).add(MusicData.createMusicData(jsonArr.getString(i)));
					}
					// Reached only when parsing succeeds, so a failed fetch keeps the previous
					// key.
					MyApp.get().setPlayMusicKey(-5);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With isPlay set, the first track of the current key's list becomes current and
				// is loaded.
				if (isPlay&&MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()>0) {
					MyApp.get().setCurrectMusicData(MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).get(0));
					if (MyApp.get().getCurrectMusicData()!=null) {
						playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
					}
				}
				MyApp.get().setInitFinished(true);
				Intent broadcastIntent = new Intent("com.dallalor.activitymusic");
				broadcastIntent.putExtra("status", 3);
				// is_play is 0 when a track was requested to play and 1 otherwise.
				broadcastIntent.putExtra("is_play", isPlay ? 0 : 1);
				sendBroadcast(broadcastIntent);
			}
		}.execute();
	}
	
	/**
	 * Pauses any running download for the URL, then removes its database record and, after that,
	 * the local file named in the first record.
	 */
	public void delDownloadMusic(String url){
		pauseDownloadMusic(new String[]{url});
		
		String localUrl=null;
		List<DownloadInfo> downloadInfos = DownloadSQLHelper.getInstance(MyApp.get()).getInfos(url);
		if (downloadInfos.size()>0) {
			localUrl = downloadInfos.get(0).getLocalUrl();
		}

		DownloadSQLHelper.getInstance(MyApp.get()).delete(url);
		FileUtil.checkAndDelFile(localUrl);
	}
	
	/**
	 * Returns a random index in [0, range) that differs from removal, retrying by recursion on a
	 * match. With range 1, index 0 is returned even if it equals removal, which ends the retries.
	 * With removal -1 (track not in the list) any index is accepted. range must be positive;
	 * nextPlay and prePlay return early on empty lists.
	 */
	private int getRandomPostion(int removal,int range){
		Random random =new Random();
		int positon = random.nextInt(range);
		if (positon==removal&&range>1) {
			return getRandomPostion(removal, range);
		}
		return positon;
	}
	
	/**
	 * 下载音乐
	 */
	private void downloadMusicUrl(final String url) {
		// Resumes a download known only by its URL. It needs an existing database record with a
		// local path and does nothing when none is found. A new Downloader gets a MusicData
		// holding only the URL and uses one thread, and download runs only when it is not already
		// downloading.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int threadcount=1;
				Downloader downloader = downloaders.get(url);
				if (downloader==null) {
					String localUrl=null;
					List<DownloadInfo> downloadInfos = DownloadSQLHelper.getInstance(MyApp.get()).getInfos(url);
					if (downloadInfos.size()>0) {
						localUrl = downloadInfos.get(0).getLocalUrl();
					}
					
					if (localUrl==null) {
						return;
					}
					
					MusicData musicData=new MusicData();
					musicData.setListenURLFooterAndServerID(url);
					downloader = new Downloader(musicData , localUrl, threadcount, MusicService.this,null);
					downloaders.put(url, downloader);
				}
				
				if (!downloader.isdownloading()) {
					downloader.getDownloaderInfors();
					downloader.download();
				}
			}
		}).start();
	}
	
	
	
	/**
	 * 下载音乐
	 */
	private void downloadMusic(final MusicData musicData) {
		// Starts or resumes the download of a full track on a new thread. An in-memory Downloader
		// is reused first; failing that, a database record's local path is resumed. Only when
		// neither exists is a new path built from the formatted track name under
		// FileUtil.DOWNLOAD_PATH, with a .mp3 suffix.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int threadcount=1;
				Downloader downloader = downloaders.get(musicData.getListenURLFooterAndServerID());
				if (downloader==null) {
					String localUrl=null;
					List<DownloadInfo> downloadInfos = DownloadSQLHelper.getInstance(MyApp.get()).getInfos(musicData.getListenURLFooterAndServerID());
					if (downloadInfos.size()>0) {
						localUrl = downloadInfos.get(0).getLocalUrl();
					}
					
					if (localUrl!=null) {
						downloader = new Downloader(musicData , localUrl, threadcount, MusicService.this,null);
						downloaders.put(musicData.getListenURLFooterAndServerID(), downloader);
					}
				}
				
				if (downloader==null) {
					downloader = new Downloader(musicData ,
							FileUtil.DOWNLOAD_PATH+"/"+Utils.getFormatName(musicData.getNameCh(), musicData.getNameEn(), "-")+".mp3", threadcount,
							MusicService.this,null);
					downloaders.put(musicData.getListenURLFooterAndServerID(), downloader);
				}
				
				if (!downloader.isdownloading()) {
					downloader.getDownloaderInfors();
					downloader.download();
				}
			}
		}).start();
	}
	
	
	/**
	 * 停止下载
	 */
	private void pauseAllDownloadMusic() {
		// Pauses every Downloader that is currently running; entries stay in the map so
		// downloadMusic can resume them.
		for (String key : downloaders.keySet()) {
			Downloader downloader = downloaders.get(key);
			if (downloader!=null&&downloader.isdownloading()) {
				downloader.pause();
			}
		}
	}
	
	
	/**
	 * 停止下载
	 */
	private void pauseDownloadMusic(String[] urls) {
		// Pauses only the listed URLs that have a running Downloader; unknown URLs are skipped.
		for (int i = 0; i <urls.length; i++) {
			Downloader downloader = downloaders.get(urls[i]);
			if (downloader!=null&&downloader.isdownloading()) {
				downloader.pause();
			}
		}
	}

	
	/**
	 * Returned from onBind so bound clients can call this service's public playback methods
	 * directly.
	 */
	public class MusicBinder extends Binder {  
        public MusicService getService() {  
            return MusicService.this;  
        }  
    } 
	
	
	/**
	 * Dispatches the integer "status" extra to the playback and download methods. A missing extra
	 * yields 100, which matches no case and is ignored.
	 */
	private class MusicBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallalor.servicemusic".equals(action)) {
				switch (intent.getIntExtra("status", 100)) {
				case 101: // 停止服务
					stopSelf();
					break;
				case 0: // 暂停播放
					pausePlay();
					break;
				case 1: // 开始播放
					startPlay();
					break;
				case 4://下一首
					nextPlay();
					break;
				case 5://上一首
					prePlay();
					break;
				case 15://跳转播放位置
					// A missing extra seeks to 0; -1 would be ignored by seekTo.
					int process=intent.getIntExtra("play_seek_to", 0);
					seekTo(process);
					break;
				case 17://播放列表中指定曲目
					
					// Index into the current key's list; a missing extra plays the first track.
					int position=intent.getIntExtra("play_musicdata", 0);
					playTrack(MyApp.get().getRadioMusicDatas(MyApp.get().getPlayMusicKey()).get(position));
					break;
				case 10: {// 开始下载音乐
					MusicData downMusicData = (MusicData) intent.getSerializableExtra("download_musicdata");
					downloadMusic(downMusicData);
				}
					break;
				case 11: {// 停止下载音乐
					String[] urls = intent.getStringArrayExtra("stop_download");
					pauseDownloadMusic(urls);
				}
					break;
				case 12:// 停止下载音乐 
					pauseAllDownloadMusic();
					break;
				case 13:
					String[] urls = intent.getStringArrayExtra("download_musicdata_url");
					// Each URL starts its own thread through downloadMusicUrl.
					for (String url : urls) {
						downloadMusicUrl(url);
					}
					break;
				case 14:
					String url = intent.getStringExtra("download_musicdata_del");
					delDownloadMusic(url);
					break;
				case 18:
					// The flag is set before reloading so playHQUrl can confirm the switch with a
					// toast.
					isShowHQToast=true;
					playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),false);
					break;
				}
			}
		}
	}

	/**
	 * 显示当前播放曲目的通知
	 */
	private void showNotificaction() {
		// Builds and posts notification 0 for the current track. Each call replaces the previous
		// one because the id stays 0. FLAG_NO_CLEAR keeps it from being removed by clearing
		// notifications, and tapping it opens MainActivity.
		int icon = R.drawable.ic_launcher; // 通知图标
		String tickerText = "诠音"; // 滚动提示语
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_NO_CLEAR;

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent = pendingIntent;

		// 显示自行定义的视图
		String imageUrl = null;
		final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_play);
		// Without a current track, the text says nothing is playing and the launcher icon is
		// shown.
		if (MyApp.get().getCurrectMusicData() != null) {
			rv.setTextViewText(R.id.notice_text, "正在播放：" + Utils.getFormatName(MyApp.get().getCurrectMusicData().getNameCh(), MyApp.get().getCurrectMusicData().getNameEn(), "/"));
			imageUrl = MyApp.get().getCurrectMusicData().getPicPreView();
		} else {
			rv.setTextViewText(R.id.notice_text, "未播放任何音乐");
		}

		// 从缓存中获取图片，如果没有就从网络获取
		if (imageUrl != null && DiscCacheUtil.findInCache(imageUrl, MyApp.get().getCache(DiscCacheAware.Type.Unlimited)) != null) {
			// A cached cover is decoded straight from the unlimited disc cache; the cache lookup
			// runs twice, once for the check and once here.
			Bitmap bitmap = BitmapFactory.decodeFile(DiscCacheUtil.findInCache(imageUrl, MyApp.get().getCache(DiscCacheAware.Type.Unlimited)).getAbsolutePath());
			rv.setImageViewBitmap(R.id.pre_image, bitmap);
		} else if (imageUrl == null) {
			rv.setImageViewResource(R.id.pre_image, R.drawable.ic_launcher);
		} else {
			try {
				// On a cache miss the image is requested asynchronously. The listener sets the
				// launcher icon only on start, failure or cancel; onLoadingComplete leaves the
				// view unchanged. Exceptions from the loader are ignored.
				ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						rv.setImageViewResource(R.id.pre_image, R.drawable.ic_launcher);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						rv.setImageViewResource(R.id.pre_image, R.drawable.ic_launcher);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						rv.setImageViewResource(R.id.pre_image, R.drawable.ic_launcher);
					}
				});
			} catch (Exception e) {

			}
		}

		notification.contentView = rv;
		notificationManager.notify(0, notification);
	}
	
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/**
	 * 删除通知显示
	 */
	public static void removeNotification(){
		// Uses the instance stored in onCreate; if none exists, the exception is swallowed and
		// nothing happens. Otherwise it removes notification 0 and stops the service.
		try {
			instance.getNotificationManager().cancel(0);
			instance.stopSelf();
		} catch (Exception e) {
		}
	}
	
	
	/**电话状态监听*/
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The idle state is not handled, so playback stays paused after a call ends.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				pausePlay();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pausePlay();
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	public void onPrepared(HKMediaPlayer hkMediaPlayer) {
		// Marking the player prepared before startPlay makes startPlay take the start branch
		// instead of calling playUrl again.
		isPrepare=true;
		startPlay();
	}

	@Override
	public boolean onError(HKMediaPlayer hkMediaPlayer, String msg) {
		// This message is compared literally; it only posts a toast to the main thread and leaves
		// playback alone.
		if ("mp3 not exist".equals(msg)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MusicService.this, "离线文件不存在！", Toast.LENGTH_SHORT).show();
				}
			});
		}else {
			// With fewer than 2 tracks, skipping cannot help, so playback pauses with a toast;
			// otherwise nextPlay tries the next track. Returns false either way.
			if (MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()<2) {
				Toast.makeText(this, "该曲目无法播放，请切换其他电台！", Toast.LENGTH_SHORT).show();
				pausePlay();
			}else{
				nextPlay();
			}
		}
		return false;
	}

	@Override
	public boolean onBufferUpdate(HKMediaPlayer hkMediaPlayer, int bufferUpdate, int playUpdate, int duration) {
		// Progress broadcasts (status 9) go out only while playing and carry the play position,
		// buffered position and total duration.
		if (mHkMediaPlayer.isPlaying()) {
			Intent intent = new Intent("com.dallalor.activitymusic");
			intent.putExtra("status", 9);
			intent.putExtra("play_positon", playUpdate);
			intent.putExtra("download_position", bufferUpdate);
			intent.putExtra("all_duration", duration);
			sendBroadcast(intent);
		}
		return false;
	}
	
	/**
	 * Stops the player and asks the server for a high-quality URL for the current track, sending
	 * its id, the session and the user id. A "code" of "200" (a missing code counts as "403")
	 * prepares the returned "data" URL. Any other result, including a null or invalid response,
	 * shows a toast and calls playUrl with isForceLQ true, which takes the plain URL branch and so
	 * cannot come back here.
	 */
	private void playHQUrl() {
		mHkMediaPlayer.stop();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", MyApp.get().getCurrectMusicData().get_ID());
				map.put("session_id", MyApp.get().getSessionID());
				map.put("uid", MyApp.get().getUserID());
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.radio-app.example/index.php?m=list&a=playHighQuolity", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					if ("200".equals(jsonObj.optString("code","403"))) {
						LOG.e("HQurl : "+jsonObj.optString("data"));
						mHkMediaPlayer.reset();
						mHkMediaPlayer.setDataSource(jsonObj.optString("data"));
						mHkMediaPlayer.prepareAsync();
						if (isShowHQToast) {
							Toast.makeText(MusicService.this, "切换成功，将为您重新播放当前曲目", Toast.LENGTH_SHORT).show();
							isShowHQToast=false;
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(MusicService.this, "本曲尚未有高音质文件，自动为您切换普通音质！", Toast.LENGTH_SHORT).show();
				isShowHQToast=false;
				playUrl(MyApp.get().getCurrectMusicData().getListenURLFooterAndServerID(),true);
			};
		}.execute();
	}

	@Override
	public void onCompletion(HKMediaPlayer hkMediaPlayer) {
		// Repeat-one applies only when random play is off: the same track restarts from 0 without
		// reloading. Otherwise status 0 is broadcast before nextPlay loads the next track.
		if (MyApp.get().isLoopOne()&&!MyApp.get().isRandomPlay()) {
			hkMediaPlayer.seekTo(0);
			hkMediaPlayer.play();
		}else{
			Intent intent = new Intent("com.dallalor.activitymusic");
			intent.putExtra("status", 0);
			sendBroadcast(intent);
			nextPlay();
		}
	}
}
