/*
 * Holds the settings for turning a picked image into a wallpaper as public fields: resize mode,
 * rotation, alignment, cropping, flips, border, tiling and colour effects. The private read and
 * write methods move every field through one shared BundlePrefsHandler key set, so the same values
 * load from and save to either SharedPreferences or a Bundle. From device metrics and the injected
 * I2WPreferences it derives the wallpaper and display sizes. updateImage then computes a resize
 * ratio and a position for each alignment choice, and stores the chosen one in alignX/alignY. The
 * ratio must be set before the positions, because the positions use the resized image size.
 */
package com.belnebex.wallpaper.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.util.BundlePrefsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Plain mutable settings object; the alignment maps below are null until updateAlignPositions (or
 * updateImage) has run, so the align getters depend on that call order.
 */
public class WallpaperParams {
    public static final int GAMMA_VALUE_DEFAULT = 10;
    public static final int GAMMA_VALUE_MAX = 30;
    public static final int GAMMA_VALUE_MIN = 1;

    public enum ResizeTo {
        NONE,
        WALLPAPER_WIDTH,
        DISPLAY_WIDTH, // デバイスの横幅に合わせる
        WALLPAPER_HEIGHT,
        DISPLAY_HEIGHT, // デバイスの縦幅に合わせる
        CUSTOM
    }

    public enum Rotation {
        NONE,
        LEFT,
        RIGHT,
        INVERSION; // 180度回転


        public boolean isLeftOrRight() {
            return this == LEFT || this == RIGHT;
        }
        /**
         * Number of 90-degree clockwise turns equal to this rotation, so LEFT counts as three
         * right turns rather than one left turn.
         */
        public int getRightTurnCount() {
            switch (this) {
                case NONE: return 0;
                case RIGHT: return 1;
                case INVERSION: return 2;
                case LEFT: return 3;
                default: return 0;
            }
        }
    }

    public enum Align {
        WALLPAPER_LU, DISPLAY_LU, DISPLAY_RL, WALLPAPER_RL, CENTER, CUSTOM
    }

    public enum BorderColor {
        SOLID, IMAGE
    }

    public enum WallpaperWidth {
        NORMAL, DISPLAY
    }

    public final static int BLUR_WIDTH_MIN = 1;
    public final static int BLUR_WIDTH_MAX = 9;
    public final static int BLUR_WIDTH_DEFAULT = 3;

    public final static int BRIGHTNESS_VALUE_MAX = 127;
    public final static int BRIGHTNESS_VALUE_MIN = -127;
    public final static int CONTRAST_VALUE_MAX = 127;
    public final static int CONTRAST_VALUE_MIN = -127;
    public final static int SATURATION_VALUE_MAX = 100;
    public final static int SATURATION_VALUE_MIN = -100;

    public final static int BORDER_GRAY_RGB = 0x808080;
    public final static int BORDER_BLACK_RGB = 0x000000;
    public final static int BORDER_WHITE_RGB = 0xffffff;

    public boolean homeScreen = true;
    public boolean reduceResolution = false;
    public boolean reduceColor = false;
    public boolean excludeStatusBar = false;
    public boolean excludeNavigationBar = false;
    public ResizeTo resizeTo = ResizeTo.NONE;
    public float resizeRatio = 1;
    public Rotation rotation = Rotation.NONE;
    public Align verticalAlign = Align.CENTER;
    public Align horizontalAlign = Align.CENTER;
    public int croppingLeft = 0;
    public int croppingRight = 0;
    public int croppingTop = 0;
    public int croppingBottom = 0;
    public boolean flipVertically = false;
    public boolean flipHorizontally = false;
    public boolean flipAlternately = false;
    public BorderColor borderColor;
    public int borderColorValue = BORDER_BLACK_RGB;
    public boolean tilingHorizontally = false;
    public boolean tilingVertically = false;
    public boolean grayScale = false;
    public boolean sepiaToning = false;
    public boolean colorAutoAdjust = false;
    public boolean brightness = false;
    public int brightnessValue = 0;
    public boolean saturation = false;
    public int saturationValue = 0;
    public boolean gammaCollection = false;
    public float gammaValue = 1.0f;
    public boolean contrast = false;
    public int contrastValue = 0;
    public boolean blur = false;
    public int blurWidth = BLUR_WIDTH_DEFAULT;
    public float alignX = 0;
    public float alignY = 0;
    public String lastImageUri; // 最後のピックアップされた画像のURI


