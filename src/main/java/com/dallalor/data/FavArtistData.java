/*
 * Carries one favorited artist record as strings, filled by the static factory from a parsed
 * JSONObject. The factory starts from defaults, with UserID and id null and the other fields
 * empty, and it requires only the "id" key. When that lookup fails it prints the exception and
 * returns the partial object instead of throwing.
 */
package com.dallalor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FavArtistData {
	private String UserID;
	private String id;
	private String chnName;
	private String EngName;
	private String OriName;
	private String HeadPic;
	private String CountryID;
	private String StyleIDs;
	private String InstrumentIDs;
	private String CorpIDs;
	private String FavCount;

	/**
	 * Returns the default instance when jsonObj is null.
	 */
	public static FavArtistData createFavArtist(JSONObject jsonObj) {

		FavArtistData artist = new FavArtistData();
		if (jsonObj != null) {

			try {

				// A missing UserID stays null. It is read first, so it is kept even when id is
				// absent.
				artist.setUserID(jsonObj.optString("UserID", null));

				// A missing "id" throws into the catch before any later setter runs. As a result,
				// chnName through FavCount keep their empty defaults even when the JSON holds
				// them.
				artist.setId(jsonObj.getString("id"));
				// Lookups are case-sensitive: "chnName" is lower camel case while "EngName",
				// "OriName", "HeadPic" and the keys that follow start upper-case.
				artist.setChnName(jsonObj.optString("chnName", ""));
				artist.setEngName(jsonObj.optString("EngName", ""));
				artist.setOriName(jsonObj.optString("OriName", ""));
				artist.setHeadPic(jsonObj.optString("HeadPic", ""));
				artist.setCountryID(jsonObj.optString("CountryID", ""));
				artist.setStyleIDs(jsonObj.optString("StyleIDs", ""));
				artist.setInstrumentIDs(jsonObj.optString("InstrumentIDs", ""));
				artist.setCorpIDs(jsonObj.optString("CorpIDs", ""));
				artist.setFavCount(jsonObj.optString("FavCount", ""));

			} catch (JSONException e) {

				// The exception is only printed, and the partly filled artist is returned below.
				e.printStackTrace();

			}
		}
		return artist;

	}

	public FavArtistData() {

		// UserID and id are null, and the nine remaining fields are empty.
		this(null, null, "", "", "", "", "", "", "", "", "");

	}

	/**
	 * There are eleven string parameters in field order, so a swapped pair compiles silently.
	 */
	public FavArtistData(String userID, String id, String chnName, String engName, String oriName, String headPic, String countryID, String styleIDs, String instrumentIDs,
			String corpIDs, String favCount) {

		UserID = userID;

		this.id = id;

		this.chnName = chnName;

		EngName = engName;

		OriName = oriName;

		HeadPic = headPic;

		CountryID = countryID;

		StyleIDs = styleIDs;

		InstrumentIDs = instrumentIDs;

		CorpIDs = corpIDs;

		FavCount = favCount;

	}

	@Override
	public String toString() {

		// The printed label is "FavArtist" rather than the class name.
		return "FavArtist [UserID=" + UserID + ", id=" + id + ", chnName=" + chnName + ", EngName=" + EngName + ", OriName=" + OriName + ", HeadPic=" + HeadPic + ", CountryID="
				+ CountryID + ", StyleIDs=" + StyleIDs + ", InstrumentIDs=" + InstrumentIDs + ", CorpIDs=" + CorpIDs + ", FavCount=" + FavCount + "]";

	}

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

	public String getOriName() {
		return OriName;
	}

	public void setOriName(String oriName) {
		OriName = oriName;
	}

	public String getHeadPic() {
		return HeadPic;
	}

	public void setHeadPic(String headPic) {
		HeadPic = headPic;
	}

	public String getCountryID() {
		return CountryID;
	}

	public void setCountryID(String countryID) {
		CountryID = countryID;
	}

	public String getStyleIDs() {
		return StyleIDs;
	}

	public void setStyleIDs(String styleIDs) {
		StyleIDs = styleIDs;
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

	public String getFavCount() {
		return FavCount;
	}

	public void setFavCount(String favCount) {
		FavCount = favCount;
	}

}
