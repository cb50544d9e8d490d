/*
 * Holds one index entry's Chinese name, English name and picture URL, built from a JSON object by
 * createDataByJsonObject or directly through the constructors and setters.
 */
package com.dallalor.data;

import org.json.JSONObject;

/**
 * 索引数据
 */
public class MusicIndexData {

	/**
	 * 中文名
	 */
	private String cnName;

	/**
	 * 英文名
	 */
	private String enName;

	/**
	 * 索引图片
	 */
	private String imagePath;

	/**
	 * Returns null for a null object; otherwise each missing key becomes an empty string rather
	 * than null, since the one-argument optString falls back to "", so the fields set here are
	 * never null.
	 */
	public static MusicIndexData createDataByJsonObject(JSONObject jsonObj) {
		MusicIndexData data = null;
		if (null == jsonObj) {
			data = null;
		} else {
			data = new MusicIndexData();
			data.setCnName(jsonObj.optString("ChnName"));
			data.setEnName(jsonObj.optString("EngName"));
			data.setImagePath(jsonObj.optString("PictureURL"));
		}
		return data;
	}

	public MusicIndexData() {
	}

	public MusicIndexData(String cnName, String enName, String imagePath) {
		this.cnName = cnName;
		this.enName = enName;
		this.imagePath = imagePath;
	}

	@Override
	public String toString() {
		return "MusicIndexData [cnName=" + cnName + ", enName=" + enName
				+ ", imagePath=" + imagePath + "]";
	}

	public String getCnName() {
		return cnName;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public String getEnName() {
		return enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

}
