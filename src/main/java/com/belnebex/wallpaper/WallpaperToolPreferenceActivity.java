/*
 * Shows a settings screen loaded from a preference resource and validates edits to the wallpaper
 * width, height and JPEG quality before they are stored, writing each accepted value into that
 * preference's summary. Listeners return false to reject a change, which leaves the stored value
 * untouched. onCreate runs the same summary logic once with the stored values so the summaries
 * match on opening. A static helper reads the JPEG quality with a fallback of 90.
 */
package com.belnebex.wallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class WallpaperToolPreferenceActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DeviceUtilOld.setEnglishLocaleIfNeeded(this, PreferenceManager.getDefaultSharedPreferences(this));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        // The result is OK whenever this screen opens, whether or not anything is changed.
        setResult(RESULT_OK);
        Preference widthPref = findPreference("wallpaper_size_width");
        Preference heightPref = findPreference("wallpaper_size_height");
        Preference jpegQualityPref = findPreference("compress_jpeg_quality");
        widthPref.setOnPreferenceChangeListener(mListener);
        heightPref.setOnPreferenceChangeListener(mListener);
        jpegQualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                if (TextUtils.isEmpty(newValueStr)) {
                    return false;
                }
                int value;
                try {
                    value = Integer.parseInt(newValueStr);
                } catch (NumberFormatException e) {
                    return false;
                }
                // Only 0 to 100 inclusive is accepted; empty or non-numeric input is rejected as
                // well, and the summary keeps its old text.
                if (value < 0 || value > 100) {
                    return false;
                }
                setSummaryJpegQuality(preference, value);
                return true;
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The boolean result is ignored here, so a stored value that fails validation leaves the
        // summary as the resource set it.
        onSizeChange(widthPref, prefs.getString("wallpaper_size_width", null));
        onSizeChange(heightPref, prefs.getString("wallpaper_size_height", null));
        setSummaryJpegQuality(jpegQualityPref, getJpegQuality(prefs));
    }

    /**
     * Falls back to 90 when the key is missing or its text does not parse; a parsed value outside
     * 0 to 100 is returned as is.
     */
    public static int getJpegQuality(SharedPreferences prefs) {
        String quality = prefs.getString("compress_jpeg_quality", "90");
        int value;
        try {
            value = Integer.parseInt(quality);
        } catch (NumberFormatException e) {
            value = 90;
        }
        return value;
    }

    private void setSummaryJpegQuality(Preference pref, int value) {
        pref.setSummary(getString(R.string.pref_compress_jpeg_quality_smry, value));
    }

    private final Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return onSizeChange(preference, newValue);
        }
    };

    /**
     * Null, as for a missing key, counts as empty; an empty value is accepted and shows the
     * default-size summary. Otherwise the number must lie within the override size bounds held by
     * WallpaperToolAdvancedActivity.
     */
    private boolean onSizeChange(Preference pref, Object newValue) {
        if (TextUtils.isEmpty((String) newValue)) {
            pref.setSummary(getString(R.string.pref_wallpaper_size_summary_default));
            return true;
        }
        int value;
        try {
            value = Integer.parseInt((String) newValue);
        } catch (NumberFormatException e) {
            return false;
        }
        if (value < WallpaperToolAdvancedActivity.WALLPAPER_OVERRIDE_SIZE_MIN
                || value > WallpaperToolAdvancedActivity.WALLPAPER_OVERRIDE_SIZE_MAX) {
            return false;
        }
        pref.setSummary(getString(R.string.pref_wallpaper_size_summary_set, value));
        return true;
    }
}
