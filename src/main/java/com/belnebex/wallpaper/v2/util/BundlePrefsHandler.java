/*
 * Reads and writes typed values under keys looked up from string resources, using whichever single
 * store the constructor was given. Writes go to the SharedPreferences.Editor when one was given
 * and otherwise to the Bundle. Reads come from the SharedPreferences when given and otherwise from
 * the Bundle. Enums are stored as their name() string and resolved back through getString, so
 * putEnum and getEnum share one key and format. The class never commits or applies the editor, so
 * the caller must do that after writing.
 */
package com.belnebex.wallpaper.v2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

/**
 * 文字列リソースをキーとして、Bundle・SharedPreferences・SharedPreferences.Editorへの値の読み書きをまとめる
 */
public class BundlePrefsHandler
{

    /**
     * Used only to turn each key resource id into its string key.
     */
    @NonNull
    private final Context mContext;
    /**
     * Each constructor sets exactly one of the three stores, and the other two stay null.
     */
    @Nullable
    private      Bundle  mBundle;
    @Nullable
    private      SharedPreferences.Editor mEditor;
    @Nullable
    private SharedPreferences mSharedPreferences;

    public BundlePrefsHandler(@NonNull Context context, @NonNull SharedPreferences sharedPreferences)
    {
        mContext = context;
        mSharedPreferences = sharedPreferences;
    }

    public BundlePrefsHandler(@NonNull Context context, @NonNull SharedPreferences.Editor editor)
    {
        mContext = context;
        mEditor = editor;
    }

    public BundlePrefsHandler(@NonNull Context context, @NonNull Bundle bundle)
    {
        mContext = context;
        mBundle = bundle;
    }

    public void putInt(@StringRes int keyRes, int value)
    {
        String key = mContext.getString(keyRes);
        // The editor is checked first and the bundle is used otherwise; every put method repeats
        // this same dispatch.
        if(mEditor != null) mEditor.putInt(key, value);
        else mBundle.putInt(key, value);
    }

    public void putString(@StringRes int keyRes, String value)
    {
        String key = mContext.getString(keyRes);
        if(mEditor != null) mEditor.putString(key, value);
        else mBundle.putString(key, value);
    }

    public void putBoolean(@StringRes int keyRes, boolean value)
    {
        String key = mContext.getString(keyRes);
        if(mEditor != null) mEditor.putBoolean(key, value);
        else mBundle.putBoolean(key, value);
    }

    public void putFloat(@StringRes int keyRes, float value)
    {
        String key = mContext.getString(keyRes);
        if(mEditor != null) mEditor.putFloat(key, value);
        else mBundle.putFloat(key, value);
    }

    public void putEnum(@StringRes int keyRes, Enum<?> value)
    {
        // A null enum is passed on as a null string, and getEnum returns its default when the
        // stored name reads back as null.
        putString(keyRes, value == null ? null : value.name());
    }

    public int getInt(@StringRes int keyRes, int defaultValue)
    {
        String key = mContext.getString(keyRes);
        // Each getter prefers the SharedPreferences and falls back to the bundle, with the key
        // built from the same resource id.
        return mSharedPreferences != null ? mSharedPreferences.getInt(key, defaultValue) : mBundle.getInt(key, defaultValue);
    }

    public String getString(@StringRes int keyRes, String defaultValue)
    {
        String key = mContext.getString(keyRes);
        if(mSharedPreferences != null) return mSharedPreferences.getString(key, defaultValue);

        // A missing key and a stored null both end up as defaultValue here.
        String value = mBundle.getString(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(@StringRes int keyRes, boolean defaultValue)
    {
        String key = mContext.getString(keyRes);
        return mSharedPreferences != null ? mSharedPreferences.getBoolean(key, defaultValue) : mBundle.getBoolean(key, defaultValue);
    }

    public float getFloat(@StringRes int keyRes, float defaultValue)
    {
        String key = mContext.getString(keyRes);
        return mSharedPreferences != null ? mSharedPreferences.getFloat(key, defaultValue) : mBundle.getFloat(key, defaultValue);
    }

    /**
     * SharedPreferencesやBundleからEnumの値を読み出す<br>
     * {@link #getString(int, String)}で名前を取得し、キーがないか名前が一致しない場合はデフォルト値を使う
     *
     * @param type         取得先のenumの型
     * @param keyRes       キーです
     * @param defaultValue デフォルト値
     * @param <T>          Enumの型
     * @return Enumまたはデフォルト値
     */
    public <T extends Enum<T>> T getEnum(Class<T> type, @StringRes int keyRes, T defaultValue)
    {
        String name = getString(keyRes, null);
        if(name == null) return defaultValue;

        try
        {
            // Enum.valueOf matches the exact, case-sensitive constant name, so a stored "foo" does
            // not resolve to a constant FOO.
            return Enum.valueOf(type, name);
        }
        catch(IllegalArgumentException e)
        {
            return defaultValue;
        }
    }

}
