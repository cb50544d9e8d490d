package com.dallalor.data;

/**
 * 下载对象
 */
public class MusicDownloadData {
	/**
	 * 数据库ID
	 */
	private int _ID;
	/**
	 * MusicID
	 */
	private int id;
	/**
	 * 中文名
	 */
	private String chName;
	/**
	 * 英文名
	 */
	private String enName;
	/**
	 * 本地路径
	 */
	private String localPath;
	/**
	 * 本地图片的路径
	 */
	private String localImagePath;
}