    /**
     * Source of advanced-mode, override-size and default-page settings used by getWallpaperSize
     * and align; it must be non-null before either is called.
     */
    private final transient I2WPreferences mI2wPreferences;

    /**
     * Per-alignment offsets in pixels, filled for every Align except CUSTOM; transient keeps them
     * out of Java serialization since they are recomputed from device metrics.
     */
    private transient Map<Align, Float> mXPositionsForAlign;
    private transient Map<Align, Float> mYPositionsForAlign;
    /**
     * Inverse of the maps above, sorted by ascending offset; when two alignments share an offset,
     * the later one in Align order replaces the earlier.
     */
    private transient SortedMap<Float, Align> mAlignedXPositions;
    private transient SortedMap<Float, Align> mAlignedYPositions;

    public WallpaperParams(I2WPreferences preferences) {
        mI2wPreferences = preferences;
    }

    /**
     * Wraps the preferences in a handler and loads every field, using per-key defaults where a key
     * is absent.
     */
    public void read(Context context, SharedPreferences prefs) {
        final BundlePrefsHandler bundleHandler = new BundlePrefsHandler(context, prefs);
        read(bundleHandler);
    }

    private void read(BundlePrefsHandler prefsHandler) {
        resizeTo = prefsHandler.getEnum(ResizeTo.class, R.string.pref_key_resize_to, ResizeTo.WALLPAPER_WIDTH);
        rotation = prefsHandler.getEnum(Rotation.class, R.string.pref_key_rotation, Rotation.NONE);
        verticalAlign = prefsHandler.getEnum(Align.class, R.string.pref_key_vertical_align, Align.CENTER);
        horizontalAlign = prefsHandler.getEnum(Align.class, R.string.pref_key_horizontal_align, Align.CENTER);
        homeScreen = prefsHandler.getBoolean(R.string.pref_key_home_screen, true);
        reduceResolution = prefsHandler.getBoolean(R.string.pref_key_reduce_resolution, false);
        reduceColor = prefsHandler.getBoolean(R.string.pref_key_reduce_color, false);
        excludeStatusBar = prefsHandler.getBoolean(R.string.pref_key_exclude_status_bar, false);
        excludeNavigationBar = prefsHandler.getBoolean(R.string.pref_key_exclude_navigation_bar, false);
        croppingLeft = prefsHandler.getInt(R.string.pref_key_crop_left, 0);
        croppingTop = prefsHandler.getInt(R.string.pref_key_crop_top, 0);
        croppingRight = prefsHandler.getInt(R.string.pref_key_crop_right, 0);
        croppingBottom = prefsHandler.getInt(R.string.pref_key_crop_bottom, 0);
        flipVertically = prefsHandler.getBoolean(R.string.pref_key_flip_vertically, false);
        flipHorizontally = prefsHandler.getBoolean(R.string.pref_key_flip_horizontally, false);
        flipAlternately = prefsHandler.getBoolean(R.string.pref_key_flip_alternately, false);
        borderColor = prefsHandler.getEnum(BorderColor.class, R.string.pref_key_border_color, BorderColor.SOLID);
        borderColorValue = prefsHandler.getInt(R.string.pref_key_border_color_value, 0);
        tilingHorizontally = prefsHandler.getBoolean(R.string.pref_key_tiling_horizontally, false);
        tilingVertically = prefsHandler.getBoolean(R.string.pref_key_tiling_vertically, false);
        grayScale = prefsHandler.getBoolean(R.string.pref_key_glay_scale, false);
        sepiaToning = prefsHandler.getBoolean(R.string.pref_key_sepia_toning, false);
        colorAutoAdjust = prefsHandler.getBoolean(R.string.pref_key_color_auto_adjust, false);
        brightness = prefsHandler.getBoolean(R.string.pref_key_brightness, false);
        contrast = prefsHandler.getBoolean(R.string.pref_key_contrast, false);
        saturation = prefsHandler.getBoolean(R.string.pref_key_saturation, false);
        gammaCollection = prefsHandler.getBoolean(R.string.pref_key_gamma_collection, false);
        blur = prefsHandler.getBoolean(R.string.pref_key_blur, false);
        brightnessValue = prefsHandler.getInt(R.string.pref_key_brightness_value, 0);
        contrastValue = prefsHandler.getInt(R.string.pref_key_contrast_value, 0);
        saturationValue = prefsHandler.getInt(R.string.pref_key_saturation_value, 0);
        gammaValue = prefsHandler.getFloat(R.string.pref_key_gamma_value, 1.0f);
        blurWidth = prefsHandler.getInt(R.string.pref_key_blur_width, BLUR_WIDTH_DEFAULT);
        // Out-of-range widths fall back to the default, e.g. a stored 12 or 0 becomes 3, so
        // blurWidth always ends within 1..9.
        if (blurWidth < BLUR_WIDTH_MIN || blurWidth > BLUR_WIDTH_MAX) {
            blurWidth = BLUR_WIDTH_DEFAULT;
        }
        alignX = prefsHandler.getFloat(R.string.pref_key_custom_align_x, 0);
        alignY = prefsHandler.getFloat(R.string.pref_key_custom_align_y, 0);
        resizeRatio = prefsHandler.getFloat(R.string.pref_key_resize_ratio, 1);
        lastImageUri = prefsHandler.getString(R.string.pref_key_last_image_uri, null);
        // These cropping_* keys are read after the crop_* keys above and replace the values they
        // set, so the fields hold what these four keys contain.
        croppingLeft = prefsHandler.getInt(R.string.pref_key_cropping_left, 0);
        croppingRight = prefsHandler.getInt(R.string.pref_key_cropping_right, 0);
        croppingTop = prefsHandler.getInt(R.string.pref_key_cropping_top, 0);
        croppingBottom = prefsHandler.getInt(R.string.pref_key_cropping_bottom, 0);
    }

