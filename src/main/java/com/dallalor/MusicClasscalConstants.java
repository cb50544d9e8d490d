/*
 * Maps the id of a music-library category button to the string resource ids for that category's
 * Chinese and English names. Both methods handle the same ten button ids, and any other id falls
 * back to the "my music lib" strings.
 */
package com.dallalor;

/**
 * 音乐库各分类 (MusicLibIndexActivity 的 tab id) 的中英文名称 (R.string id)
 */
public class MusicClasscalConstants {

	/**
	 * Returns an R.string id, not text, so callers still resolve it through resources. Any
	 * unlisted view id returns R.string.my_music_lib.
	 */
	public static int getChName(int viewId) {
		switch (viewId) {
		case R.id.music_album_btn:
			return R.string.album_ch;
		case R.id.music_artist_btn:
			return R.string.artist_ch;
		case R.id.music_style_btn:
			return R.string.music_style_ch;
		case R.id.music_instruments_btn:
			return R.string.musical_instruments_ch;
		case R.id.music_company_btn:
			return R.string.cropration_ch;
		case R.id.music_country_btn:
			return R.string.country_ch;
		case R.id.music_function_btn:
			return R.string.music_function_ch;
		case R.id.music_classic_btn:
			return R.string.music_cale_ch;
		case R.id.music_series_btn:
			return R.string.series_ch;
		case R.id.music_track_btn:
			return R.string.track_ch;
		default:
			// main_home, music_libindex_btn
			return R.string.my_music_lib;
		}
	}

	/**
	 * Mirror of getChName. A new category needs a case in both methods, or one of its two names
	 * will come from the default. Unlisted ids return R.string.my_music_lib_1.
	 */
	public static int getEnName(int viewId) {
		switch (viewId) {
		case R.id.music_album_btn:
			return R.string.album_en;
		case R.id.music_artist_btn:
			return R.string.artist_en;
		case R.id.music_style_btn:
			return R.string.music_style_en;
		case R.id.music_instruments_btn:
			return R.string.musical_instruments_en;
		case R.id.music_company_btn:
			return R.string.cropration_en;
		case R.id.music_country_btn:
			return R.string.country_en;
		case R.id.music_function_btn:
			return R.string.music_function_en;
		case R.id.music_classic_btn:
			return R.string.music_cale_en;
		case R.id.music_series_btn:
			return R.string.series_en;
		case R.id.music_track_btn:
			return R.string.track_en;
		default:
			// main_home, music_libindex_btn
			return R.string.my_music_lib_1;
		}
	}
}
