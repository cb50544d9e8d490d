/*
 * Reads the installed package's version code, version name and application label once, at
 * construction, and keeps them for the getters. Each value has a default that stays in place when
 * its lookup fails or returns nothing.
 */
package com.dallalor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用的版本信息
 */
public class AppInfo {

	private int versionCode = 1;
	private String versionName = "";
	private String productName = "DallaLor";

	public AppInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// Clamped so the code is at least 1; a reported 0 becomes 1.
			versionCode = Math.max(1, info.versionCode);
			if (info.versionName != null) {
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The label is read even when the package lookup above failed. A null or empty label keeps
		// the default product name.
		CharSequence label = context.getApplicationInfo().loadLabel(pm);
		if (label != null && label.length() > 0) {
			productName = label.toString();
		}
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getProductName() {
		return productName;
	}
}