    /**
     * All puts go into one editor and are saved with a single apply(), which writes asynchronously
     * instead of blocking the caller.
     */
    public void write(Context context, SharedPreferences prefs) {
        final SharedPreferences.Editor editor = prefs.edit();
        final BundlePrefsHandler bundleHandler = new BundlePrefsHandler(context, editor);
        write(bundleHandler);
        editor.apply();
    }

    private void write(BundlePrefsHandler handler) {
        handler.putEnum(R.string.pref_key_resize_to, resizeTo);
        handler.putEnum(R.string.pref_key_rotation, rotation);
        handler.putEnum(R.string.pref_key_vertical_align, verticalAlign);
        handler.putEnum(R.string.pref_key_horizontal_align, horizontalAlign);
        handler.putBoolean(R.string.pref_key_home_screen, homeScreen);
        handler.putBoolean(R.string.pref_key_reduce_resolution, reduceResolution);
        handler.putBoolean(R.string.pref_key_reduce_color, reduceColor);
        handler.putBoolean(R.string.pref_key_exclude_status_bar, excludeStatusBar);
        handler.putBoolean(R.string.pref_key_exclude_navigation_bar, excludeNavigationBar);
        handler.putString(R.string.pref_key_last_image_uri, lastImageUri);
        handler.putInt(R.string.pref_key_crop_left, croppingLeft);
        handler.putInt(R.string.pref_key_crop_top, croppingTop);
        handler.putInt(R.string.pref_key_crop_right, croppingRight);
        handler.putInt(R.string.pref_key_crop_bottom, croppingBottom);
        handler.putBoolean(R.string.pref_key_flip_vertically, flipVertically);
        handler.putBoolean(R.string.pref_key_flip_horizontally, flipHorizontally);
        handler.putBoolean(R.string.pref_key_flip_alternately, flipAlternately);
        handler.putEnum(R.string.pref_key_border_color, borderColor);
        handler.putInt(R.string.pref_key_border_color_value, borderColorValue);
        handler.putBoolean(R.string.pref_key_tiling_horizontally, tilingHorizontally);
        handler.putBoolean(R.string.pref_key_tiling_vertically, tilingVertically);
        handler.putBoolean(R.string.pref_key_glay_scale, grayScale);
        handler.putBoolean(R.string.pref_key_sepia_toning, sepiaToning);
        handler.putBoolean(R.string.pref_key_color_auto_adjust, colorAutoAdjust);
        handler.putBoolean(R.string.pref_key_brightness, brightness);
        handler.putBoolean(R.string.pref_key_contrast, contrast);
        handler.putBoolean(R.string.pref_key_saturation, saturation);
        handler.putBoolean(R.string.pref_key_gamma_collection, gammaCollection);
        handler.putBoolean(R.string.pref_key_blur, blur);
        handler.putInt(R.string.pref_key_brightness_value, brightnessValue);
        handler.putInt(R.string.pref_key_contrast_value, contrastValue);
        handler.putInt(R.string.pref_key_saturation_value, saturationValue);
        handler.putFloat(R.string.pref_key_gamma_value, gammaValue);
        handler.putInt(R.string.pref_key_blur_width, blurWidth);
        handler.putFloat(R.string.pref_key_custom_align_x, alignX);
        handler.putFloat(R.string.pref_key_custom_align_y, alignY);
        handler.putFloat(R.string.pref_key_resize_ratio, resizeRatio);
        handler.putInt(R.string.pref_key_cropping_left, croppingLeft);
        handler.putInt(R.string.pref_key_cropping_right, croppingRight);
        handler.putInt(R.string.pref_key_cropping_top, croppingTop);
        handler.putInt(R.string.pref_key_cropping_bottom, croppingBottom);
    }

