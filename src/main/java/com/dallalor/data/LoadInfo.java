/*
 * Holds a download's total file size, its completed amount and its URL, all set once through the
 * constructor.
 */
package com.dallalor.data;

/**
 * 下载的总长度与已完成长度
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String url;

	public LoadInfo(int fileSize, int complete, String url) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.url = url;
	}
}
