/*
 * Holds the user's wallpaper-tool settings as in-memory fields that mirror the default
 * SharedPreferences. read() fills every field from preferences through BundlePrefsHandler, keyed
 * by string-resource ids. Each setter updates its field and then writes the same value back, so
 * the object and the stored preferences stay in step after each call. The static helpers read
 * single flags straight from a given SharedPreferences, without an instance, for callers that run
 * before read(). initializeIfFirstBoot() depends on read() having run, because it treats a zero
 * overridden width as nothing stored yet.
 */
package com.belnebex.wallpaper.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.util.BundlePrefsHandler;

/**
 * I2W の設定
 */
public class I2WPreferences {


	/*
	 * ユーザ固有の設定
	 */
	private boolean mUseClassicUi = true;
	/**
	 * These field initializers last only until read(), which overwrites every field with the
	 * stored value or with read()'s own default.
	 */
	public boolean isUseClassicUi() { return mUseClassicUi; }

	private boolean mShowHints = true;
	public boolean isShowHints() { return mShowHints; }

	private boolean mAdvancedMode = false;
	public boolean isAdvancedMode() { return mAdvancedMode; }

	private NavigationBarType mNavigationBarType = NavigationBarType.AUTO_DETECT;
	public NavigationBarType getNavigationBarType() { return mNavigationBarType; }

	private WallpaperParams.WallpaperWidth mWallpaperWidth = WallpaperParams.WallpaperWidth.NORMAL;
	public WallpaperParams.WallpaperWidth getWallpaperWidth() { return mWallpaperWidth; }

	/**
	 * This flag is stored apart from the overridden width and height below: setOverrideSize
	 * changes only the flag, and setOverriddenSize changes only the pair.
	 */
	private boolean mOverrideSize;
	public boolean isOverrideSize() { return mOverrideSize; }

	/**
	 * Zero doubles as the not-yet-initialized marker that initializeIfFirstBoot() checks, so a
	 * stored width of 0 is replaced with the device metrics on that call.
	 */
	private int mOverriddenWidth = 0;
	public int getOverriddenWidth() { return mOverriddenWidth; }

	private int mOverriddenHeight = 0;
	public int getOverriddenHeight() { return mOverriddenHeight; }

	private boolean mUseEnglish;
	public boolean isUseEnglish() { return mUseEnglish; }

	private PreviewSize mPreviewSize = PreviewSize.NORMAL;
	public PreviewSize getPreviewSize() { return mPreviewSize; }


	/*
	 * ページ設定
	 */
	private boolean mChangeDefaultPage;
	public boolean isChangeDefaultPage() { return mChangeDefaultPage; }

	/**
	 * setPageNumber() stores the page count and the default page as a pair; when they are absent,
	 * read() falls back to 5 pages with page 3 as the default.
	 */
	private int mNumberOfPages;
	public int getNumberOfPages() { return mNumberOfPages; }

	private int mDefaultPageNumber;
	public int getDefaultPageNumber() { return mDefaultPageNumber; }


	/*
	 * 壁紙設定
	 */
	private boolean mUseJpegFormat;
	public boolean isUseJpegFormat() { return mUseJpegFormat; }

	/**
	 * read() supplies 90 when no value is stored; the setter stores whatever value it is given.
	 */
	private int mJpegQuality;
	public int getJpegQuality() { return mJpegQuality; }

	private boolean mDontUseContentResolver;
	public boolean dontUseContentResolver() { return mDontUseContentResolver; }

	private boolean mConfirmBeforeSetting;
	public boolean doesConfirmBeforeSetting() { return mConfirmBeforeSetting; }


	/**
	 * Resolves the key from resources and reads it directly; it returns false when the key is
	 * absent, which is the same default read() uses.
	 */
	public static boolean isUseEnglish(Context context, SharedPreferences prefs) {
		return prefs.getBoolean(context.getString(R.string.pref_key_use_english), false);
	}

	public static boolean isUseClassicUi(Context context, SharedPreferences prefs) {
		return prefs.getBoolean(context.getString(R.string.pref_key_use_classic_ui), false);
	}

	/** 旧UI使用フラグが保存済みかどうか */
	public static boolean isClassicUiFlagSet(Context context, SharedPreferences prefs) {
		// contains() separates "never saved" from "saved as false", which isUseClassicUi cannot do
		// because both cases return false there.
		return prefs.contains(context.getString(R.string.pref_key_use_classic_ui));
	}

	public static boolean isBootedInV1(Context context, SharedPreferences prefs) {
		// Uses a key separate from the classic-UI flag and returns false when that key was never
		// stored.
		return prefs.getBoolean(context.getString(R.string.pref_key_already_booted), false);
	}

	/**
	 * ユーザ固有設定の読み込み
	 * @param context
	 */
	public void read(Context context, SharedPreferences prefs) { read(new BundlePrefsHandler(context, prefs)); }

