/*
 * Holds one media item's playback and cache status as a mutable record: its URL, play and cache
 * state codes, whether the media is prepared and can play, the total and completed byte counts,
 * the cache path, the duration and the player position. Every value is set in the constructor and
 * then read or replaced through getters and setters, with no validation and no synchronization.
 */
package com.dallalor.services;

public class HKMediaPlayerInfo {
	
    private String mUrl;

    /**
     * Plain int codes; any meaning comes from the callers.
     */
    private int playState;
	
    private int cacheState;
	
    private boolean isMediaPrepared;
	
    private int allSize;
	
    /**
     * Nothing here keeps this value at or below allSize.
     */
    private int compeleteSize;
	
    private String mCachePath;
	
    private int musicDuration;
	
    /**
     * The unit and range are not checked here; the value is stored exactly as given.
     */
    private int playerCurrectPosition;
	
    private boolean isCanPlay;
    
    /**
     * Arguments are assigned to the fields in the same order they are declared, and a null url or
     * cachePath is stored as is.
     */
    public HKMediaPlayerInfo(String url,int playState,int cacheState, boolean isMediaPrepared,int allSize,int compeleteSize,
    		String cachePath,int musicDuration,int playerCurrectPosition,boolean isCanPlay) {
		this.mUrl = url;
		this.playState = playState;
		this.cacheState = cacheState;
		this.isMediaPrepared = isMediaPrepared;
		this.allSize = allSize;
		this.compeleteSize = compeleteSize;
		this.mCachePath = cachePath;
		this.musicDuration = musicDuration;
		this.playerCurrectPosition = playerCurrectPosition;
		this.isCanPlay = isCanPlay;
	}


	public int getPlayState() {
		return playState;
	}


	public void setPlayState(int playState) {
		this.playState = playState;
	}


	public int getCacheState() {
		return cacheState;
	}


	public void setCacheState(int cacheState) {
		this.cacheState = cacheState;
	}


	public boolean isMediaPrepared() {
		return isMediaPrepared;
	}


	public void setMediaPrepared(boolean isMediaPrepared) {
		this.isMediaPrepared = isMediaPrepared;
	}


	public int getAllSize() {
		return allSize;
	}


	public void setAllSize(int allSize) {
		this.allSize = allSize;
	}


	public int getCompeleteSize() {
		return compeleteSize;
	}


	public void setCompeleteSize(int compeleteSize) {
		this.compeleteSize = compeleteSize;
	}


	public String getmCachePath() {
		return mCachePath;
	}


	public void setmCachePath(String mCachePath) {
		this.mCachePath = mCachePath;
	}


	public int getMusicDuration() {
		return musicDuration;
	}


	public void setMusicDuration(int musicDuration) {
		this.musicDuration = musicDuration;
	}


	public int getPlayerCurrectPosition() {
		return playerCurrectPosition;
	}


	public void setPlayerCurrectPosition(int playerCurrectPosition) {
		this.playerCurrectPosition = playerCurrectPosition;
	}


	public boolean isCanPlay() {
		return isCanPlay;
	}


	public void setCanPlay(boolean isCanPlay) {
		this.isCanPlay = isCanPlay;
	}


	public String getmUrl() {
		return mUrl;
	}


	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	
	
}
