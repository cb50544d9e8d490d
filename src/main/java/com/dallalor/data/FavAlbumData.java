/*
 * Carries one favorited album record, with every value kept as a string, counts and dates
 * included. The static factory copies keys from an already parsed JSONObject into a fresh default
 * instance. In that instance UserID and id start as null and all other fields as empty strings.
 * Lookup failures do not escape: the factory prints them and returns whatever was filled so far,
 * so callers must check id for null rather than catch an exception.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FavAlbumData {
	private String UserID;
	private String id;
	private String chnName;
	private String EngName;
	private String LogoURLs;
	private String TimeLength;
	private String IssueDate;
	private String DiskNumber;
	private String Click;
	private String ArtistIDs;
	private String CateIDs;
	private String InstrumentIDs;
	private String CorpIDs;
	private String ShowTitle;
	private String StyleIDs;
	private String FavCount;
	private String CommentCount;

	/**
	 * A null jsonObj returns the default instance untouched, so id stays null.
	 */
	public static FavAlbumData createFavAlbumData(JSONObject jsonObj) {

		FavAlbumData album = new FavAlbumData();
		if (jsonObj != null) {

			try {

				// UserID defaults to null rather than "" when the key is missing. It is set before
				// id so that it survives a failing id lookup.
				album.setUserID(jsonObj.optString("UserID", null));

				// id is the only required key: getString throws JSONException when it is missing.
				// The throw jumps to the catch and skips every setter below. For example,
				// {"UserID":"7","chnName":"a"} yields UserID "7", id null and chnName "", not "a".
				album.setId(jsonObj.getString("id"));
				// Key lookups are case-sensitive, and the casing is mixed: "chnName" is lower
				// camel case while "EngName" and every later key start upper-case. Non-string
				// values come back as text, so a numeric FavCount of 12 is stored as "12".
				album.setChnName(jsonObj.optString("chnName", ""));
				album.setEngName(jsonObj.optString("EngName", ""));
				album.setLogoURLs(jsonObj.optString("LogoURLs", ""));
				album.setTimeLength(jsonObj.optString("TimeLength", ""));
				album.setIssueDate(jsonObj.optString("IssueDate", ""));
				album.setDiskNumber(jsonObj.optString("DiskNumber", ""));
				album.setClick(jsonObj.optString("Click", ""));
				album.setArtistIDs(jsonObj.optString("ArtistIDs", ""));
				album.setCateIDs(jsonObj.optString("CateIDs", ""));
				album.setInstrumentIDs(jsonObj.optString("InstrumentIDs", ""));
				album.setCorpIDs(jsonObj.optString("CorpIDs", ""));
				album.setShowTitle(jsonObj.optString("ShowTitle", ""));
				album.setStyleIDs(jsonObj.optString("StyleIDs", ""));
				album.setFavCount(jsonObj.optString("FavCount", ""));
				album.setCommentCount(jsonObj.optString("CommentCount", ""));

			} catch (JSONException e) {

				// The exception is only printed, and the partly filled album is still returned
				// below.
				e.printStackTrace();

			}

		}

		return album;

	}

	public FavAlbumData() {

		// Arguments follow the field order: UserID and id are null, and the fifteen other fields
		// are empty.
		this(null, null, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");

	}

	/**
	 * All seventeen parameters are strings, so swapping two of them compiles without warning. Keep
	 * their order in step with the field list and with the default constructor's call.
	 */
	public FavAlbumData(String userID, String id, String chnName, String engName, String logoURLs, String timeLength, String issueDate, String diskNumber, String click,
			String artistIDs, String cateIDs, String instrumentIDs, String corpIDs, String showTitle, String styleIDs, String favCount, String commentCount) {

		UserID = userID;

		this.id = id;

		this.chnName = chnName;

		EngName = engName;

		LogoURLs = logoURLs;

		TimeLength = timeLength;

		IssueDate = issueDate;

		DiskNumber = diskNumber;

		Click = click;

		ArtistIDs = artistIDs;

		CateIDs = cateIDs;

		InstrumentIDs = instrumentIDs;

		CorpIDs = corpIDs;

		ShowTitle = showTitle;

		StyleIDs = styleIDs;

		FavCount = favCount;

		CommentCount = commentCount;

	}

	@Override
	public String toString() {

		return "FavAlbumData [UserID=" + UserID + ", id=" + id + ", chnName=" + chnName + ", EngName=" + EngName + ", LogoURLs=" + LogoURLs + ", TimeLength=" + TimeLength
				+ ", IssueDate=" + IssueDate + ", DiskNumber=" + DiskNumber + ", Click=" + Click + ", ArtistIDs=" + ArtistIDs + ", CateIDs=" + CateIDs + ", InstrumentIDs="
				+ InstrumentIDs + ", CorpIDs=" + CorpIDs + ", ShowTitle=" + ShowTitle + ", StyleIDs=" + StyleIDs + ", FavCount=" + FavCount + ", CommentCount=" + CommentCount
				+ "]";

	}

	/**
	 * Returns null for an instance made by the default constructor or for JSON that lacked
	 * "UserID".
	 */
	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	/**
	 * Returns null whenever the factory got a null object or the "id" key was absent.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChnName() {
		return chnName;
	}

	public void setChnName(String chnName) {
		this.chnName = chnName;
	}

	public String getEngName() {
		return EngName;
	}

	public void setEngName(String engName) {
		EngName = engName;
	}

	public String getLogoURLs() {
		return LogoURLs;
	}

	public void setLogoURLs(String logoURLs) {
		LogoURLs = logoURLs;
	}

	public String getTimeLength() {
		return TimeLength;
	}

	public void setTimeLength(String timeLength) {
		TimeLength = timeLength;
	}

	public String getIssueDate() {
		return IssueDate;
	}

	public void setIssueDate(String issueDate) {
		IssueDate = issueDate;
	}

	public String getDiskNumber() {
		return DiskNumber;
	}

	public void setDiskNumber(String diskNumber) {
		DiskNumber = diskNumber;
	}

	public String getClick() {
		return Click;
	}

	public void setClick(String click) {
		Click = click;
	}

	public String getArtistIDs() {
		return ArtistIDs;
	}

	public void setArtistIDs(String artistIDs) {
		ArtistIDs = artistIDs;
	}

	public String getCateIDs() {
		return CateIDs;
	}

	public void setCateIDs(String cateIDs) {
		CateIDs = cateIDs;
	}

	public String getInstrumentIDs() {
		return InstrumentIDs;
	}

	public void setInstrumentIDs(String instrumentIDs) {
		InstrumentIDs = instrumentIDs;
	}

	public String getCorpIDs() {
		return CorpIDs;
	}

	public void setCorpIDs(String corpIDs) {
		CorpIDs = corpIDs;
	}

	public String getShowTitle() {
		return ShowTitle;
	}

	public void setShowTitle(String showTitle) {
		ShowTitle = showTitle;
	}

	public String getStyleIDs() {
		return StyleIDs;
	}

	public void setStyleIDs(String styleIDs) {
		StyleIDs = styleIDs;
	}

	public String getFavCount() {
		return FavCount;
	}

	public void setFavCount(String favCount) {
		FavCount = favCount;
	}

	public String getCommentCount() {
		return CommentCount;
	}

	public void setCommentCount(String commentCount) {
		CommentCount = commentCount;
	}

}