    /**
     * Same key set as the SharedPreferences path, read from a Bundle instead.
     */
    public void read(Context context, Bundle bundle) {
        final BundlePrefsHandler bundleHandler = new BundlePrefsHandler(context, bundle);
        read(bundleHandler);
    }

    public void write(Context context, Bundle bundle) {
        final BundlePrefsHandler bundleHandler = new BundlePrefsHandler(context, bundle);
        write(bundleHandler);
    }

    /**
     * Builds a comma-terminated signature of the enabled effects, returning an empty string when
     * all eight effect switches are off.
     */
    public String getEffectValues() {
        if (!grayScale && !sepiaToning && !colorAutoAdjust && !gammaCollection && !brightness && !contrast && !saturation && !blur) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        // Each of the eight flags is always written in a fixed order, and a value follows only
        // when its flag is on. Brightness alone at 20 yields
        // "false,false,false,false,true,20,false,false,false,".
        builder.append(grayScale).append(',');
        builder.append(sepiaToning).append(',');
        builder.append(colorAutoAdjust).append(',');
        builder.append(gammaCollection).append(',');
        if (gammaCollection) {
            builder.append(gammaValue).append(',');
        }
        builder.append(brightness).append(',');
        if (brightness) {
            builder.append(brightnessValue).append(',');
        }
        builder.append(contrast).append(',');
        if (contrast) {
            builder.append(contrastValue).append(',');
        }
        builder.append(saturation).append(',');
        if (saturation) {
            builder.append(saturationValue).append(',');
        }
        builder.append(blur).append(',');
        if (blur) {
            builder.append(blurWidth).append(',');
        }
        return builder.toString();
    }


