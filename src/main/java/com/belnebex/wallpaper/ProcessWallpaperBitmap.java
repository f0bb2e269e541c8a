package com.belnebex.wallpaper;

import android.graphics.Bitmap;

/**
 * Single-method callback that receives a bitmap and an int phase value.
 */
public interface ProcessWallpaperBitmap {
	public abstract void process(Bitmap bitmap, int phase);
}
