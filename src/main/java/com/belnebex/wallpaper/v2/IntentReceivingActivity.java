/*
 * Receives shared or sent images and forwards them. It takes the image URI from the launching
 * intent and copies the image into the app's cache file unless the URI already points there. It
 * then starts either the classic or the new UI with the cached URI and finishes itself. A failed
 * copy shows a toast and ends the activity without starting any UI.
 */
package com.belnebex.wallpaper.v2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.WallpaperToolAdvancedActivity;
import com.belnebex.wallpaper.WallpaperToolMainActivity;
import com.belnebex.wallpaper.common.CommonUtil;
import com.belnebex.wallpaper.v2.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * インテントの受け取りを行うアクティビティ。
 */
public class IntentReceivingActivity extends Activity {

	private static final String TAG = "intent-rcv-act";

	/** 共有から起動したときに旧UIの詳細画面を使うかどうかの設定キー */
	private static final String DEF_PREFS_ADVANCED_BY_SHARING = "advanced_by_sharing";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Class.forName loads and initializes AsyncTask on the thread running onCreate; any
			// failure is swallowed so the launch continues.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) { /* ignore */
		}

		Intent intent = getIntent();
		Uri outerUri = ImageUtil.getImageUriFromIntent(intent);

		Uri uri;
		// A URI that already names a cached file is used as is; otherwise old cache files are
		// removed before the new copy is made.
		if (CommonUtil.isUriCachedFile(outerUri)) {
			uri = outerUri;
		} else {
			CommonUtil.removeImageCacheFiles(this);
			uri = copyImageToTempFile(outerUri);
			if (uri == null) { // エラー
				finish();
				return;
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (I2WPreferences.isUseClassicUi(this, prefs)) {
			// With the classic UI, a separate flag picks the advanced or the main classic screen,
			// and it defaults to the main one.
			boolean advancedMode = prefs.getBoolean(DEF_PREFS_ADVANCED_BY_SHARING, false);
			moveToOld(advancedMode, uri);
		} else {
			moveToNew(uri);
		}

		// Every branch reaches finish(), so this activity never remains on the back stack.
		finish();
	}

	/**
	 * 旧UIを表示する。
	 * @param extended
	 * @param uri
	 */
	private void moveToOld(boolean extended, Uri uri) {
		Intent intent = new Intent(this, extended ? WallpaperToolAdvancedActivity.class
				: WallpaperToolMainActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * 新UIを表示する。
	 * @param uri
	 */
	private void moveToNew(Uri uri) {
		Intent intent = new Intent(this, I2WMainActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * 指定された URI の画像を CommonUtil#getImageCacheFile() のファイルにコピーする。
	 *
	 * @param uri 画像の URI。
	 * @return 画像のコピー先URI。コピーに失敗した場合 null。
	 */
	private Uri copyImageToTempFile(Uri uri) {

		File dstFile = null;
		BufferedOutputStream dst = null;
		BufferedInputStream src = null;

		try {
			dstFile = CommonUtil.getImageCacheFile(this);

			dst = new BufferedOutputStream(new FileOutputStream(dstFile));
			src = new BufferedInputStream(this.getContentResolver().openInputStream(uri));

			int val;
			// Copies one byte at a time; the buffered streams keep this from costing one system
			// call per byte.
			while ((val = src.read()) != -1) {
				dst.write(val);
			}
			// Writes the last buffered bytes here, so that a failure is reported below.
			dst.flush();

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught first because it is a subclass of IOException; it
			// gets the unreadable-share message, while other I/O errors get the generic
			// copy-failed message.
			Log.w(TAG, "File not found on copying.", e);
			Toast.makeText(this, R.string.msg_file_cannot_read_with_share, Toast.LENGTH_LONG).show();
			return null;
		} catch (IOException e) {
			Log.w(TAG, "IOE on copying.", e);
			Toast.makeText(this, R.string.msg_image_copy_failed, Toast.LENGTH_LONG).show();
			return null;
		} finally {
			// Both streams are closed in finally on success and failure alike; close errors are
			// ignored because the result is already decided.
			if (src != null) {
				try {
					src.close();
				} catch (IOException e) {}
			}
			if (dst != null) {
				try {
					dst.close();
				} catch (IOException e) {}
			}
		}

		// Reached only after the copy loop and flush complete without an exception; returns a file
		// URI for the cache file.
		return Uri.fromFile(dstFile);
	}
}
