/*
 * Defines the app's folder layout under external storage, plus small helpers that create folders,
 * delete files or folder contents, and read a file. All paths are fixed when the class loads, from
 * the external storage directory at that moment.
 */
package com.dallalor.utils;

import java.io.File;

import android.os.Environment;

/**
 * 文件夹与文件操作
 */
public class FileUtil {

	/** 应用根目录 */
	public static final String HOME_PATH = Environment
			.getExternalStorageDirectory().toString() + "/DallaLor";
	/** 下载的音乐 */
	public static final String DOWNLOAD_PATH = HOME_PATH + "/download";
	/** 数据缓存 */
	public static final String CACHE_PATH = HOME_PATH + "/cache";
	public static final String SYSTEM_PATH = HOME_PATH + "/system";
	/** 图片缓存 */
	public static final String IMAGE_CACHE_PATH = HOME_PATH + "/images";
	/** 拍照得到的头像 (文件) */
	public static final String IMAGE_CACHE_HEAD_PATH = IMAGE_CACHE_PATH
			+ "/head.jpg";
	/** 临时文件 (播放缓存), 每次启动清空 */
	public static final String TEMP_PATH = HOME_PATH + "/temp";

	/**
	 * Creates any missing parent folders too. The result of mkdirs is ignored, so a failure is
	 * silent.
	 */
	public static void checkAndCreatFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 删除文件夹下的所有内容
	 */
	public static void delAllFile(String path) {
		// listFiles returns null for a missing path or a non-directory, and the method then simply
		// returns.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders are emptied first because File.delete fails on a non-empty directory.
				// The folder passed in is kept and only its contents go: for temp/a/b.mp3, b.mp3
				// is deleted, then a, leaving temp empty.
				delAllFile(file.getPath());
			}
			file.delete();
		}
	}

	/**
	 * Null paths and missing files are ignored.
	 */
	public static void checkAndDelFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 读取文件内容, 文件不存在时返回 "", path 为 null 时返回 null
	 */
	public static String getStringFromFile(String path) {
		return Utils.readFile(null, path);
	}
}
