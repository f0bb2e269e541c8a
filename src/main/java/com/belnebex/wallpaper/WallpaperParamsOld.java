/*
 * Holds every wallpaper-adjustment setting as public mutable fields and copies them to and from
 * two stores: SharedPreferences for lasting storage and a Bundle for saved instance state. Enum
 * settings are stored as their ordinal ints, and effect sets are stored as ordinal lists: a
 * comma-joined string in preferences and an int array in the Bundle. Each read method is therefore
 * paired with its write method and must use the same keys and encodings. Border color can be
 * snapshotted and restored through two transient fields, and one method resets a group of layout
 * settings to fixed values.
 */
package com.belnebex.wallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WallpaperParamsOld {

    static final int BRIGHTNESS_VALUE_MIN = -127;
    static final int BRIGHTNESS_VALUE_MAX = 127;
    static final int GAMMA_VALUE_MIN = 1;
    static final int GAMMA_VALUE_MAX = 30;
    static final int GAMMA_VALUE_DEFAULT = 10;

    public boolean reduceResolution = false;
    public boolean reduceColor = false;
    public boolean excludeNavBar = false;
    public boolean excludeStatusBar = false;
    public boolean useWallpaperHeight = false;
    public ResizeTo resizeTo = ResizeTo.NONE;
    public float resizeRatio = 1f;
    public Rotation rotation = Rotation.NONE;
    public VerticalAlign verticalAlign = VerticalAlign.CENTER;
    public HorizontalAlign horizontalAlign = HorizontalAlign.CENTER;
    public AlignType alignType = AlignType.PRESET;
    public CustomAlignType customAlignType = CustomAlignType.BOTH;
    public int croppingLeft = 0;
    public int croppingRight = 0;
    public int croppingTop = 0;
    public int croppingBottom = 0;
    public boolean flipVertically = false;
    public boolean flipHorizontally = false;
    public boolean flipAlternately = false;
    public BorderColor borderColor = BorderColor.BLACK;
    /**
     * Only used as the color when borderColor is CUSTOM; for the presets,
     * setBorderColorValueForPreset can copy the preset RGB in here.
     */
    public int borderColorValue = 0;
    public boolean tilingHorizontally = false;
    public boolean tilingVertically = false;
    /**
     * Starts as the immutable empty set from Collections, so code must replace it rather than add
     * to it until a read method assigns a fresh HashSet; rollbackDefaultToNormalMode sets it to
     * null, which both writers treat like an empty set.
     */
    public Set<EffectorOld.EffectType> effects = Collections.emptySet();
    public int brightnessValue = 0;
    /**
     * Stored as a float in preferences but as a double in the Bundle, so a value that passes
     * through preferences loses precision, e.g. 1.1 comes back as about 1.100000023841858.
     */
    public double gammaValue = 1d;
    public int customAlignX = 0;
    public int customAlignY = 0;

    /**
     * Snapshot taken by saveBorderSettings; transient keeps it out of Java serialization, and
     * neither store method writes it.
     */
    private transient BorderColor saveBorderColor;
    private transient int saveBorderColorValue;

    /**
     * Every enum here is persisted by ordinal, so reordering or inserting constants changes what
     * previously saved ints decode to.
     */
    enum AlignType {PRESET, CUSTOM}

    enum CustomAlignType {BOTH, HORIZONTALLY, VERTICALLY}

    enum ResizeTo {NONE, WIDTH, DISPLAY_WIDTH, HEIGHT, CUSTOM}

    enum Rotation {
        NONE, LEFT, RIGHT, INVERSION;

        public boolean isLeftOrRight() {
            return this == LEFT || this == RIGHT;
        }
    }

    enum VerticalAlign {CENTER, TOP, BOTTOM}

    enum HorizontalAlign {CENTER, LEFT, RIGHT}

    enum BorderColor {WHITE, BLACK, GRAY, CUSTOM}

    /**
     * Plain 24-bit RGB with no alpha byte; gray is 0x80, i.e. 128, in each channel.
     */
    private static final int BORDER_WHITE_RGB = 0xffffff;
    private static final int BORDER_BLACK_RGB = 0x000000;
    private static final int BORDER_GRAY_RGB = 0x808080;

    /**
     * Presets map to fixed RGB constants, and CUSTOM falls to the default branch and returns
     * borderColorValue as stored. For example, CUSTOM with 0x336699 returns 0x336699, while GRAY
     * returns 0x808080 whatever value is stored.
     */
    public int getBorderColorRgb() {
        switch (borderColor) {
            case WHITE:
                return BORDER_WHITE_RGB;
            case BLACK:
                return BORDER_BLACK_RGB;
            case GRAY:
                return BORDER_GRAY_RGB;
            default:
                return borderColorValue;
        }
    }

    /**
     * After this, borderColorValue matches the preset, so switching to CUSTOM keeps the same
     * visible color; for CUSTOM no case matches and the stored value is left unchanged.
     */
    public void setBorderColorValueForPreset() {
        switch (borderColor) {
            case WHITE:
                borderColorValue = BORDER_WHITE_RGB;
                break;
            case BLACK:
                borderColorValue = BORDER_BLACK_RGB;
                break;
            case GRAY:
                borderColorValue = BORDER_GRAY_RGB;
                break;
        }
    }

    /**
     * Keys shared by the preferences and Bundle methods; changing a string makes earlier saved
     * values unreadable, and they fall back to defaults.
     */
    private static final String PREFS_RESIZE_TO = "resize_to";
    private static final String PREFS_ROTATION = "rotation";
    private static final String PREFS_VERTICAL_ALIGN = "vertical_align";
    private static final String PREFS_HORIZONTAL_ALIGN = "horizontal_align";
    private static final String PREFS_ALIGN_TYPE = "align_type";
    private static final String PREFS_CUSTOM_ALIGN_TYPE = "custom_align_type";
    private static final String PREFS_BORDER_COLOR = "border_color";
    private static final String PREFS_REDUCE_RESOLUTION = "reduce_resolution";
    private static final String PREFS_REDUCE_COLOR = "reduce_color";
    private static final String PREFS_EXCLUDE_NAV_BAR = "exclude_nav_bar";
    private static final String PREFS_EXCLUDE_STATUS_BAR = "exclude_status_bar";
    private static final String PREFS_USE_WALLPAPER_HEIGHT = "use_wallpaper_height";
    /**
     * The crop_* keys and the later cropping_* keys hold the same four cropping fields; both sets
     * are written, and both are read.
     */
    private static final String PREFS_CROP_LEFT = "crop_left";
    private static final String PREFS_CROP_TOP = "crop_top";
    private static final String PREFS_CROP_RIGHT = "crop_right";
    private static final String PREFS_CROP_BOTTOM = "crop_bottom";
    private static final String PREFS_FLIP_VERTICALLY = "flip_vertically";
    private static final String PREFS_FLIP_HORIZONTALLY = "flip_horizontally";
    private static final String PREFS_FLIP_ALTERNATELY = "flip_alternately";
    private static final String PREFS_BORDER_COLOR_VALUE = "border_color_value";
    /**
     * This key string must stay exactly as written for previously stored tiling values to be
     * found.
     */
    private static final String PREFS_TILING_HORIZONTALLY = "tiling_holizontally";
    private static final String PREFS_TILING_VERTICALLY = "tiling_vertically";
    private static final String PREFS_EFFECTS = "effects";
    private static final String PREFS_BRIGHTNESS_VALUE = "brightness_value";
    private static final String PREFS_GAMMA_VALUE = "gamma_value";
    private static final String PREFS_CUSTOM_ALIGN_X = "custom_align_x";
    private static final String PREFS_CUSTOM_ALIGN_Y = "custom_align_y";
    private static final String PREFS_RESIZE_RATIO = "resize_ratio";
    private static final String PREFS_CROPPING_LEFT = "cropping_left";
    private static final String PREFS_CROPPING_RIGHT = "cropping_right";
    private static final String PREFS_CROPPING_TOP = "cropping_top";
    private static final String PREFS_CROPPING_BOTTOM = "cropping_bottom";

    /**
     * Missing keys fall back to the defaults given here, which differ from the field initializers
     * in places: resizeTo defaults to WIDTH and borderColor to WHITE, against NONE and BLACK on
     * the fields.
     */
    public void readFromPreferences(SharedPreferences preferences) {
        // Each enum is decoded by indexing values() with a stored ordinal; an out-of-range int,
        // negative or too large, throws and is swallowed. Enums assigned before it keep their new
        // values, and the rest keep what they held. For example, if rotation is stored as 7,
        // resizeTo is updated but rotation through borderColor are left as they were.
        try {
            resizeTo = ResizeTo.values()[preferences.getInt(PREFS_RESIZE_TO, ResizeTo.WIDTH.ordinal())];
            rotation = Rotation.values()[preferences.getInt(PREFS_ROTATION, Rotation.NONE.ordinal())];
            verticalAlign = VerticalAlign.values()[preferences.getInt(PREFS_VERTICAL_ALIGN, VerticalAlign.CENTER.ordinal())];
            horizontalAlign = HorizontalAlign.values()[preferences.getInt(PREFS_HORIZONTAL_ALIGN, HorizontalAlign.CENTER.ordinal())];
            alignType = AlignType.values()[preferences.getInt(PREFS_ALIGN_TYPE, AlignType.PRESET.ordinal())];
            customAlignType = CustomAlignType.values()[preferences.getInt(PREFS_CUSTOM_ALIGN_TYPE, CustomAlignType.BOTH.ordinal())];
            borderColor = BorderColor.values()[preferences.getInt(PREFS_BORDER_COLOR, BorderColor.WHITE.ordinal())];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        reduceResolution = preferences.getBoolean(PREFS_REDUCE_RESOLUTION, false);
        reduceColor = preferences.getBoolean(PREFS_REDUCE_COLOR, false);
        excludeNavBar = preferences.getBoolean(PREFS_EXCLUDE_NAV_BAR, false);
        excludeStatusBar = preferences.getBoolean(PREFS_EXCLUDE_STATUS_BAR, false);
        useWallpaperHeight = preferences.getBoolean(PREFS_USE_WALLPAPER_HEIGHT, false);
        // These crop_* values are always overwritten by the cropping_* reads at the end of the
        // method, since a missing cropping_* key still assigns its default 0.
        croppingLeft = preferences.getInt(PREFS_CROP_LEFT, 0);
        croppingTop = preferences.getInt(PREFS_CROP_TOP, 0);
        croppingRight = preferences.getInt(PREFS_CROP_RIGHT, 0);
        croppingBottom = preferences.getInt(PREFS_CROP_BOTTOM, 0);
        flipVertically = preferences.getBoolean(PREFS_FLIP_VERTICALLY, false);
        flipHorizontally = preferences.getBoolean(PREFS_FLIP_HORIZONTALLY, false);
        flipAlternately = preferences.getBoolean(PREFS_FLIP_ALTERNATELY, false);
        borderColorValue = preferences.getInt(PREFS_BORDER_COLOR_VALUE, 0x0);
        tilingHorizontally = preferences.getBoolean(PREFS_TILING_HORIZONTALLY, false);
        tilingVertically = preferences.getBoolean(PREFS_TILING_VERTICALLY, false);
        // A missing key yields null, which becomes an empty mutable set.
        effects = convertToEffectTypesFromString(preferences.getString(PREFS_EFFECTS, null));
        brightnessValue = preferences.getInt(PREFS_BRIGHTNESS_VALUE, 0);
        // The stored float widens to double here.
        gammaValue = preferences.getFloat(PREFS_GAMMA_VALUE, 1f);
        customAlignX = preferences.getInt(PREFS_CUSTOM_ALIGN_X, 0);
        customAlignY = preferences.getInt(PREFS_CUSTOM_ALIGN_Y, 0);
        resizeRatio = preferences.getFloat(PREFS_RESIZE_RATIO, 1f);
        croppingLeft = preferences.getInt(PREFS_CROPPING_LEFT, 0);
        croppingRight = preferences.getInt(PREFS_CROPPING_RIGHT, 0);
        croppingTop = preferences.getInt(PREFS_CROPPING_TOP, 0);
        croppingBottom = preferences.getInt(PREFS_CROPPING_BOTTOM, 0);
    }

    /**
     * Splits on commas, skips empty tokens, parses each as an ordinal and keeps only those inside
     * the EffectType range; with four types, "2,,5,0" yields values()[2] and values()[0].
     * Duplicates collapse in the set. A token that is not an integer, including one with spaces,
     * throws NumberFormatException to the caller, as nothing here catches it.
     */
    private Set<EffectorOld.EffectType> convertToEffectTypesFromString(String serializedIds) {
        if (serializedIds == null) {
            return new HashSet<>();
        }
        EffectorOld.EffectType[] ids = EffectorOld.EffectType.values();
        int idsSize = ids.length;
        Set<EffectorOld.EffectType> ret = new HashSet<>();
        for (String st : serializedIds.split(",")) {
            if (TextUtils.isEmpty(st)) {
                continue;
            }
            int idValue = Integer.parseInt(st);
            if (idValue >= 0 && idValue < idsSize) {
                ret.add(ids[idValue]);
            }
        }
        return ret;
    }

    /**
     * Puts every field through one editor and applies once, so all keys change together; apply()
     * saves asynchronously and reports no success result. Gamma is narrowed to float on the way.
     */
    public void writeToPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor pref = preferences.edit();
        pref.putInt(PREFS_RESIZE_TO, resizeTo.ordinal());
        pref.putInt(PREFS_ROTATION, rotation.ordinal());
        pref.putInt(PREFS_VERTICAL_ALIGN, verticalAlign.ordinal());
        pref.putInt(PREFS_HORIZONTAL_ALIGN, horizontalAlign.ordinal());
        pref.putInt(PREFS_ALIGN_TYPE, alignType.ordinal());
        pref.putInt(PREFS_CUSTOM_ALIGN_TYPE, customAlignType.ordinal());
        pref.putInt(PREFS_BORDER_COLOR, borderColor.ordinal());
        pref.putBoolean(PREFS_REDUCE_RESOLUTION, reduceResolution);
        pref.putBoolean(PREFS_REDUCE_COLOR, reduceColor);
        pref.putBoolean(PREFS_EXCLUDE_NAV_BAR, excludeNavBar);
        pref.putBoolean(PREFS_EXCLUDE_STATUS_BAR, excludeStatusBar);
        pref.putBoolean(PREFS_USE_WALLPAPER_HEIGHT, useWallpaperHeight);
        pref.putInt(PREFS_CROP_LEFT, croppingLeft);
        pref.putInt(PREFS_CROP_TOP, croppingTop);
        pref.putInt(PREFS_CROP_RIGHT, croppingRight);
        pref.putInt(PREFS_CROP_BOTTOM, croppingBottom);
        pref.putBoolean(PREFS_FLIP_VERTICALLY, flipVertically);
        pref.putBoolean(PREFS_FLIP_HORIZONTALLY, flipHorizontally);
        pref.putBoolean(PREFS_FLIP_ALTERNATELY, flipAlternately);
        pref.putInt(PREFS_BORDER_COLOR_VALUE, borderColorValue);
        pref.putBoolean(PREFS_TILING_HORIZONTALLY, tilingHorizontally);
        pref.putBoolean(PREFS_TILING_VERTICALLY, tilingVertically);
        // An empty or null set is written as a null string, which the reader turns back into an
        // empty set.
        pref.putString(PREFS_EFFECTS, convertEffectTypesToString(effects));
        pref.putInt(PREFS_BRIGHTNESS_VALUE, brightnessValue);
        pref.putFloat(PREFS_GAMMA_VALUE, (float) gammaValue);
        pref.putInt(PREFS_CUSTOM_ALIGN_X, customAlignX);
        pref.putInt(PREFS_CUSTOM_ALIGN_Y, customAlignY);
        pref.putFloat(PREFS_RESIZE_RATIO, resizeRatio);
        pref.putInt(PREFS_CROPPING_LEFT, croppingLeft);
        pref.putInt(PREFS_CROPPING_RIGHT, croppingRight);
        pref.putInt(PREFS_CROPPING_TOP, croppingTop);
        pref.putInt(PREFS_CROPPING_BOTTOM, croppingBottom);
        pref.apply();
    }

    /**
     * Joins ordinals with commas and no trailing separator, in the set's iteration order, so
     * ordinals 1 and 3 may give "1,3" or "3,1"; null or empty input returns null rather than "".
     */
    private String convertEffectTypesToString(Set<EffectorOld.EffectType> effects) {
        if (effects == null || effects.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (EffectorOld.EffectType type : effects) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Integer.toString(type.ordinal()));
        }
        return sb.toString();
    }

    /**
     * Mirrors readFromPreferences with the same keys, defaults, out-of-range enum handling and
     * crop_* then cropping_* overwrite order. It differs only in reading effects from an int array
     * and gamma as a double.
     */
    public void readFromSavedInstanceState(Bundle savedInstanceState) {
        try {
            resizeTo = ResizeTo.values()[savedInstanceState.getInt(PREFS_RESIZE_TO, ResizeTo.WIDTH.ordinal())];
            rotation = Rotation.values()[savedInstanceState.getInt(PREFS_ROTATION, Rotation.NONE.ordinal())];
            verticalAlign = VerticalAlign.values()[savedInstanceState.getInt(PREFS_VERTICAL_ALIGN, VerticalAlign.CENTER.ordinal())];
            horizontalAlign = HorizontalAlign.values()[savedInstanceState.getInt(PREFS_HORIZONTAL_ALIGN, HorizontalAlign.CENTER.ordinal())];
            alignType = AlignType.values()[savedInstanceState.getInt(PREFS_ALIGN_TYPE, AlignType.PRESET.ordinal())];
            customAlignType = CustomAlignType.values()[savedInstanceState.getInt(PREFS_CUSTOM_ALIGN_TYPE, CustomAlignType.BOTH.ordinal())];
            borderColor = BorderColor.values()[savedInstanceState.getInt(PREFS_BORDER_COLOR, BorderColor.WHITE.ordinal())];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        reduceResolution = savedInstanceState.getBoolean(PREFS_REDUCE_RESOLUTION, false);
        reduceColor = savedInstanceState.getBoolean(PREFS_REDUCE_COLOR, false);
        excludeNavBar = savedInstanceState.getBoolean(PREFS_EXCLUDE_NAV_BAR, false);
        excludeStatusBar = savedInstanceState.getBoolean(PREFS_EXCLUDE_STATUS_BAR, false);
        useWallpaperHeight = savedInstanceState.getBoolean(PREFS_USE_WALLPAPER_HEIGHT, false);
        croppingLeft = savedInstanceState.getInt(PREFS_CROP_LEFT, 0);
        croppingTop = savedInstanceState.getInt(PREFS_CROP_TOP, 0);
        croppingRight = savedInstanceState.getInt(PREFS_CROP_RIGHT, 0);
        croppingBottom = savedInstanceState.getInt(PREFS_CROP_BOTTOM, 0);
        flipVertically = savedInstanceState.getBoolean(PREFS_FLIP_VERTICALLY, false);
        flipHorizontally = savedInstanceState.getBoolean(PREFS_FLIP_HORIZONTALLY, false);
        flipAlternately = savedInstanceState.getBoolean(PREFS_FLIP_ALTERNATELY, false);
        borderColorValue = savedInstanceState.getInt(PREFS_BORDER_COLOR_VALUE, 0x0);
        tilingHorizontally = savedInstanceState.getBoolean(PREFS_TILING_HORIZONTALLY, false);
        tilingVertically = savedInstanceState.getBoolean(PREFS_TILING_VERTICALLY, false);
        effects = convertToEffectTypesFromIntArray(savedInstanceState.getIntArray(PREFS_EFFECTS));
        brightnessValue = savedInstanceState.getInt(PREFS_BRIGHTNESS_VALUE, 0);
        gammaValue = savedInstanceState.getDouble(PREFS_GAMMA_VALUE, 1d);
        customAlignX = savedInstanceState.getInt(PREFS_CUSTOM_ALIGN_X, 0);
        customAlignY = savedInstanceState.getInt(PREFS_CUSTOM_ALIGN_Y, 0);
        resizeRatio = savedInstanceState.getFloat(PREFS_RESIZE_RATIO, 1f);
        croppingLeft = savedInstanceState.getInt(PREFS_CROPPING_LEFT, 0);
        croppingRight = savedInstanceState.getInt(PREFS_CROPPING_RIGHT, 0);
        croppingTop = savedInstanceState.getInt(PREFS_CROPPING_TOP, 0);
        croppingBottom = savedInstanceState.getInt(PREFS_CROPPING_BOTTOM, 0);
    }

    /**
     * Keeps each in-range ordinal and drops the rest; with four types, {3, -1, 3, 9} gives a
     * one-element set holding values()[3]. A null array, as for a missing key, gives an empty set.
     */
    private Set<EffectorOld.EffectType> convertToEffectTypesFromIntArray(int[] serializedIds) {
        if (serializedIds == null) {
            return new HashSet<>();
        }
        EffectorOld.EffectType[] ids = EffectorOld.EffectType.values();
        int idsSize = ids.length;
        Set<EffectorOld.EffectType> ret = new HashSet<>();
        for (int id : serializedIds) {
            if (id >= 0 && id < idsSize) {
                ret.add(ids[id]);
            }
        }
        return ret;
    }

    /**
     * Writes the same keys as writeToPreferences into the caller's Bundle without clearing it;
     * here gamma keeps full double precision.
     */
    public void writeToBundle(Bundle bundle) {
        bundle.putInt(PREFS_RESIZE_TO, resizeTo.ordinal());
        bundle.putInt(PREFS_ROTATION, rotation.ordinal());
        bundle.putInt(PREFS_VERTICAL_ALIGN, verticalAlign.ordinal());
        bundle.putInt(PREFS_HORIZONTAL_ALIGN, horizontalAlign.ordinal());
        bundle.putInt(PREFS_ALIGN_TYPE, alignType.ordinal());
        bundle.putInt(PREFS_CUSTOM_ALIGN_TYPE, customAlignType.ordinal());
        bundle.putInt(PREFS_BORDER_COLOR, borderColor.ordinal());
        bundle.putBoolean(PREFS_REDUCE_RESOLUTION, reduceResolution);
        bundle.putBoolean(PREFS_REDUCE_COLOR, reduceColor);
        bundle.putBoolean(PREFS_EXCLUDE_NAV_BAR, excludeNavBar);
        bundle.putBoolean(PREFS_EXCLUDE_STATUS_BAR, excludeStatusBar);
        bundle.putBoolean(PREFS_USE_WALLPAPER_HEIGHT, useWallpaperHeight);
        bundle.putInt(PREFS_CROP_LEFT, croppingLeft);
        bundle.putInt(PREFS_CROP_TOP, croppingTop);
        bundle.putInt(PREFS_CROP_RIGHT, croppingRight);
        bundle.putInt(PREFS_CROP_BOTTOM, croppingBottom);
        bundle.putBoolean(PREFS_FLIP_VERTICALLY, flipVertically);
        bundle.putBoolean(PREFS_FLIP_HORIZONTALLY, flipHorizontally);
        bundle.putBoolean(PREFS_FLIP_ALTERNATELY, flipAlternately);
        bundle.putInt(PREFS_BORDER_COLOR_VALUE, borderColorValue);
        bundle.putBoolean(PREFS_TILING_HORIZONTALLY, tilingHorizontally);
        bundle.putBoolean(PREFS_TILING_VERTICALLY, tilingVertically);
        bundle.putIntArray(PREFS_EFFECTS, convertEffectTypesToIntArray(effects));
        bundle.putInt(PREFS_BRIGHTNESS_VALUE, brightnessValue);
        bundle.putDouble(PREFS_GAMMA_VALUE, gammaValue);
        bundle.putInt(PREFS_CUSTOM_ALIGN_X, customAlignX);
        bundle.putInt(PREFS_CUSTOM_ALIGN_Y, customAlignY);
        bundle.putFloat(PREFS_RESIZE_RATIO, resizeRatio);
        bundle.putInt(PREFS_CROPPING_LEFT, croppingLeft);
        bundle.putInt(PREFS_CROPPING_RIGHT, croppingRight);
        bundle.putInt(PREFS_CROPPING_TOP, croppingTop);
        bundle.putInt(PREFS_CROPPING_BOTTOM, croppingBottom);
    }

    /**
     * Copies ordinals in the set's iteration order into an array sized to the set, so every slot
     * is filled; null or empty input returns null, which the reader maps back to an empty set.
     */
    private int[] convertEffectTypesToIntArray(Set<EffectorOld.EffectType> effects) {
        if (effects == null || effects.isEmpty()) {
            return null;
        }
        int[] ret = new int[effects.size()];
        int idx = 0;
        Iterator<EffectorOld.EffectType> iterator = effects.iterator();
        while (iterator.hasNext()) {
            ret[idx++] = iterator.next().ordinal();
        }
        return ret;
    }

    /**
     * Must run before restoreBorderSettings; restoring without an earlier save assigns the
     * transient fields' defaults, null and 0.
     */
    public void saveBorderSettings() {
        saveBorderColor = borderColor;
        saveBorderColorValue = borderColorValue;
    }

    /**
     * Puts back both border fields from the last snapshot, discarding any border changes made
     * since saveBorderSettings.
     */
    public void restoreBorderSettings() {
        borderColor = saveBorderColor;
        borderColorValue = saveBorderColorValue;
    }

    /**
     * Resets alignment, cropping, flipping, effects, nav-bar exclusion and resize ratio to fixed
     * values. It leaves resizeTo, rotation, border, brightness, gamma, custom alignment offsets
     * and the other flags untouched.
     */
    public void rollbackDefaultToNormalMode() {
        alignType = WallpaperParamsOld.AlignType.PRESET;
        customAlignType = WallpaperParamsOld.CustomAlignType.BOTH;
        croppingBottom = 0;
        croppingLeft = 0;
        croppingRight = 0;
        croppingTop = 0;
        flipAlternately = false;
        flipHorizontally = false;
        flipVertically = false;
        // Copies the current horizontal tiling value rather than a constant, so horizontal true
        // makes vertical true as well.
        tilingVertically = tilingHorizontally;
        // Null rather than an empty set; the writers handle null, but code that iterates effects
        // directly must check for it first.
        effects = null;
        excludeNavBar = false;
        resizeRatio = 1f;
    }
}