    /**
     * Starts from the home-screen wallpaper size, or the lock-screen one when homeScreen is false
     * and the lock width is positive; advanced mode may then replace it.
     */
    public Point getWallpaperSize(WallpaperDeviceMetrics deviceMetrics) {
        final Point size;
        // A lock width of zero or less is treated as unknown, so the home-screen size is used
        // instead.
        if (homeScreen || deviceMetrics.lockWpWidth <= 0) {
            size = new Point(deviceMetrics.wpWidth, deviceMetrics.wpHeight);
        } else {
            size = new Point(deviceMetrics.lockWpWidth, deviceMetrics.lockWpHeight);
        }
        if (mI2wPreferences.isAdvancedMode()) {
            if (mI2wPreferences.getWallpaperWidth() == WallpaperWidth.DISPLAY) {
                size.x = deviceMetrics.displayWidth;
            }
            // Checked after the DISPLAY width rule, so an overridden size wins over both the
            // metric and display widths.
            if (mI2wPreferences.isOverrideSize()) {
                size.x = mI2wPreferences.getOverriddenWidth();
                size.y = mI2wPreferences.getOverriddenHeight();
            }
        }
        return size;
    }

    /**
     * Usable display area, capped so it never exceeds the wallpaper size in either direction.
     */
    public Point getDisplaySize(WallpaperDeviceMetrics deviceMetrics) {
        final Point displaySize = new Point(deviceMetrics.displayWidth, deviceMetrics.displayHeight);
        // 透過ナビゲーションバーがある場合は物理的な画面の高さを使う
        if (deviceMetrics.hasTransparentNavigationBar) {
            displaySize.y = deviceMetrics.physicalDisplayHeight;
        }

        // wallpaperSizeより大きい場合、wallpaperSizeに合わせる
        final Point wallpaperSize = getWallpaperSize(deviceMetrics);
        // Example: a 1080x2340 display on a 1080x1920 wallpaper gives 1080x1920, since only the
        // height is clamped.
        if (displaySize.x > wallpaperSize.x) {
            displaySize.x = wallpaperSize.x;
        }
        if (displaySize.y > wallpaperSize.y) {
            displaySize.y = wallpaperSize.y;
        }
        return displaySize;
    }

    /**
     * Recomputes the resize ratio first, since the align positions scale the image by resizeRatio,
     * then applies the selected alignment on each axis.
     */
    public void updateImage(WallpaperDeviceMetrics deviceMetrics, WallpaperCreator.WallpaperContext context) {
        final Point imageSize = context.getRotatedCroppedImageSize(this);
        updateResizeRatio(deviceMetrics, imageSize);

        updateAlignPositions(deviceMetrics, imageSize);
        if (horizontalAlign != Align.CUSTOM) {
            // Unboxing is safe here because updateAlignPositions fills an entry for every
            // non-CUSTOM alignment.
            this.alignX = mXPositionsForAlign.get(horizontalAlign);
        } else if (this.alignX <= -imageSize.x) {
            this.alignX = 1 - imageSize.x;
        }
        if (verticalAlign != Align.CUSTOM) {
            this.alignY = mYPositionsForAlign.get(verticalAlign);
        } else if (this.alignY <= -imageSize.y) {
            this.alignY = 1 - imageSize.y;
        }
    }

