/*
 * Carries one favorited track as strings, including artist and instrument id lists,
 * ListenURLFooterAndServerID and a cover value. The static factory fills a default instance from a
 * parsed JSONObject. In that instance userID and id are null and everything else is empty. Only
 * "id" is required. A failed lookup is printed, and the fields after it keep their defaults in the
 * returned object.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FavTrackData {
	private String userID;
	private String id;
	private String ChnName;
	private String EngName;
	private String TimeLength;
	private String Click;
	private String CreateData;
	private String ArtistIDs;
	private String InstrumentIDs;
	private String ListenURLFooterAndServerID;
	private String FavCount;
	private String cover;

	/**
	 * A null jsonObj returns the default instance, so id stays null.
	 */
	public static FavTrackData createFavTrackData(JSONObject jsonObj) {

		FavTrackData track = new FavTrackData();
		if (jsonObj != null) {

			try {

				// The key is "UserID" although the field is userID. It is read before id so that
				// it survives a missing id, and it defaults to null.
				track.setUserID(jsonObj.optString("UserID", null));
				// A missing "id" throws and skips every later setter. For example,
				// {"UserID":"5","ChnName":"t"} returns userID "5", id null and ChnName "".
				track.setId(jsonObj.getString("id"));
				// Lookups are case-sensitive: this record reads "ChnName", while the album and
				// artist favorites read "chnName", and "cover" is lower-case.
				track.setChnName(jsonObj.optString("ChnName", ""));
				track.setEngName(jsonObj.optString("EngName", ""));
				track.setTimeLength(jsonObj.optString("TimeLength", ""));
				track.setClick(jsonObj.optString("Click", ""));
				// The key read is "CreateData", spelled exactly like the field.
				track.setCreateData(jsonObj.optString("CreateData", ""));
				track.setArtistIDs(jsonObj.optString("ArtistIDs", ""));
				track.setInstrumentIDs(jsonObj.optString("InstrumentIDs", ""));
				track.setListenURLFooterAndServerID(jsonObj.optString("ListenURLFooterAndServerID", ""));
				track.setFavCount(jsonObj.optString("FavCount", ""));
				track.setCover(jsonObj.optString("cover", ""));

			} catch (JSONException e) {

				// The exception is only printed, and the partial track is returned below.
				e.printStackTrace();

			}

		}
		return track;

	}

	public FavTrackData() {

		// userID and id are null, and the ten other fields are empty.
		this(null, null, "", "", "", "", "", "", "", "", "", "");

	}

	/**
	 * There are twelve string parameters in field order, so swapping two of them compiles without
	 * complaint.
	 */
	public FavTrackData(String userID, String id, String chnName, String engName, String timeLength, String click, String createData, String artistIDs, String instrumentIDs,
			String listenURLFooterAndServerID, String favCount, String cover) {

		this.userID = userID;

		this.id = id;

		ChnName = chnName;

		EngName = engName;

		TimeLength = timeLength;

		Click = click;

		CreateData = createData;

		ArtistIDs = artistIDs;

		InstrumentIDs = instrumentIDs;

		ListenURLFooterAndServerID = listenURLFooterAndServerID;

		FavCount = favCount;

		this.cover = cover;

	}

	@Override
	public String toString() {

		return "FavTrackData [userID=" + userID + ", id=" + id + ", ChnName=" + ChnName + ", EngName=" + EngName + ", TimeLength=" + TimeLength + ", Click=" + Click
				+ ", CreateData=" + CreateData + ", ArtistIDs=" + ArtistIDs + ", InstrumentIDs=" + InstrumentIDs + ", ListenURLFooterAndServerID=" + ListenURLFooterAndServerID
				+ ", FavCount=" + FavCount + ", cover=" + cover + "]";

	}

	/**
	 * Returns null when the record came from the default constructor or the JSON lacked "UserID".
	 */
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChnName() {
		return ChnName;
	}

	public void setChnName(String chnName) {
		ChnName = chnName;
	}

	public String getEngName() {
		return EngName;
	}

	public void setEngName(String engName) {
		EngName = engName;
	}

	public String getTimeLength() {
		return TimeLength;
	}

	public void setTimeLength(String timeLength) {
		TimeLength = timeLength;
	}

	public String getClick() {
		return Click;
	}

	public void setClick(String click) {
		Click = click;
	}

	public String getCreateData() {
		return CreateData;
	}

	public void setCreateData(String createData) {
		CreateData = createData;
	}

	public String getArtistIDs() {
		return ArtistIDs;
	}

	public void setArtistIDs(String artistIDs) {
		ArtistIDs = artistIDs;
	}

	public String getInstrumentIDs() {
		return InstrumentIDs;
	}

	public void setInstrumentIDs(String instrumentIDs) {
		InstrumentIDs = instrumentIDs;
	}

	public String getListenURLFooterAndServerID() {
		return ListenURLFooterAndServerID;
	}

	public void setListenURLFooterAndServerID(String listenURLFooterAndServerID) {
		ListenURLFooterAndServerID = listenURLFooterAndServerID;
	}

	public String getFavCount() {
		return FavCount;
	}

	public void setFavCount(String favCount) {
		FavCount = favCount;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

}