	/**
	 * ユーザ固有設定の読み込み
	 * @param handler
	 */
	private void read(BundlePrefsHandler handler) {

		// Each getter returns the given default when the key is absent, so a fresh install has
		// hints and confirm-before-setting on, 5 pages with default page 3, JPEG quality 90, and
		// everything else off or at its enum default.
		mUseClassicUi = handler.getBoolean(R.string.pref_key_use_classic_ui, false);
		mShowHints = handler.getBoolean(R.string.pref_key_show_hints, true);
		mAdvancedMode = handler.getBoolean(R.string.pref_key_advanced_mode, false);
		// Enum settings pass the enum class so the stored value can be mapped back to a constant;
		// the last argument is the fallback.
		mWallpaperWidth = handler.getEnum(WallpaperParams.WallpaperWidth.class, R.string.pref_key_wallpaper_width,
				WallpaperParams.WallpaperWidth.NORMAL);
		mOverrideSize = handler.getBoolean(R.string.pref_key_override_size, false);
		mOverriddenWidth = handler.getInt(R.string.pref_key_overridden_width, 0);
		mOverriddenHeight = handler.getInt(R.string.pref_key_overridden_height, 0);
		mUseEnglish = handler.getBoolean(R.string.pref_key_use_english, false);
		mNavigationBarType = handler.getEnum(NavigationBarType.class, R.string.pref_key_navigation_bar_type, //
				NavigationBarType.AUTO_DETECT);
		mPreviewSize = handler.getEnum(PreviewSize.class, R.string.pref_key_preview_size, PreviewSize.NORMAL);
		mChangeDefaultPage = handler.getBoolean(R.string.pref_key_change_default_page, false);
		mNumberOfPages = handler.getInt(R.string.pref_key_number_of_pages, 5);
		mDefaultPageNumber = handler.getInt(R.string.pref_key_default_page_number, 3);
		mUseJpegFormat = handler.getBoolean(R.string.pref_key_use_jpeg_format, false);
		mJpegQuality = handler.getInt(R.string.pref_key_jpeg_quality, 90);
		mDontUseContentResolver = handler.getBoolean(R.string.pref_key_dont_use_content_resolver, false);
		mConfirmBeforeSetting = handler.getBoolean(R.string.pref_key_confirm_before_setting, true);
	}

	/**
	 * DefaultSharedPreferences に設定値を書き込む。
	 * @param activity
	 */
	private void writeToPrefs(Activity activity, int key, Enum<?> value) {
		// Writes always go to the default SharedPreferences, so read() must be given that same
		// store for values to round-trip. Each overload opens its own editor for one key; apply()
		// updates the in-memory preferences at once and writes to disk asynchronously.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		new BundlePrefsHandler(activity, e).putEnum(key, value);
		e.apply();
	}

	private void writeToPrefs(Activity activity, int key, boolean value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		new BundlePrefsHandler(activity, e).putBoolean(key, value);
		e.apply();
	}

	private void writeToPrefs(Activity activity, int key, int value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		new BundlePrefsHandler(activity, e).putInt(key, value);
		e.apply();
	}

	public void setUseClassicUi(Activity activity, boolean useClassicUi) {
		// The field is assigned before the write, so getters reflect the change even while the
		// disk write is still pending.
		mUseClassicUi = useClassicUi;
		writeToPrefs(activity, R.string.pref_key_use_classic_ui, mUseClassicUi);
	}

	public void setShowHints(Activity activity, boolean showHints) {
		mShowHints = showHints;
		writeToPrefs(activity, R.string.pref_key_show_hints, mShowHints);
	}

	public void setAdvancedMode(Activity activity, boolean advancedMode) {
		mAdvancedMode = advancedMode;
		writeToPrefs(activity, R.string.pref_key_advanced_mode, mAdvancedMode);
	}

	public void setWallpaperWidth(Activity activity, WallpaperParams.WallpaperWidth wallpaperWidth) {
		mWallpaperWidth = wallpaperWidth;
		writeToPrefs(activity, R.string.pref_key_wallpaper_width, mWallpaperWidth);
	}

	public void setOverrideSize(Activity activity, boolean overrideSize) {
		mOverrideSize = overrideSize;
		writeToPrefs(activity, R.string.pref_key_override_size, mOverrideSize);
	}

	public void setOverriddenSize(Activity activity, int width, int height) {
		mOverriddenWidth = width;
		mOverriddenHeight = height;

		// Both dimensions go through one editor and one apply(), so the stored width and height
		// change together rather than in two separate writes.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();

		BundlePrefsHandler handler = new BundlePrefsHandler(activity, e);
		handler.putInt(R.string.pref_key_overridden_width, mOverriddenWidth);
		handler.putInt(R.string.pref_key_overridden_height, mOverriddenHeight);

		e.apply();
	}

