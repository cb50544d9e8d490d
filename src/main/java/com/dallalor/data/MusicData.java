/*
 * Holds one song's metadata as a serializable bean, built either from server JSON text through
 * createMusicData or field by field through the constructors and setters. Identity rests on the
 * song ID alone: equals and hashCode both use it, and setMusicData relies on that to refresh an
 * existing instance from a newer copy of the same song. The local path is never read from JSON, so
 * it is only set through the full constructor or its setter, and setMusicData leaves it as it was.
 */
package com.dallalor.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicData implements Serializable {

	/**
	 * Fixed serial version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 歌曲ID
	 */
	private String _ID;
	/**
	 * 歌曲中文名
	 */
	private String nameCh;
	/**
	 * 歌曲英文名
	 */
	private String nameEn;
	/**
	 * 歌曲时间长度
	 */
	private int timeLength;
	/**
	 * 歌曲下载次数
	 */
	private int downClick;
	/**
	 * 歌曲点击播放次数
	 */
	private String click;
	/**
	 * 歌曲的创建时间
	 */
	private String createData;
	/**
	 * 艺术家的IDs
	 */
	private String artistIDs;
	/**
	 * 歌曲所用乐器的id
	 */
	private String instrumentIDs;
	/**
	 * 歌曲播放的URLFooter和服务器的ID
	 */
	private String listenURLFooterAndServerID;
	/**
	 * 歌曲被收藏的次数
	 */
	private int favCount;
	/**
	 * 歌曲Cover预览图的URL
	 */
	private String picPreView;
	/**
	 * 歌曲信息
	 */
	private String musicInfo;
	/**
	 * 艺术家英文名
	 */
	private String artistEngName;
	/**
	 * 艺术家中文名
	 */
	private String artistChnName;
	/**
	 * 专辑英文名
	 */
	private String albumEngName;
	/**
	 * 专辑中文名
	 */
	private String albumChnName;
	/**
	 * 专辑ID
	 */
	private String albumID;
	/**
	 * 歌曲本地存储路径
	 */
	private String localPath;
	/**
	 * 是否是收藏
	 */
	private boolean isFav;

	/**
	 * Parses one song object from JSON text, returning null for a null, empty or whitespace-only
	 * string, while malformed JSON throws JSONException from the JSONObject constructor. Missing
	 * text keys become null, missing counts become 0, and a missing Click becomes the string "0",
	 * matching the no-argument constructor's defaults.
	 */
	public static MusicData createMusicData(String json) throws JSONException {
		MusicData data = new MusicData();
		if (json == null || "".equals(json.trim())) {
			data = null;
		} else if (json == null || "".equals(json.trim())) {
		} else {
			JSONObject jsonObject = new JSONObject(json);
			// Keys are case-sensitive, so the exact capitalisation below must match the server
			// payload.
			data.set_ID(jsonObject.optString("id", null));
			data.setNameCh(jsonObject.optString("ChnName", null));
			data.setNameEn(jsonObject.optString("EngName", null));
			// 歌名可能存在 chnName
			if (data.getNameCh() == null) {
				data.setNameCh(jsonObject.optString("chnName", null));
			}
			// The English name gets the same lower-case fallback; for {"id":"7","chnName":"A"}
			// nameCh becomes "A" and nameEn stays null because neither EngName nor engName is
			// present.
			if (data.getNameEn() == null) {
				data.setNameEn(jsonObject.optString("engName", null));
			}
			// optInt also yields the fallback 0 when the value cannot be read as a number, so 0
			// here does not tell a missing field from a bad one.
			data.setTimeLength(jsonObject.optInt("TimeLength", 0));
			data.setDownClick(jsonObject.optInt("DownClick", 0));
			// The play count is kept as text, unlike the integer download and favourite counts.
			data.setClick(jsonObject.optString("Click", "0"));
			data.setCreateData(jsonObject.optString("CreateDate", null));
			data.setArtistIDs(jsonObject.optString("ArtistIDs", null));
			data.setInstrumentIDs(jsonObject
					.optString("InstrumentIDs", null));
			data.setListenURLFooterAndServerID(jsonObject.optString(
					"ListenURLFooterAndServerID", null));
			data.setFavCount(jsonObject.optInt("FavCount", 0));
			// The cover preview comes from the lower-case key cover and the description from
			// Intro, not from keys named after the fields.
			data.setPicPreView(jsonObject.optString("cover", null));
			data.setMusicInfo(jsonObject.optString("Intro", null));
			data.setAlbumID(jsonObject.optString("AlbumID", null));
			data.setAlbumChnName(jsonObject.optString("AlbumChnName", null));
			data.setAlbumEngName(jsonObject.optString("AlbumEngName", null));
			data.setArtistChnName(jsonObject.optString("ArtistChnName", null));
			data.setArtistEngName(jsonObject.optString("ArtistEngName", null));
			// Only the integer 1 marks a favourite: a missing key gives 0 and so false, and a
			// value such as 2 also gives false.
			data.setFav(1 == jsonObject.optInt("isFav", 0) ? true : false);
		}
		return data;
	}

	/**
	 * Creates an empty song with every text field null, all counts 0, click "0" and isFav false,
	 * by passing these defaults through the full constructor.
	 */
	public MusicData() {
		this(null, // musicID
				null, // title chinese
				null, // title english
				0, // timeLength
				0, // DownClick
				"0", // Click
				null, // CreateDate
				null, // ArtistIDs
				null, // InstrumentIDs
				null, // ListenURLFooterAndServerID
				null, // cover
				0, // FavCount
				null, // localPath
				null, // Intro
				null, // artist eng name
				null, // artist chinese name
				null, // album chinese name
				null, // album eng name
				null, // albumID
				false// isFav
		);
	}

	/**
	 * Assigns every field directly. The parameter order differs from the field order (picPreView
	 * comes before favCount, localPath right after it, and albumChnName before albumEngName), so
	 * callers must follow this signature rather than the field list.
	 */
	public MusicData(String _ID, String nameCh, String nameEn, int timeLength,
			int downClick, String click, String createData, String artistIDs,
			String instrumentIDs, String listenURLFooterAndServerID,
			String picPreView, int favCount, String localPath,
			String musicInfo, String artistEngName, String artistChnName,
			String albumChnName, String albumEngName, String albumID,
			boolean isFav) {
		super();
		this._ID = _ID;
		this.nameCh = nameCh;
		this.nameEn = nameEn;
		this.timeLength = timeLength;
		this.downClick = downClick;
		this.click = click;
		this.createData = createData;
		this.artistIDs = artistIDs;
		this.instrumentIDs = instrumentIDs;
		this.listenURLFooterAndServerID = listenURLFooterAndServerID;
		this.picPreView = picPreView;
		this.favCount = favCount;
		this.localPath = localPath;
		this.musicInfo = musicInfo;
		this.artistEngName = artistEngName;
		this.artistChnName = artistChnName;
		this.albumChnName = albumChnName;
		this.albumEngName = albumEngName;
		this.albumID = albumID;
		this.isFav = isFav;
	}

	/**
	 * Lists every field, including the local path and favourite flag, for logging.
	 */
	@Override
	public String toString() {
		return "MusicData [_ID=" + _ID + ", nameCh=" + nameCh + ", nameEn="
				+ nameEn + ", timeLength=" + timeLength + ", downClick="
				+ downClick + ", click=" + click + ", createData=" + createData
				+ ", artistIDs=" + artistIDs + ", instrumentIDs="
				+ instrumentIDs + ", listenURLFooterAndServerID="
				+ listenURLFooterAndServerID + ", picPreView=" + picPreView
				+ ", favCount=" + favCount + ", localPath=" + localPath
				+ ", musicInfo=" + musicInfo + ", artistEngName="
				+ artistEngName + ", artistChnName=" + artistChnName
				+ ", albumChnName=" + albumChnName + ", albumEngName="
				+ albumEngName + ", albumID=" + albumID + ", isFav=" + isFav
				+ "]";
	}

	public String get_ID() {
		return _ID;
	}

	public void set_ID(String _ID) {
		this._ID = _ID;
	}

	public String getNameCh() {
		return nameCh;
	}

	public void setNameCh(String nameCh) {
		this.nameCh = nameCh;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public int getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}

	public int getDownClick() {
		return downClick;
	}

	public void setDownClick(int downClick) {
		this.downClick = downClick;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public String getCreateData() {
		return createData;
	}

	public void setCreateData(String createData) {
		this.createData = createData;
	}

	public String getArtistIDs() {
		return artistIDs;
	}

	public void setArtistIDs(String artistIDs) {
		this.artistIDs = artistIDs;
	}

	public String getInstrumentIDs() {
		return instrumentIDs;
	}

	public void setInstrumentIDs(String instrumentIDs) {
		this.instrumentIDs = instrumentIDs;
	}

	public String getListenURLFooterAndServerID() {
		return listenURLFooterAndServerID;
	}

	public void setListenURLFooterAndServerID(
			String listenURLFooterAndServerID) {
		this.listenURLFooterAndServerID = listenURLFooterAndServerID;
	}

	public String getPicPreView() {
		return picPreView;
	}

	public void setPicPreView(String picPreView) {
		this.picPreView = picPreView;
	}

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getMusicInfo() {
		return musicInfo;
	}

	public void setMusicInfo(String musicInfo) {
		this.musicInfo = musicInfo;
	}

	public String getArtistEngName() {
		return artistEngName;
	}

	public void setArtistEngName(String artistEngName) {
		this.artistEngName = artistEngName;
	}

	public String getArtistChnName() {
		return artistChnName;
	}

	public void setArtistChnName(String artistChnName) {
		this.artistChnName = artistChnName;
	}

	public String getAlbumChnName() {
		return albumChnName;
	}

	public void setAlbumChnName(String albumChnName) {
		this.albumChnName = albumChnName;
	}

	public String getAlbumEngName() {
		return albumEngName;
	}

	public void setAlbumEngName(String albumEngName) {
		this.albumEngName = albumEngName;
	}

	public String getAlbumID() {
		return albumID;
	}

	public void setAlbumID(String albumID) {
		this.albumID = albumID;
	}

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	/**
	 * Two songs are equal when they are the same object or share a non-null ID; two distinct
	 * instances with null IDs are never equal, and null or non-MusicData arguments give false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MusicData) {
			return o == this || (get_ID() != null && get_ID().equals(((MusicData) o).get_ID()));
		}
		return false;
	}

	/**
	 * Hashes only the ID, with 0 for a null ID, so it stays consistent with equals; changing the
	 * ID of an instance already stored in a hash set or map makes it unreachable by lookup.
	 */
	@Override
	public int hashCode() {
		return get_ID() == null ? 0 : get_ID().hashCode();
	}

	/**
	 * Refreshes this song from another instance with the same ID, copying every field except the
	 * ID itself and the local path; if data is null, has a different ID, or this ID is null
	 * (unless data is this very object), nothing changes.
	 */
	public void setMusicData(MusicData data) {
		if (equals(data)) {
			setNameCh(data.getNameCh());
			setNameEn(data.getNameEn());
			setTimeLength(data.getTimeLength());
			setDownClick(data.getDownClick());
			setClick(data.getClick());
			setCreateData(data.getCreateData());
			setArtistIDs(data.getArtistIDs());
			setInstrumentIDs(data.getInstrumentIDs());
			setListenURLFooterAndServerID(data
					.getListenURLFooterAndServerID());
			setFavCount(data.getFavCount());
			setPicPreView(data.getPicPreView());
			setMusicInfo(data.getMusicInfo());
			setAlbumID(data.getAlbumID());
			setAlbumChnName(data.getAlbumChnName());
			setAlbumEngName(data.getAlbumEngName());
			setArtistChnName(data.getArtistChnName());
			setArtistEngName(data.getArtistEngName());
			setFav(data.isFav());
		}
	}
}
