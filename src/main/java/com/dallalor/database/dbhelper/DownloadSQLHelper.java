/*
 * Stores download progress in a SQLite table, one row per download thread, identified by the pair
 * of thread_id and url. A single lazily created instance wraps DallaLorSQLHelper. Every instance
 * method is synchronized, so calls from several download threads run one at a time on that
 * instance. hasNoInfors and getInfos look rows up by url, saveInfos inserts a batch in one
 * transaction, the two updataInfos overloads rewrite the rows matching a thread_id and url, and
 * delete drops every row of a url.
 */
package com.dallalor.database.dbhelper;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallalor.data.DownloadInfo;
import com.dallalor.database.DallaLorSQLHelper;

/**
 * 下载表: 每个下载线程一行, 下载线程中调用, 所以方法都是同步的
 */
public class DownloadSQLHelper {

	public static final String TABLE_NAME = "download_info";

	/**
	 * 列的顺序即游标读取的顺序
	 */
	private static final String COLUMNS = "_id, thread_id, start_pos, end_pos, compelete_size, url, music_id, name, state, local_url";

	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static DownloadSQLHelper instance;

	private DallaLorSQLHelper sqlHelper;

	private DownloadSQLHelper(Context context) {
		sqlHelper = new DallaLorSQLHelper(context);
	}

	/**
	 * Synchronized so two threads calling at once cannot build two instances. Only the first
	 * caller's context is used; contexts passed later are ignored.
	 */
	public static synchronized DownloadSQLHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadSQLHelper(context);
		}
		return instance;
	}

	/**
	 * The column order here, COLUMNS, and the cursor indexes read in getInfos must stay in step.
	 * _id is filled by AUTOINCREMENT, so inserts never supply it.
	 */
	public static String getCreateTableSQL() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " thread_id INTEGER, start_pos INTEGER, end_pos INTEGER,"
				+ " compelete_size INTEGER, url TEXT, music_id TEXT,"
				+ " name TEXT, state INTEGER, local_url TEXT)";
	}

	/**
	 * 全部下载记录, 列: _id, thread_id, start_pos, end_pos, compelete_size,
	 * url, music_id, name, state, local_url
	 */
	public synchronized Cursor getCursor() {
		// The caller gets an open cursor over all rows, in COLUMNS order, and must close it.
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		return db.rawQuery("SELECT " + COLUMNS + " FROM " + TABLE_NAME, null);
	}

	/**
	 * 数据库中没有该 url 的记录时返回 true
	 */
	public synchronized boolean hasNoInfors(String url) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// COUNT(*) always yields one row, so count stays 0 only if that row cannot be read. For
		// example, three saved thread rows for a url give count 3, and the method returns false.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME
				+ " WHERE url=?", new String[] { url });
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count == 0;
	}

	public synchronized void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// The inserts commit together. If an exception escapes the loop, setTransactionSuccessful
		// is skipped and endTransaction in finally rolls back every row of this batch.
		db.beginTransaction();
		try {
			// An empty list commits an empty transaction and writes nothing.
			for (DownloadInfo info : infos) {
				ContentValues values = new ContentValues();
				values.put("thread_id", info.getThreadId());
				values.put("start_pos", info.getStartPos());
				values.put("end_pos", info.getEndPos());
				values.put("compelete_size", info.getCompeleteSize());
				values.put("url", info.getUrl());
				values.put("music_id", info.getMusicId());
				values.put("name", info.getName());
				values.put("state", info.getState());
				values.put("local_url", info.getLocalUrl());
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 该 url 的下载记录, 没有时为空列表
	 */
	public synchronized List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM "
				+ TABLE_NAME + " WHERE url=?", new String[] { url });
		// The indexes follow COLUMNS: 0 is _id and is skipped, and 1 to 9 map to thread_id through
		// local_url in the DownloadInfo constructor order.
		while (cursor.moveToNext()) {
			list.add(new DownloadInfo(cursor.getInt(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getString(5),
					cursor.getString(6), cursor.getString(7), cursor.getInt(8),
					cursor.getString(9)));
		}
		cursor.close();
		return list;
	}

	/**
	 * Writes the progress and state of every row whose thread_id and url both match. The url alone
	 * is not enough, because each thread of one download has its own row.
	 */
	public synchronized void updataInfos(int threadId, int compeleteSize,
			String url, int state) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		values.put("state", state);
		db.update(TABLE_NAME, values, "thread_id=? AND url=?", new String[] {
				String.valueOf(threadId), url });
	}

	/**
	 * Changes only state and leaves compelete_size as stored.
	 */
	public synchronized void updataInfos(int threadId, String url, int state) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("state", state);
		db.update(TABLE_NAME, values, "thread_id=? AND url=?", new String[] {
				String.valueOf(threadId), url });
	}

	/**
	 * Removes the rows of all threads for this url at once.
	 */
	public synchronized void delete(String url) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		db.delete(TABLE_NAME, "url=?", new String[] { url });
	}

	public synchronized void closeDb() {
		sqlHelper.close();
	}
}
