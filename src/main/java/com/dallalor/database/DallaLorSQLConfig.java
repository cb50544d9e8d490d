/*
 * Supplies the SQLite schema version as a lazily created singleton, seeded from the application's
 * version code on first access.
 */
package com.dallalor.database;

import com.dallalor.MyApp;

public class DallaLorSQLConfig {

	private static volatile DallaLorSQLConfig instance;

	public static DallaLorSQLConfig getInstance() {
		if (instance == null) {
			instance = new DallaLorSQLConfig();
		}
		return instance;
	}

	private int dbVersion;

	private DallaLorSQLConfig() {
		this.dbVersion = MyApp.get().getAppInfo().getVersionCode();
	}

	public int getDbVersion() {
		if (dbVersion < 0) {
			throw new IllegalArgumentException(
					"set the db_version, and it must >= 0");
		}
		return dbVersion;
	}

	/**
	 * Rejects negatives and returns this for chaining; it only affects helpers constructed
	 * afterwards, since the helper reads the version in its constructor.
	 */
	public DallaLorSQLConfig setDbVersion(int dbVersion) {
		if (dbVersion < 0) {
			throw new IllegalAccessError("db_version must >= 0");
		}
		this.dbVersion = dbVersion;
		return this;
	}

}
