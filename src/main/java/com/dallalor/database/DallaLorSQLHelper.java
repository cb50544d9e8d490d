/*
 * Opens the app's SQLite database under a fixed name, creating the download table on first use and
 * taking its version from DallaLorSQLConfig.
 */
package com.dallalor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallalor.MyApp;
import com.dallalor.database.dbhelper.DownloadSQLHelper;

public class DallaLorSQLHelper extends SQLiteOpenHelper {
	/**
	 * 数据库名称
	 */
	public static final String DALLALOR_SQL_NAME = "dallalor_db";

	/**
	 * 数据库构造器
	 */
	public DallaLorSQLHelper(Context context) {
		super(context, DALLALOR_SQL_NAME, null, DallaLorSQLConfig.getInstance()
				.getDbVersion());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadSQLHelper.getCreateTableSQL());
	}

	/**
	 * Leaves the schema untouched and only sets three first-time flags in MyApp; because the
	 * version follows the app's version code unless overridden, a newer app version triggers this
	 * on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyApp.get().setFirstAdd(true);
		MyApp.get().setFirstPlay(true);
		MyApp.get().setFirstTrack(true);
	}

}
