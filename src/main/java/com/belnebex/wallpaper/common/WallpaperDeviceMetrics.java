/*
 * Plain mutable holder of screen and wallpaper measurements with no behaviour of its own; every
 * field stays at zero or false until a setToMetrics call fills it in.
 */
package com.belnebex.wallpaper.common;

/**
 * デバイスの画面と壁紙のサイズです。DeviceUtil / DeviceUtilOld の setToMetrics が値を設定します
 */
public class WallpaperDeviceMetrics {
    public boolean isXLarge;
    public boolean isLargeOrLarger;
    public boolean portrait;
    public int statusBarHeight;
    public int navigationBarHeight;
    public int wpWidth;
    public int wpHeight;
    public int displayWidth;
    public int displayHeight;
    public int physicalDisplayWidth;
    public int physicalDisplayHeight;
    public boolean doesWallpaperManagerReport;
    public int lockWpWidth;
    public int lockWpHeight;
    public boolean hasNavigationBar;
    public boolean hasTransparentNavigationBar;
}
