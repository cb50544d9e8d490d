/*
 * Parses one subscribed radio station from JSON and compares stations by id alone, so two objects
 * with the same id but different names are equal.
 */
package com.dallalor.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户订阅的电台 (list/getUserRadio 的 data.result[i])
 */
public class RadioInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 电台ID
	 */
	private String _ID;
	/**
	 * 电台名称
	 */
	private String name;
	/**
	 * 电台的类型 (album, artist, cloud ...)
	 */
	private String radioType;
	/**
	 * 类型名称
	 */
	private String typeName;
	/**
	 * 收藏数
	 */
	private String num;

	/**
	 * Only "id" is required. A missing radioType or typeName stays null, while name defaults to ""
	 * and num to "0", so callers must null-check the two type fields.
	 */
	public static RadioInfo createFromJson(JSONObject o) throws JSONException {
		RadioInfo info = new RadioInfo();
		info._ID = o.getString("id");
		info.name = o.optString("name", "");
		info.radioType = o.optString("radioType", null);
		info.typeName = o.optString("typeName", null);
		info.num = o.optString("num", "0");
		return info;
	}

	public String get_ID() {
		return _ID;
	}

	public String getName() {
		return name;
	}

	public String getRadioType() {
		return radioType;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getNum() {
		return num;
	}

	@Override
	public boolean equals(Object o) {
		// Depends on this object's id being non-null, which createFromJson ensures by throwing
		// when "id" is missing.
		if (o instanceof RadioInfo) {
			return ((RadioInfo) o).get_ID().equals(get_ID());
		}
		return false;
	}
}
