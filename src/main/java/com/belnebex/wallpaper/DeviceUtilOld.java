/*
 * Fills a WallpaperDeviceMetrics from the current configuration, the default display and
 * WallpaperManager. It also switches an activity's resources to English or to the system language,
 * according to a saved boolean preference. Locale reads and writes go through small helpers that
 * choose, by SDK level, between the older Configuration.locale field and the newer API.
 */
package com.belnebex.wallpaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

import java.util.Locale;

final class DeviceUtilOld {
    private static final String TAG = "device-util";

    private static final String DEF_PREFS_USE_ENGLISH = "use_english";

    private DeviceUtilOld() {
    }

    static void setToMetrics(WallpaperDeviceMetrics metrics, Context context) {
        Configuration c = context.getResources().getConfiguration();
        // screenLayout packs several bit fields, and the mask keeps only the size bucket. isXLarge
        // holds only for buckets above LARGE, while isLargeOrLarger also includes LARGE itself.
        int screenLayoutSize = c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        metrics.isXLarge = (screenLayoutSize > Configuration.SCREENLAYOUT_SIZE_LARGE);
        metrics.isLargeOrLarger = (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Anything that is not landscape, including an undefined orientation, counts as portrait.
        metrics.portrait = (c.orientation != Configuration.ORIENTATION_LANDSCAPE);

        DisplayMetrics dummyMetrics = new DisplayMetrics();
        display.getMetrics(dummyMetrics);

        // Both bar heights come from this app's own dimension resources, not from measuring the
        // window.
        metrics.statusBarHeight = context.getResources().getDimensionPixelSize(
                R.dimen.status_bar_height);
        metrics.navigationBarHeight = context.getResources().getDimensionPixelSize(
                R.dimen.navigation_bar_height);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        metrics.wpWidth = wallpaperManager.getDesiredMinimumWidth();
        metrics.wpHeight = wallpaperManager.getDesiredMinimumHeight();
        metrics.displayWidth = display.getWidth();
        metrics.displayHeight = display.getHeight();

        // if WallpaperManager reports no size, fall back to the display sizes.
        if (metrics.wpHeight > 0 && metrics.wpWidth > 0) {
            metrics.doesWallpaperManagerReport = true;
        } else {
            metrics.doesWallpaperManagerReport = false;
            // Each side falls back on its own. For example, a reported width of 1440 with a height
            // of 0 keeps 1440 and takes the display height, yet doesWallpaperManagerReport is
            // still false.
            if (metrics.wpWidth <= 0) {
                metrics.wpWidth = metrics.displayWidth;
            }
            if (metrics.wpHeight <= 0) {
                metrics.wpHeight = metrics.displayHeight;
            }
        }
    }

    /**
     * The target language is English when the use_english preference is true, and otherwise the
     * system locale. The base context's resources change only when the target's language differs
     * from the current configuration's. Only language codes are compared, so en_US and en_GB count
     * as the same.
     */
    static void setEnglishLocaleIfNeeded(Activity activity, SharedPreferences sp) {
        boolean isEnglishNeeded = sp.getBoolean(DEF_PREFS_USE_ENGLISH, false);

        Context context = activity.getBaseContext();
        Configuration configuration = context.getResources().getConfiguration();

        Locale systemLocale = getLocaleFromConfig(Resources.getSystem().getConfiguration());
        Locale currentLocale = getLocaleFromConfig(configuration);

        // If either locale cannot be read, the target becomes English or the JVM default, and a
        // missing current locale becomes the JVM default.
        if (systemLocale == null || currentLocale == null) {
            if (isEnglishNeeded) {
                systemLocale = Locale.ENGLISH;
            } else {
                systemLocale = Locale.getDefault();
            }
            if (currentLocale == null) {
                currentLocale = Locale.getDefault();
            }
        } else {
            if (isEnglishNeeded) {
                systemLocale = Locale.ENGLISH;
            }
        }

        if (systemLocale.getLanguage().equals(currentLocale.getLanguage())) {
            return;
        }

        setLocaleToConfig(configuration, systemLocale);
        // The JVM default locale is switched as well as the configuration, so Locale.getDefault()
        // elsewhere also sees the new language.
        Locale.setDefault(systemLocale);

        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    private static Locale getLocaleFromConfig(Configuration configuration) {
        // Up to Marshmallow the single locale field is read; from Nougat on, the first entry of
        // the LocaleList is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return getLocaleFromConfigMarshmallow(configuration);
        } else {
            return getLocaleFromConfigNougat(configuration);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Locale getLocaleFromConfigMarshmallow(Configuration configuration) {
        return configuration.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocaleFromConfigNougat(Configuration configuration) {
        return configuration.getLocales().get(0);
    }

    private static void setLocaleToConfig(Configuration configuration, Locale locale) {
        // Jelly Bean and earlier assign the field directly; later versions use setLocale.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            setLocaleToConfigJb(configuration, locale);
        } else {
            setLocaleToConfigJbMr1OrLater(configuration, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setLocaleToConfigJb(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setLocaleToConfigJbMr1OrLater(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }
}
