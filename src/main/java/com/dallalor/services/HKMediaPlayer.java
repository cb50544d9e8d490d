package com.dallalor.services;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.dallalor.utils.FileUtil;
import com.dallalor.utils.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HKMediaPlayer {
	
	/**
	 * Play states stored in the current info entry; PLAY_SEEK asks the timer task to apply a
	 * stored position.
	 */
	protected static final int PLAY_STOP    = 0;
	protected static final int PLAY_PLAY    = 1;
	protected static final int PLAY_PAUSE   = 2;
	protected static final int PLAY_COMPLETION = 3;
	protected static final int PLAY_SEEK 	  = 4;
	
	
	/**
	 * Cache states in order of progress; the timer's buffer report relies on this order through
	 * its >= CACHE_PREPARE test.
	 */
	protected static final int CACHE_UNPREPARE       = 0;
	protected static final int CACHE_PREPARE         = 1;
	protected static final int CACHE_BEGIN           = 2;
	protected static final int CACHE_COMPLAETION     = 3;
	protected static final int CACHE_ERROR           = 4;
	protected static final int CACHE_CAN_PLAY        = 5;
	
	private OnPreparedListener mOnPreparedListener;
	private OnErrorListener mOnErrorListener;
	private OnCompletionListener mOnCompletionListener;
	private OnBufferUpdateListener mOnBufferUpdateListener;
	
	private String mUrl;
	private CacheRunnable mCacheRunnable;
	private PrepareMusicData mPrepareMusicData;
	private MediaPlayer mMediaPlayer;
	private Timer mTimer;
	private MusicStateTimerTask mMusicStateTimerTask;
	private String mCachePathHeader;
	/**
	 * When true, the timer restarts the track from 0 at the end instead of setting
	 * PLAY_COMPLETION.
	 */
	private boolean isLooper;
	
	/**
	 * Shared by caller threads, the timer thread, the download thread and the AsyncTask;
	 * removeOtherHKMediaPlayerInfo keeps at most the current URL's entry.
	 */
	private Map<String,HKMediaPlayerInfo> hkMediaPlayerInfo;
	
	public HKMediaPlayer(){
		hkMediaPlayerInfo = Collections.synchronizedMap(new HashMap<String,HKMediaPlayerInfo>());
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(mMediaPlayerErrorListener);
		mMediaPlayer.setOnCompletionListener(mMediaPlayerCompletionListener);
		mMediaPlayer.setOnPreparedListener(mMediaPlayerPreparedListener);
		// A daemon timer that runs the state task at once and then every 1000 ms.
		mTimer = new Timer(true);
		mMusicStateTimerTask = new MusicStateTimerTask();
		mTimer.schedule(mMusicStateTimerTask, 0, 1000);
		isLooper = false;
	}
	
	/**
	 * Returns null before prepareAsync has made an entry for mUrl, or after reset removed it; most
	 * callers dereference the result directly, so they throw NullPointerException in that case.
	 */
	private HKMediaPlayerInfo getCurrectHKMediaPlayerInfo()
	{
		HKMediaPlayerInfo info = null;
		try {
			info = hkMediaPlayerInfo.get(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * 设置数据源：支持URL和本地数据
	 * @param url 本地路径（以/开头） 或者 远程路径（http://开头）
	 */
	public void setDataSource(String url){
		// Only stores the source; no info entry exists until prepareAsync.
		mUrl = url;
	}
	
	/**
	 * 设置缓存目录
	 * @param cacherPathHeader
	 * @throws FileNotFoundException 
	 */
	public void setCachePathHeader(String cacherPathHeader) throws FileNotFoundException {
		if(!new File(cacherPathHeader).exists() || !new File(cacherPathHeader).isDirectory())
		{
			throw new FileNotFoundException("Please set this an exist folder");
		}
		// A trailing slash is ensured so the cache path can be built as header plus the MD5 of the
		// URL.
		if(cacherPathHeader.endsWith("/")){
			mCachePathHeader = cacherPathHeader;
		}else{
			mCachePathHeader = cacherPathHeader + "/";
		}
	}

	public MediaPlayer getmMediaPlayer() {
		return mMediaPlayer;
	}

	public void removeOtherHKMediaPlayerInfo(String url)
	{
		Iterator<String> it = hkMediaPlayerInfo.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			if(url == null || !key.equals(url))
			{
				if(hkMediaPlayerInfo.get(key).getmUrl().startsWith("http://")) FileUtil.checkAndDelFile(hkMediaPlayerInfo.get(key).getmCachePath());
				it.remove();
			}
		}
	}
    
    /**
     * 准备音乐
     */
    public void prepareAsync(){
    	if(mUrl != null)
    	{
	    	//远程资源
	    	if(mUrl.startsWith("http://"))
	    	{
	    		HKLog.e("-----mUrl : " + mUrl);
	    		if(hkMediaPlayerInfo.containsKey(mUrl))
	    			hkMediaPlayerInfo.remove(mUrl);
	    		// A fresh entry replaces any earlier one for this URL; because the cache path is
	    		// the MD5 of the URL bytes, the same URL always maps to the same cache file.
	    		hkMediaPlayerInfo.put(mUrl, new HKMediaPlayerInfo(mUrl, PLAY_STOP, CACHE_UNPREPARE, false, 0, 0, mCachePathHeader + MD5.getMD5(mUrl.getBytes()), 0, 0, false));
		        //移除其他的MediaPlayer
		        removeOtherHKMediaPlayerInfo(mUrl);
		        
		        // The earlier prepare task and download thread are stopped before new ones start,
		        // so they stop feeding the player; setCancel only sets a flag that the thread
		        // checks on its next read.
		        if(mPrepareMusicData != null){
		        	mPrepareMusicData.cancel(true);
		        	mPrepareMusicData = null;
		        }
		        if(mCacheRunnable != null){
		        	mCacheRunnable.setCancel(true);
		        	mCacheRunnable = null;
		        }
		        mPrepareMusicData = new PrepareMusicData(mUrl, getCurrectHKMediaPlayerInfo().getmCachePath());
		        mPrepareMusicData.execute();
	    	}else if(mUrl.startsWith("/")){//本地SDCard资源
	    		if(new File(mUrl).exists() && new File(mUrl).isFile()){
	    			// A local file counts as fully cached, both sizes are its length cast to int,
	    			// and its cache path equals mUrl, which is how reset avoids deleting local
	    			// files.
	    			hkMediaPlayerInfo.put(mUrl, new HKMediaPlayerInfo(mUrl, PLAY_STOP, CACHE_COMPLAETION, true, (int)(new File(mUrl)).length(), (int)(new File(mUrl)).length(), mUrl, 0, 0, true));
	    			if (mOnPreparedListener != null) {
	    				mOnPreparedListener.onPrepared(HKMediaPlayer.this);
	    			}
	    			// The MediaPlayer is reset and then prepared synchronously on the caller's
	    			// thread.
	    			mMediaPlayer.reset();
					try {
						mMediaPlayer.setDataSource(getCurrectHKMediaPlayerInfo().getmCachePath());
						mMediaPlayer.prepare();
					} catch (Exception e) {
						e.printStackTrace();
						HKLog.e("mp3 not exist");
					}
	    		}else {
	    			if(mOnErrorListener != null)
					{
						mOnErrorListener.onError(HKMediaPlayer.this, "mp3 not exist");
					}
					HKLog.e("mp3 not exist");
				}
	    	}
	    }else {
			if(mOnErrorListener != null)
			{
				mOnErrorListener.onError(HKMediaPlayer.this, "You can't call this before setDataSource");
			}
			HKLog.e("You can't call this before setDataSource");
		}
    }
    
    /**
     * 启动音乐
     */
    public void start(){
    	play();
    }
    
    /**
     * 播放音乐
     */
    public void play(){
    	// PLAY_PLAY is recorded first so that a still-running prepare task starts the download in
    	// onPostExecute; if preparing already finished with no download running, the download
    	// starts here instead. The MediaPlayer starts now only if it is already playable;
    	// otherwise the prepared callback or the timer starts it later.
    	getCurrectHKMediaPlayerInfo().setPlayState(PLAY_PLAY);
    	//准备已完成但尚未缓存，则开启线程下载缓存
    	if(mCacheRunnable == null && getCurrectHKMediaPlayerInfo().getCacheState() == CACHE_PREPARE && mPrepareMusicData.getStatus() == AsyncTask.Status.FINISHED)
    	{
    		mCacheRunnable = new CacheRunnable(mUrl, getCurrectHKMediaPlayerInfo().getmCachePath());
    		new Thread(mCacheRunnable).start();
    	}
    	try {
			if(getCurrectHKMediaPlayerInfo().isCanPlay())
			{
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 暂停播放
     */
    public void pause(){
    	getCurrectHKMediaPlayerInfo().setPlayState(PLAY_PAUSE);
    	if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
    }
    
    /**
     * 停止播放
     */
    public void stop(){
    	// The MediaPlayer is paused rather than stopped, so it stays prepared; with the stored
    	// position at 0, the next play makes the timer seek to 0 and start.
    	getCurrectHKMediaPlayerInfo().setPlayState(PLAY_STOP);
    	if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
    	getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(0);
    }
    
    /**
     * 定位播放
     */
    public void seekTo(int seekToMillisecond){
    	// Only records the target; on its next tick the timer seeks, starts playback and switches
    	// to PLAY_PLAY, so a seek also resumes a paused track.
    	HKLog.e("seek to : " + seekToMillisecond);
    	getCurrectHKMediaPlayerInfo().setPlayState(PLAY_SEEK);
    	getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(seekToMillisecond);
    }
    
    /**
     * 定位播放
     * @param seekToSecond 秒
     */
    public void seekToSecond(int seekToSecond){
    	// For example, 90 seconds becomes seekTo(90000).
    	seekTo(seekToSecond * 1000);
    }
    
    public void setOnPreparedListener(OnPreparedListener listener){
    	mOnPreparedListener = listener;
    }
    public void setOnErrorListener(OnErrorListener listener){
    	mOnErrorListener = listener;
    }
    public void setOnCompletionListener(OnCompletionListener listener){
    	mOnCompletionListener = listener;
    }
    public void setOnBufferUpdateListener(OnBufferUpdateListener listener){
    	mOnBufferUpdateListener = listener;
    }
    /**
     * Deletes the current cache file unless the source is local, stops the timer and the download,
     * removes all entries including the current one, and resets the MediaPlayer. A new Timer is
     * needed because a cancelled java.util.Timer cannot schedule again. Afterwards
     * getCurrectHKMediaPlayerInfo returns null until prepareAsync runs, and any exception is
     * swallowed.
     */
    public void reset(){
    	try {
			//如果不是本地或是SDCard上的音乐删除缓存文件
			if(!mUrl.equals(getCurrectHKMediaPlayerInfo().getmCachePath())){
				File file = new File(getCurrectHKMediaPlayerInfo().getmCachePath());
				if(file.exists() && file.isFile()){
					HKLog.e("cache delete");
					file.delete();
				}
			}
			if(mTimer != null){
				mTimer.cancel();
				mMusicStateTimerTask = null;
				mTimer = null;
			}
			
			if(mCacheRunnable != null)
			{
				mCacheRunnable.setCancel(true);
				mCacheRunnable = null;
			}
			
			//删除其他所有缓存文件和对象
			removeOtherHKMediaPlayerInfo(null);
			mMediaPlayer.reset();
			mTimer = new Timer(true);
			mMusicStateTimerTask = new MusicStateTimerTask();
			mTimer.schedule(mMusicStateTimerTask, 0, 1000);
		} catch (Exception e) {
		}
    }
    
    /**
     * 重置并停止Timer，删除所有HKMediaPlayerInfo，释放MediaPlayer
     */
    public void release(){
    	// reset schedules a fresh timer, so it is cancelled again here; the MediaPlayer cannot be
    	// used after release.
    	try {
    		//重置 
    		reset();
    		//取消Timer
			mTimer.cancel();
			mTimer = null;
			mMusicStateTimerTask = null;
			//释放MediaPlayer
			mMediaPlayer.release();
		} catch (Exception e) {
		}
    }
    
    /**
     * Returns the duration stored by the MediaPlayer's prepared callback, not a live query.
     */
    public int getDuration(){
    	return getCurrectHKMediaPlayerInfo().getMusicDuration();
    }
    
    public void setLooper(boolean isLooper){
    	this.isLooper = isLooper;
    }
    
    /**
     * Download thread for one remote URL; it reads its info entry once in the constructor, so it
     * keeps updating that entry even if mUrl changes later.
     */
    private class CacheRunnable implements Runnable{
    	private String mUrl;
		private String mCachePath;
		private volatile boolean isCancel;
		private HKMediaPlayerInfo mInfo;
    	private CacheRunnable(){
    		
    	}
    	
    	public CacheRunnable(String url, String cachePath){
    		if(url == null){
    			throw new RuntimeException("url is null");
    		}
    		mUrl = url;
    		mCachePath = cachePath;
    		mInfo = hkMediaPlayerInfo.get(url);
    		isCancel = false;
    	}
    	/**
    	 * Called directly on the download thread after each chunk. Once at least 5000 bytes are
    	 * stored, it sets CACHE_CAN_PLAY and prepares the MediaPlayer on the partial file once,
    	 * guarded by the mediaPrepared flag. For example, three full 2048-byte reads give 6144
    	 * bytes and trigger the prepare, and progress 100 finally leaves CACHE_COMPLAETION.
    	 */
    	protected void onProgressUpdate(Integer... progress)
    	{
    		int process = progress[0];
    		if(mInfo.getCompeleteSize() >= 5000){
    			mInfo.setCacheState(CACHE_CAN_PLAY);
    			//缓存好自动播放(开始加载)
    			if(!mInfo.isMediaPrepared())
    			{
    				//prepare
	    			try {
	    				HKLog.e("mediaplayer prepare start");
	    				mMediaPlayer.reset();
						mMediaPlayer.setDataSource(mCachePath);
						mMediaPlayer.prepare();
						mInfo.setMediaPrepared(true);
						HKLog.e("mediaplayer prepare end");
					} catch (Exception e) {
						mInfo.setMediaPrepared(false);
						e.printStackTrace();
					}
    			}
    			if(process >= 100){
    				mInfo.setCacheState(CACHE_COMPLAETION);
    			}
    		}
		}
    	public void setCancel(boolean isCancel)
    	{
    		this.isCancel = isCancel;
    	}
		@Override
		public void run() {
			HttpURLConnection conn = null;
	    	RandomAccessFile randomAccessFile = null;
	    	InputStream is = null;
	    	try {
				URL url = new URL(mUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				// The Range header starts at the byte count already stored, so a restarted
				// download resumes rather than repeats.
				conn.setRequestProperty("Range", "bytes=" + mInfo.getCompeleteSize() + "-" + mInfo.getAllSize());
				//设置一个，向RandomAccessFile对象中写数据的开始位置
				randomAccessFile = new RandomAccessFile(mCachePath, "rwd");
				// The file was already sized by PrepareMusicData; seeking to the stored count puts
				// each chunk at its own offset, and "rwd" writes content synchronously to storage.
				randomAccessFile.seek(mInfo.getCompeleteSize());
				is = conn.getInputStream();
				byte[] buffer = new byte[1024 * 2];
				int length = -1;
				int compeleteSizeTemp = 0;
				while((length = is.read(buffer)) != -1)
				{
					// On cancel, the chunk just read is dropped and the finally block still closes
					// everything.
					if(isCancel) return;
					randomAccessFile.write(buffer, 0, length);
					compeleteSizeTemp = mInfo.getCompeleteSize();
					compeleteSizeTemp += length;
					mInfo.setCompeleteSize(compeleteSizeTemp);
					// Whole-number percent, for example 1,000,000 of 4,000,000 bytes gives 25.
					int process = (int) (((float)compeleteSizeTemp/(float)mInfo.getAllSize())*100);
		    		//插入进度
		    		onProgressUpdate(process);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if(is != null) is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(conn != null) conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if(randomAccessFile !=null) randomAccessFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				try {
					//删除不是这首歌曲的缓存（清空缓存）
					if(!mUrl.equals(getCurrectHKMediaPlayerInfo().getmUrl())){
						if(mUrl.startsWith("http://")) FileUtil.checkAndDelFile(mCachePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    	
    }

    /**
     * On the UI thread onPreExecute resets the cache state, and in the background a request with
     * identity encoding makes the content length the raw file size, which becomes the cache file's
     * length and the entry's allSize. It returns false when the length is -1 or 0 or the request
     * fails.
     */
    private class PrepareMusicData extends AsyncTask<Void, Void, Boolean>{
    	private String mUrl;
    	private String mCachePath;
    	private PrepareMusicData(){
    		
    	}
    	
    	public PrepareMusicData(String url, String cachePath){
    		if(url == null){
    			throw new RuntimeException("url is null");
    		}
    		mUrl = url;
    		mCachePath = cachePath;
    	}
    	
		
		@Override
		protected void onPreExecute() {
			getCurrectHKMediaPlayerInfo().setCacheState(CACHE_UNPREPARE);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(mUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				//禁止service端压缩
				conn.setRequestProperty("Accept-Encoding", "identity");
				//-1可能是获取失败；如果连接正常，返回值是>0的数
				int allSizeTemp = conn.getContentLength();
				HKLog.e("allSizeTemp : " + allSizeTemp);
				File file = new File(mCachePath);
				if(!file.exists()){
					file.createNewFile();
				}
				
				if(allSizeTemp > 0)
				{
					//初始化本地缓存文件
					RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
					accessFile.setLength(allSizeTemp);
					accessFile.close();
					hkMediaPlayerInfo.get(mUrl).setAllSize(allSizeTemp);
					return true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			//音乐准备完成前，不可播放
			getCurrectHKMediaPlayerInfo().setMediaPrepared(false);
			getCurrectHKMediaPlayerInfo().setCanPlay(false);
			if(result){
				getCurrectHKMediaPlayerInfo().setCacheState(CACHE_PREPARE);
				//准备完成
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(HKMediaPlayer.this);
				}
				// Starts the download only if play() was called while preparing; otherwise play()
				// starts it later.
				if(getCurrectHKMediaPlayerInfo().getPlayState() == PLAY_PLAY && getCurrectHKMediaPlayerInfo().getCompeleteSize() <= getCurrectHKMediaPlayerInfo().getAllSize())
				{
					if(mCacheRunnable != null)
					{
						HKLog.e("old caching : " + mCacheRunnable);
						mCacheRunnable.setCancel(true);
						mCacheRunnable = null;
					}
					//如果为播放状态，则直接开启线程下载缓存
					mCacheRunnable = new CacheRunnable(mUrl, mCachePath);
					HKLog.e("new caching : " + mCacheRunnable);
					new Thread(mCacheRunnable).start();
					HKLog.e("start cache");
				}
				
			}else{
				getCurrectHKMediaPlayerInfo().setCacheState(CACHE_UNPREPARE);
				String error = "can't get remote music info";
				HKLog.w(error);
				if(mOnErrorListener != null)
				{
					mOnErrorListener.onError(HKMediaPlayer.this, error);
				}
			}
		}
    	
    	
    }
    
    /**
     * Reports the requested state, not MediaPlayer.isPlaying(), and returns false when there is no
     * current entry.
     */
    public boolean isPlaying(){
    	try {
			if(getCurrectHKMediaPlayerInfo().getPlayState() == HKMediaPlayer.PLAY_PLAY)
			{
				return true;
			}
		} catch (Exception e) {
		}
    	return false;
    }
    
    /**
     * Updated by the timer about once a second while playing, and set directly by seekTo, stop and
     * the completion callback.
     */
    public int getPlayerCurrectPosition()
    {
    	return getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition();
    }
    
    /**
     * 定时处理缓存进度和播放状态
     */
    protected class MusicStateTimerTask extends TimerTask{

		/**
		 * Runs on the timer thread and does nothing until the current entry is playable. A buffer
		 * percent of 3,000,000 of 4,000,000 bytes reports 75.
		 */
		@Override
		public void run() {
			try {
				if(getCurrectHKMediaPlayerInfo() != null && getCurrectHKMediaPlayerInfo().isCanPlay())
				{
					if(getCurrectHKMediaPlayerInfo().getCacheState() >= CACHE_PREPARE)
					{
						if(mOnBufferUpdateListener != null)
						{
							mOnBufferUpdateListener.onBufferUpdate(HKMediaPlayer.this, 
									(int) (((float)getCurrectHKMediaPlayerInfo().getCompeleteSize()/(float)getCurrectHKMediaPlayerInfo().getAllSize())*100), 
									getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition(), 
									getCurrectHKMediaPlayerInfo().getMusicDuration());
						}
					}
					
					if(getCurrectHKMediaPlayerInfo().getPlayState() == PLAY_PLAY){
						//播放进度在总进度之后
						if(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition() >= mMediaPlayer.getDuration() && getCurrectHKMediaPlayerInfo().getCompeleteSize() >= getCurrectHKMediaPlayerInfo().getAllSize() && getCurrectHKMediaPlayerInfo().getAllSize() > 0){
							// A position of 0 never counts as finished.
							if(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition() > 0){
								//非循环模式，播放完成
								if(!isLooper) getCurrectHKMediaPlayerInfo().setPlayState(PLAY_COMPLETION);
								if(mOnCompletionListener != null)
								{
									mOnCompletionListener.onCompletion(HKMediaPlayer.this);
								}
								//循环模式
								if(isLooper)
								{
									getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(0);
									mMediaPlayer.seekTo(0);
									mMediaPlayer.start();
								}
							}
						}else{
							// When the MediaPlayer is not running, for example after pause, stop
							// or a stall at the end of the bytes downloaded so far, it is
							// restarted from the stored position.
							if(!mMediaPlayer.isPlaying()){
								mMediaPlayer.seekTo(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition());
								mMediaPlayer.start();
							}else{
								//设置本地播放进度
								getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(mMediaPlayer.getCurrentPosition());
							}
						}
					}
					
					if(getCurrectHKMediaPlayerInfo().getPlayState() == PLAY_SEEK){
						//如果播放进度大于总时长
						if(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition() >= mMediaPlayer.getDuration()){
							getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(mMediaPlayer.getCurrentPosition());
						}else if(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition() < mMediaPlayer.getDuration()){
							mMediaPlayer.seekTo(getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition());
							mMediaPlayer.start();
							getCurrectHKMediaPlayerInfo().setPlayState(PLAY_PLAY);
						}else{
							mMediaPlayer.pause();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    }
    
    private MediaPlayer.OnPreparedListener mMediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Marks the entry playable and stores the duration; it starts playback only when the
			// cache is usable and PLAY_PLAY was requested.
			getCurrectHKMediaPlayerInfo().setCanPlay(true);
			getCurrectHKMediaPlayerInfo().setMusicDuration(mMediaPlayer.getDuration());
			//发现缓存文件已经可以播放或完成
			if(getCurrectHKMediaPlayerInfo().getCacheState() == CACHE_CAN_PLAY || getCurrectHKMediaPlayerInfo().getCacheState() == CACHE_COMPLAETION){
				//如果为播放状态，则自动播放
				if(getCurrectHKMediaPlayerInfo().getPlayState() == PLAY_PLAY && !mMediaPlayer.isPlaying()){
					mMediaPlayer.start();
				}
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mMediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			getCurrectHKMediaPlayerInfo().setMediaPrepared(false);
			if(mOnErrorListener != null)
			{
				mOnErrorListener.onError(HKMediaPlayer.this, "what : " + what + " extra : " + extra);
			}
			// Returning true marks the error as handled, so the MediaPlayer does not also call its
			// completion listener.
			return true;
		}
	};
	
	private MediaPlayer.OnCompletionListener mMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			
			// Completion can fire at the end of a partly downloaded file, so only a stop within
			// 1500 ms of the full duration counts as the real end. For example, duration 200000
			// and position 199200 differ by 800, so the position becomes 201000 and the timer
			// treats the track as finished.
			if(getCurrectHKMediaPlayerInfo().getMusicDuration() - getCurrectHKMediaPlayerInfo().getPlayerCurrectPosition() < 1500)
			{
				getCurrectHKMediaPlayerInfo().setPlayerCurrectPosition(getCurrectHKMediaPlayerInfo().getMusicDuration() + 1000);
			}
			
			HKLog.i("mUrl : " + mUrl + " \nmCachePath : " + getCurrectHKMediaPlayerInfo().getmCachePath());
		}
	};
	
	
	public interface  OnPreparedListener {
		public abstract void onPrepared(HKMediaPlayer mp);
	}
	/**
	 * Its boolean result is not read by this class.
	 */
	public interface  OnErrorListener {
		public abstract boolean onError(HKMediaPlayer mp, String info);
	}
	public interface  OnCompletionListener {
		public abstract void onCompletion(HKMediaPlayer mp);
	}
	public interface  OnBufferUpdateListener {
		/**
		 * percent is 0 to 100 of the bytes cached, and position and duration are in milliseconds;
		 * the result is not read.
		 */
		public abstract boolean onBufferUpdate(HKMediaPlayer mp, int percent, int position, int duration);
	}
}
