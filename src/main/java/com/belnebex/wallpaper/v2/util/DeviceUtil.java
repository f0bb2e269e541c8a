/*
 * Gathers screen and wallpaper measurements and switches the app's locale. setToMetrics is the
 * main path: it reads the screen size class and orientation, status and navigation bar heights
 * from platform resources, the WallpaperManager's desired size, and the display and physical
 * screen sizes. It then fills in missing sizes and derives the navigation bar flags into the
 * caller's WallpaperDeviceMetrics. Several steps read fields written by earlier ones, so the order
 * inside setToMetrics matters. Version checks route each platform call to a helper for the API
 * levels it targets, and setEnglishLocaleIfNeeded rewrites the activity's base resources only when
 * the language changes.
 */
package com.belnebex.wallpaper.v2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.I2WPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class DeviceUtil
{

    private static final String TAG = "device-util";

    private DeviceUtil()
    {
        // Nothing to do
    }

    /**
     * 現在使用しているデバイスをもとに、メトリックスをセットします
     *
     * @param metrics        値を設定する対象のMetricsです
     * @param navigationType ナビゲーションバーのタイプです
     * @param context        Activityなどのコンテキストです
     */
    public static void setToMetrics(WallpaperDeviceMetrics metrics, I2WPreferences.NavigationBarType navigationType, Context context)
    {
        Configuration config = context.getResources().getConfiguration();

        // Masking keeps only the size class, so XLARGE (4) sets both flags, LARGE (3) sets only
        // isLargeOrLarger, and NORMAL (2) or SMALL (1) sets neither.
        int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        metrics.isXLarge = screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE;
        metrics.isLargeOrLarger = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Any orientation other than landscape, including undefined, counts as portrait;
        // getNavigationBarHeight reads this flag, so it must be set first.
        metrics.portrait = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
        metrics.statusBarHeight = getStatusBarHeight(context);
        // Computed before the display sizes because the API 16 fallback adds this height to the
        // display height to estimate the physical height.
        metrics.navigationBarHeight = getNavigationBarHeight(context, metrics);

        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);

        WallpaperManager manager = WallpaperManager.getInstance(context);
        // Either dimension may be zero or negative when the manager reports no desired size; that
        // case is handled once the display sizes are known.
        metrics.wpWidth = manager.getDesiredMinimumWidth();
        metrics.wpHeight = manager.getDesiredMinimumHeight();

        // Must run before the fallback below and before hasNavigationBar, because both read the
        // display and physical sizes set here.
        setDisplayMetrics(metrics, disp);

        // The size counts as reported only when both dimensions are positive.
        if(metrics.wpHeight > 0 && metrics.wpWidth > 0)
        {
            metrics.doesWallpaperManagerReport = true;
        }
        else
        {
            // 報告されなかった寸法は表示サイズで補う
            metrics.doesWallpaperManagerReport = false;
            // Only non-positive dimensions are replaced; for example, a reported 0 x 1920 on a
            // 1080 x 1794 display becomes 1080 x 1920.
            metrics.wpWidth = metrics.wpWidth > 0 ? metrics.wpWidth : metrics.displayWidth;
            metrics.wpHeight = metrics.wpHeight > 0 ? metrics.wpHeight : metrics.displayHeight;
        }

        if(isLockScreenSupported())
        {
            // On API 24 and later the lock screen size pairs the display width with the wallpaper
            // height, which may itself have been filled in above; earlier versions get 0 x 0.
            metrics.lockWpWidth = metrics.displayWidth;
            metrics.lockWpHeight = metrics.wpHeight;
        }
        else
        {
            metrics.lockWpWidth = 0;
            metrics.lockWpHeight = 0;
        }

        // Relies on physicalDisplayHeight and displayHeight, so it must come after
        // setDisplayMetrics.
        metrics.hasNavigationBar = hasNavigationBar(metrics, context);

        // 指定がないか自動検出の場合は、ナビゲーションバーの有無と寸法から判定する
        if(navigationType == null || navigationType == I2WPreferences.NavigationBarType.AUTO_DETECT)
        {
            // A device without a navigation bar never counts as having a transparent one.
            if(metrics.hasNavigationBar) metrics.hasTransparentNavigationBar = hasTransparentNavigationBar(metrics);
            else metrics.hasTransparentNavigationBar = false;
        }
        else metrics.hasTransparentNavigationBar = navigationType == I2WPreferences.NavigationBarType.TRANSPARENT;
    }

    private static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, and then the app's own
        // status_bar_height resource supplies the value.
        return resourceId != 0 ? resources.getDimensionPixelSize(resourceId) : resources.getDimensionPixelSize(R.dimen.status_bar_height);
    }

    private static int getNavigationBarHeight(Context context, WallpaperDeviceMetrics metrics)
    {
        Resources resources = context.getResources();
        int resourceId = 0;
        // Landscape tries the landscape-specific dimen first, then the general one, then the app's
        // own resource; a platform lacking only the landscape entry therefore uses
        // navigation_bar_height.
        if (!metrics.portrait)
        {
            resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        }
        if(resourceId == 0) resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resources.getDimensionPixelSize(resourceId != 0 ? resourceId : R.dimen.navigation_bar_height);
    }

    private static boolean hasNavigationBar(WallpaperDeviceMetrics metrics, Context context)
    {
        // 縦方向で"物理画面高さ==表示画面高さ"ならナビゲーションバーなし
        if(metrics.portrait && metrics.physicalDisplayHeight == metrics.displayHeight) return false;

        // In landscape, or when the heights differ in portrait, the answer comes from the
        // permanent menu key check.
        return checkNavBarOnIcsOrLater(context);
    }

    private static boolean hasTransparentNavigationBar(WallpaperDeviceMetrics metrics)
    {
        // 物理画面高さと壁紙高さが一致すれば透明なナビゲーションバーとみなす
        if(metrics.physicalDisplayHeight == metrics.wpHeight) return true;

        // 横向きではKitKat以降なら透明とみなす
        return !metrics.portrait &&
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // 常設のメニューキーがなければナビゲーションバーありとみなす
    private static boolean checkNavBarOnIcsOrLater(Context context)
    {
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    private static void setDisplayMetrics(WallpaperDeviceMetrics metrics, Display display)
    {
        // API 16 and below take the reflection path, because Display.getRealSize exists only from
        // API 17.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            setDisplayMetricsInJb41(metrics, display);
        }
        else
        {
            setDisplayMetricsInJb42OrLater(metrics, display);
        }
    }

    @TargetApi(17)
    private static void setDisplayMetricsInJb42OrLater(WallpaperDeviceMetrics metrics, Display display)
    {
        // 表示領域のサイズと、ナビゲーションバーを含んだ実画面サイズを取得
        Point p = new Point();
        display.getSize(p);
        metrics.displayWidth = p.x;
        metrics.displayHeight = p.y;

        display.getRealSize(p);
        metrics.physicalDisplayWidth = p.x;
        metrics.physicalDisplayHeight = p.y;
    }

    @TargetApi(16)
    private static void setDisplayMetricsInJb41(WallpaperDeviceMetrics metrics, Display display)
    {
        // 表示領域のサイズを取得し、実画面サイズは非公開メソッドから取得を試みる
        Point p = new Point();
        display.getSize(p);
        metrics.displayWidth = p.x;
        metrics.displayHeight = p.y;
        // A width of 0 marks a failed raw lookup; the height keeps its previous value and is
        // written only together with the width.
        metrics.physicalDisplayWidth = 0;

        // リフレクションでgetRawWidth/getRawHeightを呼ぶ
        try
        {
            // The methods are looked up by name at runtime, and any lookup or invocation failure
            // is swallowed and leaves the width at 0.
            Method getWidth = Display.class.getMethod("getRawWidth");
            Method getHeight = Display.class.getMethod("getRawHeight");
            Integer width = (Integer)getWidth.invoke(display);
            Integer height = (Integer)getHeight.invoke(display);
            if (width != null && height != null)
            {
                metrics.physicalDisplayWidth = width;
                metrics.physicalDisplayHeight = height;
            }
        }
        catch (NoSuchMethodException ignore) {}
        catch (IllegalAccessException ignore){}
        catch (IllegalArgumentException ignore){}
        catch (InvocationTargetException ignore) {}

        if(metrics.physicalDisplayWidth == 0)
        {
            // 取得できなければ表示サイズにナビゲーションバーの高さを足したものを使う
            Log.i(TAG, "Cannot get a wallpaper size from internal methods. Use display size.");
            metrics.physicalDisplayWidth = metrics.displayWidth;
            // For example, a 720 x 1184 display with a 96 px navigation bar is taken as 720 x 1280
            // physically.
            metrics.physicalDisplayHeight = metrics.displayHeight + metrics.navigationBarHeight;
        }
    }

    /**
     * 必要に応じて、アプリのロケールを英語またはシステムの言語に切り替える
     * @param activity   ロケールを変更するActivity
     * @param useEnglish true=英語, false=デバイスの言語
     */
    public static void setEnglishLocaleIfNeeded(Activity activity, boolean useEnglish)
    {
        Context baseContext = activity.getBaseContext();
        Configuration config = baseContext.getResources().getConfiguration();

        // Resources.getSystem() supplies the device-level configuration, which is the language
        // used when useEnglish is false.
        Locale systemLocale = getLocaleFromConfig(Resources.getSystem().getConfiguration());
        Locale currentLocale = getLocaleFromConfig(config);

        Locale newLocale;
        if(systemLocale == null || currentLocale == null)
        {
            // ロケールが取れない場合はデフォルトロケールで補う
            newLocale = useEnglish ? Locale.ENGLISH : Locale.getDefault();
            // currentLocale is filled in so the language comparison below has no null, and
            // Locale.getDefault also gives newLocale a value.
            if(currentLocale == null) currentLocale = Locale.getDefault();
        }
        else
        {
            // 英語指定なら英語、そうでなければシステムの言語にする
            newLocale = useEnglish ? Locale.ENGLISH : systemLocale;
        }

        // 言語が変わらなければ何もしない
        if(newLocale.getLanguage().equals(currentLocale.getLanguage())) return;

        // Reached only when the languages differ, such as a current ja with useEnglish true; a
        // current en_US against ENGLISH returns above, because only the language is compared.
        setLocaleToConfig(config, newLocale);
        // The default is changed too, so code that formats with Locale.getDefault follows the new
        // language.
        Locale.setDefault(newLocale);

        // Applies the changed configuration to the base context's resources and keeps the current
        // display metrics.
        baseContext.getResources().updateConfiguration(config, baseContext.getResources().getDisplayMetrics());
    }

    private static Locale getLocaleFromConfig(Configuration configuration)
    {
        // Up to API 23 the single locale field is read; from API 24 the first entry of the locale
        // list is used.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        {
            return getLocaleFromConfigJbToMarshmallow(configuration);
        }

        return getLocaleFromConfigNougat(configuration);
    }

    @TargetApi(23)
    private static Locale getLocaleFromConfigJbToMarshmallow(Configuration config)
    {
        return config.locale;
    }

    @TargetApi(24)
    private static Locale getLocaleFromConfigNougat(Configuration config)
    {
        // 第一言語を使う
        return config.getLocales().get(0);
    }

    private static void setLocaleToConfig(Configuration config, Locale locale)
    {
        // Configuration.setLocale exists from API 17, so API 16 and below assign the field
        // directly.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            setLocaleToConfigJb(config, locale);
        }
        else
        {
            setLocaleToConfigJbMr1OrLater(config, locale);
        }
    }

    @TargetApi(16)
    private static void setLocaleToConfigJb(Configuration config, Locale locale)
    {
        config.locale = locale;
    }

    @TargetApi(17)
    private static void setLocaleToConfigJbMr1OrLater(Configuration config, Locale locale)
    {
        config.setLocale(locale);
    }

    public static boolean isLockScreenSupported()
    {
        // setToMetrics uses this to decide whether to fill in the lock screen wallpaper size.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
