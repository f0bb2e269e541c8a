package com.belnebex.wallpaper;

import android.graphics.Bitmap;

/**
 * Single-method callback that receives the built bitmap, or null and the id of a toast message
 * (0 when there is none).
 */
public interface ProcessWallpaperBitmap {
	public abstract void process(Bitmap bitmap, int toastMessageId);
}
