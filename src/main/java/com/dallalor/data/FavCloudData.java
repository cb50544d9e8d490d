/*
 * Carries one favorite record as strings: owner id, title, creation date, click and listen counts,
 * and a picture value. The static factory copies these from a parsed JSONObject into a default
 * instance whose UserID and id start as null and whose other fields start empty. Only "id" is
 * required. A failed lookup is printed, and the partial object is returned rather than an
 * exception thrown.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FavCloudData {
	private String UserID;
	private String id;
	private String OwnerID;
	private String ShowTitle;
	private String CreateDate;
	private String ClickCount;
	private String ListenCount;
	private String PicCache;

	/**
	 * A null jsonObj returns the default instance with id still null.
	 */
	public static FavCloudData createCloudData(JSONObject jsonObj) {

		FavCloudData cloudData = new FavCloudData();
		if (jsonObj != null) {

			try {

				// UserID stays null when the key is absent. It is read before id, so it survives a
				// missing id.
				cloudData.setUserID(jsonObj.optString("UserID", null));
				// Without an "id" key, getString throws, and OwnerID through PicCache keep ""
				// whatever the JSON holds. For example, {"UserID":"3","OwnerID":"9"} gives UserID
				// "3", id null and OwnerID "".
				cloudData.setId(jsonObj.getString("id"));
				cloudData.setOwnerID(jsonObj.optString("OwnerID", ""));
				cloudData.setShowTitle(jsonObj.optString("ShowTitle", ""));
				cloudData.setCreateDate(jsonObj.optString("CreateDate", ""));
				cloudData.setClickCount(jsonObj.optString("ClickCount", ""));
				cloudData.setListenCount(jsonObj.optString("ListenCount", ""));
				cloudData.setPicCache(jsonObj.optString("PicCache", ""));

			} catch (JSONException e) {

				// The exception is only printed, and the partial object is returned below.
				e.printStackTrace();

			}

		}
		return cloudData;

	}

	public FavCloudData() {

		// UserID and id are null, and the six other fields are empty.
		this(null, null, "", "", "", "", "", "");

	}

	/**
	 * There are eight string parameters in field order, so swapping two of them still compiles.
	 */
	public FavCloudData(String userID, String id, String ownerID, String showTitle, String createDate, String clickCount, String listenCount, String picCache) {

		UserID = userID;

		this.id = id;

		OwnerID = ownerID;

		ShowTitle = showTitle;

		CreateDate = createDate;

		ClickCount = clickCount;

		ListenCount = listenCount;

		PicCache = picCache;

	}

	@Override
	public String toString() {

		return "FavCloudData [UserID=" + UserID + ", id=" + id + ", OwnerID=" + OwnerID + ", ShowTitle=" + ShowTitle + ", CreateDate=" + CreateDate + ", ClickCount=" + ClickCount
				+ ", ListenCount=" + ListenCount + ", PicCache=" + PicCache + "]";

	}

	/**
	 * Can return null, as can getId, when the record was built by default or from incomplete JSON.
	 */
	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwnerID() {
		return OwnerID;
	}

	public void setOwnerID(String ownerID) {
		OwnerID = ownerID;
	}

	public String getShowTitle() {
		return ShowTitle;
	}

	public void setShowTitle(String showTitle) {
		ShowTitle = showTitle;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getClickCount() {
		return ClickCount;
	}

	public void setClickCount(String clickCount) {
		ClickCount = clickCount;
	}

	public String getListenCount() {
		return ListenCount;
	}

	public void setListenCount(String listenCount) {
		ListenCount = listenCount;
	}

	public String getPicCache() {
		return PicCache;
	}

	public void setPicCache(String picCache) {
		PicCache = picCache;
	}

}