    /**
     * Sets resizeRatio so the rotated and cropped image matches the chosen target dimension.
     * CUSTOM reaches the default case and keeps the current ratio, such as one read from
     * preferences.
     */
    public void updateResizeRatio(final WallpaperDeviceMetrics deviceMetrics, final Point imageSize) {
        final Point wallpaperSize = getWallpaperSize(deviceMetrics);
        final Point displaySize = getDisplaySize(deviceMetrics);

        final float ratio;
        switch (resizeTo) {
            case NONE:
                ratio = 1.0f;
                break;
            case WALLPAPER_WIDTH:
                // Example: a 2160-wide wallpaper and a 1080-wide image give 2.0. A zero image
                // width gives Infinity under float division rather than an exception.
                ratio = wallpaperSize.x / (float)imageSize.x;
                break;
            case DISPLAY_WIDTH:
                ratio = displaySize.x / (float)imageSize.x;
                break;
            case WALLPAPER_HEIGHT:
                ratio = wallpaperSize.y / (float)imageSize.y;
                break;
            case DISPLAY_HEIGHT:
                // Double arithmetic lets bar heights be subtracted before dividing. A 2340 display
                // minus a 63 status bar, over a 1000-high image, gives 2.277.
                double displayHeight = displaySize.y;
                if (excludeStatusBar) {
                    displayHeight -= deviceMetrics.statusBarHeight;
                }
                // The navigation bar is only removed when it is transparent; an opaque bar is
                // presumably already outside displayHeight from the metrics.
                if (deviceMetrics.hasTransparentNavigationBar && excludeNavigationBar) {
                    displayHeight -= deviceMetrics.navigationBarHeight;
                }

                ratio = (float)(displayHeight / (double)imageSize.y);
                break;
            default:
                return;
        }
        resizeRatio = ratio;
    }

    /**
     * Rebuilds all four alignment maps from scratch on each call, computing X and Y offsets for
     * every preset alignment with the current resizeRatio.
     */
    public void updateAlignPositions(WallpaperDeviceMetrics deviceMetrics, Point imageSize) {
        final Point wallpaperSize = getWallpaperSize(deviceMetrics);
        final Point displaySize = getDisplaySize(deviceMetrics);

        // The ratio is applied here, so updateResizeRatio must run first or the positions will use
        // a stale ratio.
        final float resizedImageWidth = imageSize.x * resizeRatio;
        final float resizedImageHeight = imageSize.y * resizeRatio;
        final Align[] aligns = Align.values();

        mXPositionsForAlign = new HashMap<>(aligns.length);
        mYPositionsForAlign = new HashMap<>(aligns.length);
        mAlignedXPositions = new TreeMap<>();
        mAlignedYPositions = new TreeMap<>();

        for (Align align : aligns) {
            // CUSTOM has no computed position; its offset comes from alignX/alignY.
            if (align == Align.CUSTOM) {
                continue;
            }
            final Float alignValue = align(true, align, displaySize.x, wallpaperSize.x, resizedImageWidth, deviceMetrics);
            mXPositionsForAlign.put(align, alignValue);
            // Keys are exact float offsets. When wallpaper and display widths match, WALLPAPER_LU
            // and DISPLAY_LU both give 0, and the map keeps DISPLAY_LU.
            mAlignedXPositions.put(alignValue, align);
            final Float alignYValue = align(false, align, displaySize.y, wallpaperSize.y, resizedImageHeight, deviceMetrics);
            mYPositionsForAlign.put(align, alignYValue);
            mAlignedYPositions.put(alignYValue, align);
        }
    }

    /**
     * Returns -1 for CUSTOM because it has no entry. It needs updateAlignPositions to have run,
     * since the map is null before that.
     */
    public float getAlignXPosition(Align align) {
        final Float p = mXPositionsForAlign.get(align);
        return p == null ? -1 : p;
    }

    public float getAlignYPosition(Align align) {
        final Float p = mYPositionsForAlign.get(align);
        return p == null ? -1 : p;
    }
    /**
     * Returns the live sorted map, not a copy, and it is null until positions have been computed.
     */
    public Map<Float, Align> getAlignedXPositions() {
        return mAlignedXPositions;
    }
    public Map<Float, Align> getAlignedYPositions() {
        return mAlignedYPositions;
    }

