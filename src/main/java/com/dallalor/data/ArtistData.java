/*
 * Holds an artist's id, Chinese name, English name and picture as strings, filled either from JSON
 * text by the static factory or passed in directly. Every field starts as an empty string through
 * the no-argument constructor, so a factory call on blank text still returns a non-null object
 * with no null fields.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @className: ArtistData.java
 * @packageName: com.dallalor.data
 * @description: 艺人信息
 * 
 */
public class ArtistData {
	private String _ID;
	private String chnName;
	private String engName;
	private String logo;// "HeadPic"

	/**
	 * Null or blank text skips parsing and yields an all-empty artist. Non-blank text that is not
	 * a JSON object makes the JSONObject constructor throw JSONException, which passes on to the
	 * caller.
	 */
	public static ArtistData createArtistData(String jsonStr)
			throws JSONException {
		ArtistData artistData = new ArtistData();
		if (jsonStr != null && !"".equals(jsonStr.trim())) {
			JSONObject jsonObj = new JSONObject(jsonStr);

			artistData.set_ID(jsonObj.optString("id", ""));
			artistData.setChnName(jsonObj.optString("chnName", ""));
			artistData.setEngName(jsonObj.optString("engName", ""));
			// The picture comes from the "HeadPic" key and is stored in logo, so a key missing
			// here leaves logo as "".
			artistData.setLogo(jsonObj.optString("HeadPic", ""));
		}
		return artistData;
	}

	public ArtistData() {
		this("", "", "", "");
	}

	public ArtistData(String _ID, String chnName, String engName, String logo) {
		this._ID = _ID;
		this.chnName = chnName;
		this.engName = engName;
		this.logo = logo;
	}

	@Override
	public String toString() {
		return "ArtistData [_ID=" + _ID + ", chnName=" + chnName + ", engName="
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
