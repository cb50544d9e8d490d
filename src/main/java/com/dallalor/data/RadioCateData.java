/*
 * Parses one radio category from JSON into an id, a name and a flag for the last level.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台分类 (list/getRadioType 的 data.result[i])
 */
public class RadioCateData {
	/**
	 * 分类ID
	 */
	private String id;
	/**
	 * 分类名称
	 */
	private String name;
	/**
	 * 是否是最后一层 (true: 下一层为电台列表)
	 */
	private boolean isLast;

	/**
	 * "id" is required and throws JSONException when missing; a missing name becomes "". isLast
	 * accepts "1" or "true" in any case, so "TRUE" gives true, while "0", "yes" or a missing key
	 * give false.
	 */
	public static RadioCateData createFromJson(JSONObject o)
			throws JSONException {
		RadioCateData data = new RadioCateData();
		data.id = o.getString("id");
		data.name = o.optString("name", "");
		String last = o.optString("isLast", "0");
		data.isLast = "1".equals(last) || "true".equalsIgnoreCase(last);
		return data;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isLast() {
		return isLast;
	}
}
