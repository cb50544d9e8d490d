/*
 * Holds an album's id, Chinese name, English name and logo as strings, built either directly or
 * from JSON text by the static factory. The factory starts from the no-argument constructor, so
 * every field begins as an empty string and is overwritten only when the input text is non-blank.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @className: AlbumData.java
 * @packageName: com.dallalor.data
 * @description: 专辑信息
 * 
 */
public class AlbumData {
	private String _ID;
	private String chnName;
	private String engName;
	private String logo;

	/**
	 * Null, empty or whitespace-only input returns an all-empty album without parsing. Any other
	 * text must be a JSON object, or the JSONObject constructor throws JSONException to the
	 * caller.
	 */
	public static AlbumData createAlbumData(String jsonStr) throws JSONException {
		AlbumData album = new AlbumData();
		if (jsonStr != null && !"".equals(jsonStr.trim())) {
			JSONObject jsonObj = new JSONObject(jsonStr);

			// Each key missing from the object leaves its field as "". A numeric value is stored
			// as its text, so an id of 42 becomes "42".
			album.set_ID(jsonObj.optString("id", ""));
			album.setChnName(jsonObj.optString("chnName", ""));
			album.setEngName(jsonObj.optString("engName", ""));
			// The logo is read from the "LogoURLs" key, not a key named logo.
			album.setLogo(jsonObj.optString("LogoURLs", ""));
		}

		return album;
	}

	public AlbumData() {
		this("", "", "", "");
	}

	public AlbumData(String _ID, String chnName, String engName, String logo) {
		this._ID = _ID;
		this.chnName = chnName;
		this.engName = engName;
		this.logo = logo;
	}

	@Override
	public String toString() {
		return "AlbumData [_ID=" + _ID + ", chnName=" + chnName + ", engName="
				+ engName + ", logo=" + logo + "]";
	}

	public String get_ID() {
		return _ID;
	}

	public void set_ID(String _ID) {
		this._ID = _ID;
	}

	public String getChnName() {
		return chnName;
	}

	public void setChnName(String chnName) {
		this.chnName = chnName;
	}

	public String getEngName() {
		return engName;
	}

	public void setEngName(String engName) {
		this.engName = engName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

}
