/*
 * Holds process-wide mutable state shared by the screens: server endpoint strings and parallel
 * arrays describing wallpaper and ringtone categories. The arrays start null, and adapters treat
 * null as no rows. MainActivity saves and restores them through instance state, so they can come
 * back after the process is recreated.
 */
package com.solterix.waterfall.newa;

public class Constants {
	public static String[] mCatePathURL;
	public static String[] mCateName;
	public static String[] mCateCode;

	public static String[] mNowOneCatePath;
	public static String[] mNowOneCateThumbPath;
	/**
	 * The ad unit id that MainActivity's banner uses; it stays empty until assigned.
	 */
	public static String ADMOB = "";
	public static String getAdmob = "http://wallpaper-server.example:8080//walltone/getAds?aId=APP_ID_PLACEHOLDER";
	// 壁纸的宽、高
	public static int wallpaperWidth;
	public static int wallpaperHeight;

	public static String getIconPath = "http://wallpaper-server.example:8080/walltone/getCategoryInfo";
	public static String baseURL = "http://wallpaper-server.example:8080/walltone/";

	public static String baseTomcatURL = "http://wallpaper-server.example:8080/";
	/**
	 * A category code is appended to this and to getOneCateToneInfo to request one category's
	 * items.
	 */
	public static String getOneCateInfo = "http://wallpaper-server.example:8080/walltone/GetCategoryImages?categoryCode=";

	// tone tab
	public static String getToneInfoPath = "http://wallpaper-server.example:8080/walltone/getToneCategoryInfo";
	public static String getOneCateToneInfo = "http://wallpaper-server.example:8080/walltone/GetCategoryTones?categoryCode=";
	// 铃声的分类url对应的CATE名字
	public static String[] mToneCateName;
	// 铃声的分类对应的url
	public static String[] mNowOneCateTonePath;
	// 铃声的名字
	public static String[] mNowOneCateToneName;
	// 铃声的分类code
	public static String[] mToneCateCode;
}