    /**
     * Computes the offset of the resized image's left or top edge on the wallpaper for one preset
     * alignment. LU means the image's near edge, RL its far edge, and CENTER its middle, measured
     * against either the wallpaper or the display window.
     */
    private float align(boolean isHorizontal, Align align, int displaySize, int wallpaperSize, float resizedImageSize, WallpaperDeviceMetrics deviceMetrics) {
        final float alignValue;
        switch (align) {
            case WALLPAPER_LU:
                alignValue = 0;
                break;
            case WALLPAPER_RL:
                // Aligns the image's far edge with the wallpaper's far edge, e.g. wallpaper 2160
                // and image 800 gives 1360.
                alignValue = wallpaperSize - resizedImageSize;
                break;
            case CENTER:
            case DISPLAY_LU:
            case DISPLAY_RL:
                // With a changed default page, the horizontal display window sits at that page's
                // scroll position rather than the wallpaper's middle.
                if (isHorizontal && mI2wPreferences.isChangeDefaultPage()) { // X方向移動を考慮
                    if (mI2wPreferences.getNumberOfPages() > 1) {
                        // The window's left edge runs linearly from 0 on the first page to W-D on
                        // the last. With W=2160, D=1080, three pages and page 2, it gives 1080*1/2
                        // = 540.
                        alignValue = (wallpaperSize - displaySize) * (mI2wPreferences.getDefaultPageNumber() - 1) / ((float)mI2wPreferences.getNumberOfPages() - 1);
                    } else {
                        alignValue = (float)(wallpaperSize - displaySize) / 2;
                    }

                    if (align == Align.CENTER) {
                        // displaySize/2 is integer division, so an odd display width of 1081
                        // contributes 540.
                        return alignValue + displaySize / 2 - resizedImageSize / 2;
                    }
                    if (align == Align.DISPLAY_LU) {
                        return alignValue;
                    }
                    return alignValue + displaySize - resizedImageSize;

                }

                // Without page handling the display window is centred on the wallpaper. With
                // W=2160, D=1080 and an 800-wide image, CENTER is 680, DISPLAY_LU 540 and
                // DISPLAY_RL 820.
                if (align == Align.CENTER) {
                    alignValue = (float)((wallpaperSize - resizedImageSize) / 2.0);
                } else if (align == Align.DISPLAY_LU) {
                    alignValue = (float)((wallpaperSize - displaySize) / 2.0);
                } else {
                    alignValue = (float)(wallpaperSize - (wallpaperSize - displaySize) / 2.0 - resizedImageSize);
                }

                // Vertically, the excluded system bars shrink the visible area, so the
                // display-based positions move away from them.
                if (!isHorizontal) {
                    if (align == Align.CENTER) {
                        int offset = 0;
                        // The status bar pushes the centre down and the navigation bar pulls it
                        // up. A 1920 wallpaper, a 1000 image and a 63 status bar give 491.5
                        // instead of 460.
                        if (excludeStatusBar) {
                            offset += deviceMetrics.statusBarHeight;
                        }
                        if (deviceMetrics.hasTransparentNavigationBar && excludeNavigationBar) {
                            offset -= deviceMetrics.navigationBarHeight;
                        }
                        // When the two bar heights cancel to zero, the plain centred value
                        // computed above is kept.
                        if (offset != 0) {
                            return (float)((wallpaperSize + offset - resizedImageSize) / 2);
                        }
                    } else if (align == Align.DISPLAY_LU) {
                        if (excludeStatusBar) {
                            // Moves the image's top edge below the status bar.
                            return alignValue + deviceMetrics.statusBarHeight;
                        }
                    } else if (align == Align.DISPLAY_RL) {
                        if (deviceMetrics.hasTransparentNavigationBar && excludeNavigationBar) {
                            // Lifts the image's bottom edge above a transparent navigation bar.
                            return alignValue - deviceMetrics.navigationBarHeight;
                        }
                    }
                }
                return alignValue;
            default:
                // Only CUSTOM reaches here; -1 is what the default case returns for it.
                return -1;
        }
        // Reached by the two wallpaper-edge cases, which break out of the switch instead of
        // returning.
        return alignValue;
    }
}