	public void setUseEnglish(Activity activity, boolean useEnglish) {
		mUseEnglish = useEnglish;
		writeToPrefs(activity, R.string.pref_key_use_english, mUseEnglish);
	}

	public void setNavigationBarType(Activity activity, NavigationBarType navigationBarType) {
		mNavigationBarType = navigationBarType;
		writeToPrefs(activity, R.string.pref_key_navigation_bar_type, mNavigationBarType);
	}

	public void setPreviewSize(Activity activity, PreviewSize previewSize) {
		mPreviewSize = previewSize;
		writeToPrefs(activity, R.string.pref_key_preview_size, mPreviewSize);
	}

	public void setUseJpegFormat(Activity activity, boolean useJpegFormat) {
		mUseJpegFormat = useJpegFormat;
		writeToPrefs(activity, R.string.pref_key_use_jpeg_format, mUseJpegFormat);
	}

	public void setChangeDefaultPage(Activity activity, boolean changeDefaultPage) {
		mChangeDefaultPage = changeDefaultPage;
		writeToPrefs(activity, R.string.pref_key_change_default_page, mChangeDefaultPage);
	}

	public void setPageNumber(Activity activity, int numberOfPages, int defaultPageNumber) {
		mNumberOfPages = numberOfPages;
		mDefaultPageNumber = defaultPageNumber;

		// As in setOverriddenSize, one editor carries both values so they are stored together.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();

		BundlePrefsHandler handler = new BundlePrefsHandler(activity, e);
		handler.putInt(R.string.pref_key_number_of_pages, mNumberOfPages);
		handler.putInt(R.string.pref_key_default_page_number, mDefaultPageNumber);

		e.apply();
	}

	public void setJpegQuality(Activity activity, int jpegQuality) {
		mJpegQuality = jpegQuality;
		writeToPrefs(activity, R.string.pref_key_jpeg_quality, jpegQuality);
	}

	public void setDontUseContentResolver(Activity activity, boolean dontUseContentResolver) {
		mDontUseContentResolver = dontUseContentResolver;
		writeToPrefs(activity, R.string.pref_key_dont_use_content_resolver, mDontUseContentResolver);
	}

	public void setConfirmBeforeSetting(Activity activity, boolean confirmBeforeSetting) {
		mConfirmBeforeSetting = confirmBeforeSetting;
		writeToPrefs(activity, R.string.pref_key_confirm_before_setting, mConfirmBeforeSetting);
	}

	/**
	 * 設定値の初期化。有効な設定値が存在しない場合に初期化を行う。
	 * @param activity
	 * @param metrics
	 */
	public void initializeIfFirstBoot(Activity activity, WallpaperDeviceMetrics metrics) {
		// Example: on a fresh install read() yields width 0, so the wallpaper size from metrics
		// (say 1440x2560) is stored as the overridden size; later calls see a non-zero width and
		// skip this. Calling before read() always takes this branch, because the field starts at
		// 0.
		if (mOverriddenWidth == 0) {
			setOverriddenSize(activity, metrics.wpWidth, metrics.wpHeight);
		}
	}

	/**
	 * プレビュー領域のサイズを表す列挙体。
	 * strIdは表示用のリソース文字列IDを表す。
	 */
	public enum PreviewSize {

		/** 小さめ */
		SMALL(R.string.res_preview_size_small),

		/** 標準 */
		NORMAL(R.string.res_preview_size_normal),

		/** 大きめ */
		LARGE(R.string.res_preview_size_large);

		/** サイズを 75% にする場合の倍率 */
		private static final double RATIO_SMALL = 0.75;

		/** サイズを 125% にする場合の倍率 */
		private static final double RATIO_LARGE = 1.25;

		/**
		 * 表示用のリソース文字列ID
		 */
		private final int strId;

		private PreviewSize(int strId) {
			this.strId = strId;
		}

		/**
		 * サイズの倍率を取得する。
		 * @return
		 */
		public double getRatio() {

			// The result is a scale factor: applied to 400 pixels, SMALL gives 300 and LARGE gives
			// 500, while NORMAL and the default branch give 1.0 and leave the size unchanged.
			switch (this) {
				case SMALL:
					return RATIO_SMALL;
				case LARGE:
					return RATIO_LARGE;
				case NORMAL:
				default:
					return 1.0;
			}
		}
	}

	/**
	 * ナビゲーションバーの種類を表す列挙体。
	 */
	public enum NavigationBarType {

		/** 自動判別 */
		AUTO_DETECT,

		/** ナビゲーションバーなし */
		NONE,

		/** 通常のナビゲーションバー */
		NORMAL,

		/** 透過ナビゲーションバー */
		TRANSPARENT
	}
}
