/*
 * One row of the download table, describing a single download thread: its byte range, how much of
 * it is done, and the track, remote URL, state and local path it belongs to. All values are set
 * once through the constructor and read through getters.
 */
package com.dallalor.data;

/**
 * 下载表中的一行 (一个下载线程)
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	/**
	 * Progress of this thread, stored alongside its start and end positions.
	 */
	private int compeleteSize;
	/**
	 * 远程地址
	 */
	private String url;
	/**
	 * 歌曲ID
	 */
	private String musicId;
	/**
	 * "中文名/英文名"
	 */
	private String name;
	/**
	 * 1 INIT, 2 DOWNLOADING, 3 PAUSE, 4 FINISH
	 */
	private int state;
	/**
	 * 本地文件路径
	 */
	private String localUrl;

	/**
	 * Stores the arguments exactly as given. Call sites must keep this parameter order, and the
	 * positions and sizes are not checked against each other.
	 */
	public DownloadInfo(int threadId, int startPos, int endPos,
			int compeleteSize, String url, String musicId, String name,
			int state, String localUrl) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.musicId = musicId;
		this.name = name;
		this.state = state;
		this.localUrl = localUrl;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public String getMusicId() {
		return musicId;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public String getLocalUrl() {
		return localUrl;
	}
}
