/*
 * Static image helpers that read pictures through a content URI, pick automatic border colors,
 * size the preview area, paint tiled or mirrored bitmaps onto a Canvas, crop, rotate and save the
 * result. getImageSize reads only the dimensions, and getBitmapWithSize turns those dimensions
 * into a sample size before it hands the work to getResizedBitmap or getBitmap.
 * fillCanvasImageWithFlip delegates to fillCanvasImage when no flip is set and to
 * fillCanvasImageWithFlipWithoutTiling when no tiling is set. croppingImage and rotate recycle the
 * bitmap they are given whenever they build a new one, so callers must switch to the returned
 * bitmap. No state is shared between calls.
 */
package com.belnebex.wallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

final class ImageUtilOld {
	private ImageUtilOld() {
	}

	// 画像領域とプレビュー領域の比率
	private static final double PREVIEW_RATIO_SMALL = 0.75;
	private static final double PREVIEW_RATIO_LARGE = 1.25;

	/**
	 * Prefers the EXTRA_STREAM extra that share intents carry and falls back to the intent's data
	 * URI, returning null when neither is present.
	 */
	public static Uri getImageUriFromIntent(Intent i) {
		Uri u = null;
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			u = (Uri)bundle.get(Intent.EXTRA_STREAM);
		}
		if (u == null) {
			u = i.getData();
		}
		return u;
	}

	/**
	 * With inJustDecodeBounds set, the decoder allocates no pixels and only fills outWidth and
	 * outHeight, which are -1 when the stream cannot be decoded. A null URI is reported as an
	 * IOException so callers handle it with the other read failures.
	 */
	public static ImageSize getImageSize(Context context, Uri imageUri) throws IOException {
		if (imageUri == null) {
			throw new IOException("imageUri is null");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return new ImageSize(options.outWidth, options.outHeight);
	}

	/**
	 * BitmapFactory rounds inSampleSize down to a power of two, so 5 decodes at 1/4 width and
	 * height. ARGB_8888 keeps alpha at 4 bytes per pixel, while RGB_565 drops alpha and uses 2.
	 * The method returns null when the data cannot be decoded.
	 */
	private static Bitmap getResizedBitmap(Context context, Uri imageUri, int inSampleSize, boolean keepColor) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = keepColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(imageUri);
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public static Bitmap getBitmap(Context context, Uri imageUri, boolean keepColor) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = keepColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(imageUri);
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * imageSize must be non-null whenever requestSize is given. Example: image 4000x3000 and
	 * request 1000x1000 give ratios 4.0 and 3.0, so sampleSize 4. Without fullSize it becomes 5,
	 * which the decoder rounds to 4. Example: 2500x1800 with fullSize gives ratios 2.5 and 1.8,
	 * truncated to 2, so the result is 1250x900.
	 */
	public static Bitmap getBitmapWithSize(Uri imageUri, ImageSize imageSize, ImageSize requestSize, boolean fullSize,
			boolean keepColor, Context context) throws IOException {
		int sampleSize = 1;
		if (requestSize == null) {
			if (!fullSize) {
				sampleSize = 2;
			}
		} else {
			if (imageSize.width > requestSize.width && imageSize.height > requestSize.height) {
				double x = ((double)imageSize.width / (double)requestSize.width);
				double y = ((double)imageSize.height / (double)requestSize.height);
				// Truncating the larger ratio keeps the fullSize result at or above the requested
				// size on both axes; adding 1 at 114 pushes it below.
				if (x > y) {
					sampleSize = (int)x;
				} else {
					sampleSize = (int)y;
				}
				if (!fullSize) {
					sampleSize++;
					if (sampleSize < 1) {
						sampleSize = 1;
					}
				}
			} else {
				if (!fullSize) {
					sampleSize = 2;
				}
			}
		}

		Bitmap bm;
		// A sample size of 1 decodes at full resolution.
		if (sampleSize > 1) {
			bm = getResizedBitmap(context, imageUri, sampleSize, keepColor);
		} else {
			bm = getBitmap(context, imageUri, keepColor);
		}
		return bm;
	}

	private static final int AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT = 50;
	/**
	 * Averages 50 random pixels, so repeated calls can return slightly different colors. The
	 * bitmap needs a non-zero width and height, because Random.nextInt rejects 0. Example: an
	 * average of (100,150,200) has value 0.78; lighter scales it to 0.98, and darker cuts
	 * saturation and value by 15%.
	 */
	public static int setAutomaticAverageBorderColor(Bitmap bm, boolean setLighter) {
		Random rand = new Random();

		int R = 0;
		int G = 0;
		int B = 0;

		int bW = bm.getWidth();
		int bH = bm.getHeight();
		int sampleCount = AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT;
		for(int i = 0; i < sampleCount; i++) {
			int x = rand.nextInt(bW);
			int y = rand.nextInt(bH);
			int c = bm.getPixel(x, y);
			// Only the RGB bytes are summed and alpha is ignored; 50 samples of 255 total 12750,
			// well within int range.
			R += ((c >> 16) & 0xFF);
			G += ((c >> 8) & 0xFF);
			B += (c & 0xFF);
		}

		// Integer division truncates each channel average.
		R = R / sampleCount;
		G = G / sampleCount;
		B = B / sampleCount;

		float[] hsv = new float[3];
		Color.RGBToHSV(R, G, B, hsv);
		if (setLighter) {
			hsv[1] *= SATURATION_LIGHTER;
			hsv[2] *= VALUE_LIGHTER;
		} else {
			hsv[1] *= SATURATION_DARKER;
			hsv[2] *= VALUE_DARKER;
		}
		int color = Color.HSVToColor(hsv);
		// Clears the alpha byte, so the result is 0x00RRGGBB.
		return (color & 0xFFFFFF);
	}

	/**
	 * Lighter keeps saturation and raises value by 25%; darker lowers both by 15%.
	 */
	private static final float SATURATION_LIGHTER = 1.00F;
	private static final float SATURATION_DARKER = 0.85F;
	private static final float VALUE_LIGHTER = 1.25F;
	private static final float VALUE_DARKER = 0.85F;

	private static final int AUTOMATIC_MOST_USED_BORDER_SAMPLING_COUNT = 50;
	/**
	 * Returns the RGB value seen most often among 50 random pixels, as 0x00RRGGBB.
	 */
	public static int setAutomaticBGBorderColor(Bitmap bm) {
		Random rand = new Random();

		SparseIntArray sa = new SparseIntArray();

		int bW = bm.getWidth();
		int bH = bm.getHeight();
		int sampleCount = AUTOMATIC_MOST_USED_BORDER_SAMPLING_COUNT;
		for(int i = 0; i < sampleCount; i++) {
			int x = rand.nextInt(bW);
			int y = rand.nextInt(bH);
			int c = bm.getPixel(x, y);
			// Stripping alpha makes pixels that differ only in transparency count as one color.
			c = (c & 0xFFFFFF);
			// SparseIntArray.get returns 0 for a color not yet seen, so the first hit stores 1.
			int cNum = sa.get(c);
			cNum++;
			sa.put(c, cNum);
		}
		int color = 0x00000000;
		int mostNum = 0;
		for (int i = 0; i < sa.size(); i++) {
			int num = sa.valueAt(i);
			// SparseIntArray keeps its keys in ascending order and the strict comparison keeps the
			// first maximum, so on a tie the lower RGB value wins.
			if (num > mostNum) {
				color = sa.keyAt(i);
				mostNum = num;
			}
		}

		return color;
	}

	/**
	 * Portrait: the preview spans the display width at the wallpaper's aspect ratio, capped at
	 * half the display height. Example: display 720x1280 and wallpaper 1440x2560 give 720x1280,
	 * which the cap cuts to 360x640. SMALL then gives 270x480 and LARGE gives 450x800. Landscape:
	 * the width starts at 37.5% of the display width and the height is capped at the full display
	 * height.
	 */
	public static ImageSize getPreviewAreaSize(WallpaperDeviceMetrics deviceMetrics, boolean portrait, WallpaperCreatorOld.PreviewSize prSize) {
		int imgWidth = 0;
		int imgHeight = 0;

		if (portrait) {
			imgWidth = deviceMetrics.displayWidth;
			double ratio = (double)imgWidth / (double)deviceMetrics.wpWidth;
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			imgHeight = (int)((double)deviceMetrics.wpHeight * ratio + 0.5);

			if (imgHeight > (deviceMetrics.displayHeight / 2)) {
				ratio = (double)deviceMetrics.displayHeight / 2.0 / (double)imgHeight;
			} else {
				ratio = 1.0;
			}

			if (prSize == WallpaperCreatorOld.PreviewSize.SMALL) {
				ratio = ratio * PREVIEW_RATIO_SMALL;
			} else if (prSize == WallpaperCreatorOld.PreviewSize.LARGE) {
				ratio = ratio * PREVIEW_RATIO_LARGE;
				// If LARGE would be wider than the display, ratio resets to 1.0 and the
				// half-height cap is dropped as well. Example: wallpaper 1440x1280 on a 720x1280
				// display gives 720x640; 1.25 would make it 900 wide, so 720x640 stays.
				if ((int)((double)imgWidth * ratio) > deviceMetrics.displayWidth) {
					ratio = 1.0;
				}
			}
			if (ratio != 1.0) {
				imgWidth = (int)((double)imgWidth * ratio);
				imgHeight = (int)((double)imgHeight * ratio);
			}
		} else {
			// Example: display 1280x720 and wallpaper 2560x1440 give 480x270, which fits the
			// height. SMALL gives 360x202 and LARGE gives 600x337, with truncation at 262.
			imgWidth = (int)((double)deviceMetrics.displayWidth * 0.375 + 0.5);
			double ratio = (double)imgWidth / (double)deviceMetrics.wpWidth;
			imgHeight = (int)((double)deviceMetrics.wpHeight * ratio + 0.5);

			if (imgHeight > deviceMetrics.displayHeight) {
				ratio = (double)deviceMetrics.displayHeight / (double)imgHeight;
			} else {
				ratio = 1.0;
			}

			if (prSize == WallpaperCreatorOld.PreviewSize.SMALL) {
				ratio = ratio * PREVIEW_RATIO_SMALL;
			} else if (prSize == WallpaperCreatorOld.PreviewSize.LARGE) {
				ratio = ratio * PREVIEW_RATIO_LARGE;
				// Here the ratio is recomputed from the unscaled height, so the result ends
				// exactly at the display height.
				if ((int)((double)imgHeight * ratio) > deviceMetrics.displayHeight) {
					ratio = (double)deviceMetrics.displayHeight / (double)imgHeight;
				}
			}
			if (ratio != 1.0) {
				imgWidth = (int)((double)imgWidth * ratio);
				imgHeight = (int)((double)imgHeight * ratio);
			}
		}
		return new ImageSize(imgWidth, imgHeight);
	}

	/**
	 * Without tiling the bitmap is stretched into bounds. With tiling, the start point steps back
	 * one tile at a time until it reaches 0 or less. Example: left 250 and width 100 give 150, 50,
	 * -50, and tiles are drawn at -50, 50, 150 and onward until the canvas width. bounds needs a
	 * positive width and height, or the step-back loops cannot finish.
	 */
	public static void fillCanvasImage(Canvas canvas, Bitmap bm, Rect bounds, boolean tilingHorizontally, boolean tilingVertically) {
		if (tilingHorizontally == false && tilingVertically == false) {
			canvas.drawBitmap(bm, null, bounds, null);
			return;
		}

		if (bounds == null) {
			// A null bounds means one tile is the bitmap's own size, starting at the origin.
			bounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		}
		int cW = canvas.getWidth();
		int cH = canvas.getHeight();
		int iH = bounds.bottom - bounds.top;
		int iW = bounds.right - bounds.left;
		int y = bounds.top;
		int x = bounds.left;
		if (tilingVertically) {
			while(y > 0) {
				y -= iH;
			}
		}
		if (tilingHorizontally) {
			while(x > 0) {
				x -= iW;
			}
		}
		while(y < cH) {
			int rectCol = x;
			while(rectCol < cW) {
				Rect r = new Rect(rectCol, y, rectCol + iW, y + iH);
				canvas.drawBitmap(bm, null, r, null);
				rectCol += iW;
				// An axis without tiling keeps its bounds position and is drawn once.
				if (!tilingHorizontally) {
					break;
				}
			}
			y += iH;
			if (!tilingVertically) {
				break;
			}
		}
	}

	/**
	 * Each tile is drawn mirrored by a negative scale. With flipAlternately set, the flip
	 * alternates from tile to tile along each enabled axis; without it, every tile is flipped the
	 * same way. Flip off on both axes falls back to plain tiling, and tiling off on both axes draws
	 * a single flipped image.
	 */
	public static void fillCanvasImageWithFlip(Canvas canvas, Bitmap imgBmp, Rect bounds,
			boolean tilingHorizontally, boolean tilingVertically, boolean flipHorizontally, boolean flipVertically,
			boolean flipAlternately) {

		if (flipHorizontally == false && flipVertically == false) {
			fillCanvasImage(canvas, imgBmp, bounds, tilingHorizontally, tilingVertically);
			return;
		}
		if (tilingHorizontally == false && tilingVertically == false) {
			fillCanvasImageWithFlipWithoutTiling(canvas, imgBmp, bounds, flipHorizontally, flipVertically);
			return;
		}

		if (bounds == null) {
			bounds = new Rect(0, 0, imgBmp.getWidth(), imgBmp.getHeight());
		}
		int cW = canvas.getWidth();
		int cH = canvas.getHeight();
		int iH = bounds.bottom - bounds.top;
		int iW = bounds.right - bounds.left;
		int y = bounds.top;
		int x = bounds.left;
		if (tilingVertically) {
			while(y > 0) {
				y -= iH;
			}
		}
		if (tilingHorizontally) {
			while(x > 0) {
				x -= iW;
			}
		}

		float ratioLR = 1.0f;
		float ratioUD = 1.0f;
		float r = 1.0f;
		// One uniform factor keeps the bitmap's aspect ratio; only the longer side of bounds is
		// matched exactly. Example: bounds 400x300 and bitmap 200x200 give 2.0.
		if (imgBmp.getWidth() != bounds.width() || imgBmp.getHeight() != bounds.height()) {
			if (bounds.width() > bounds.height()) {
				r = (float)bounds.width() / imgBmp.getWidth();
			} else {
				r = (float)bounds.height() / imgBmp.getHeight();
			}
			ratioLR = r;
			ratioUD = r;
		}

		boolean fV = flipVertically;
		while(y < cH) {
			int rectCol = x;
			// fH is reset at the start of every row, so each row begins with the same horizontal
			// flip, while fV carries from row to row.
			boolean fH = flipHorizontally;
			while(rectCol < cW) {
				Matrix m = new Matrix();
				float ratioX;
				float ratioY;
				if (fH) {
					ratioX = -ratioLR;
				} else {
					ratioX = ratioLR;
				}
				if (fV) {
					ratioY = -ratioUD;
				} else {
					ratioY = ratioUD;
				}
				m.preScale(ratioX, ratioY);
				// A negative scale mirrors the image into the range -width..0, and adding the
				// bounds width moves it back into the cell. Example: a cell at x=100 that is 200
				// wide spans 100..300.
				m.postTranslate(rectCol + (fH ? bounds.width() : 0), y + (fV ? bounds.height() : 0));
				canvas.drawBitmap(imgBmp, m, null);
				rectCol += iW;
				// flipAlternately alone never starts a flip: with flipHorizontally false, fH stays
				// false.
				fH = (!flipAlternately && flipHorizontally) || (flipAlternately && flipHorizontally && fH == false);
				if (!tilingHorizontally) {
					break;
				}
			}
			y += iH;
			fV = (!flipAlternately && flipVertically) || (flipAlternately && flipVertically && fV == false);
			if (!tilingVertically) {
				break;
			}
		}
	}

	/**
	 * Draws one image at the bounds origin, so bounds must be non-null. When the sizes match, only
	 * a ±1 scale is applied; otherwise the uniform factor is taken from the longer side of bounds.
	 */
	private static void fillCanvasImageWithFlipWithoutTiling(Canvas canvas, Bitmap imgBmp, Rect bounds,
			boolean flipHorizontally, boolean flipVertically) {

		Matrix m = new Matrix();
		if (imgBmp.getWidth() == bounds.width() && imgBmp.getHeight() == bounds.height()) {
			float ratioX;
			float ratioY;
			ratioX = flipHorizontally ? -1 : 1;
			ratioY = flipVertically ? -1 : 1;
			m.preScale(ratioX, ratioY);
		} else {
			float ratio = 1.0f;
			float ratioX;
			float ratioY;

				if (bounds.width() > bounds.height()) {
					ratio = (float)bounds.width() / imgBmp.getWidth();
				} else {
					ratio = (float)bounds.height() / imgBmp.getHeight();
				}
				ratioX = flipHorizontally ? -ratio : ratio;
				ratioY = flipVertically ? -ratio : ratio;
				m.preScale(ratioX, ratioY);
		}

		m.postTranslate(bounds.left + (flipHorizontally ? bounds.width() : 0), bounds.top + (flipVertically ? bounds.height() : 0));
		canvas.drawBitmap(imgBmp, m, null);
	}

	/**
	 * Writes the bitmap as PNG when it has alpha and as JPEG otherwise, into a wallpaper folder on
	 * external storage. A failed write deletes the partial file, and the image can then be
	 * registered with MediaStore. Every outcome is reported only by a toast. The name has
	 * one-second resolution, so two saves in the same second write to the same path.
	 */
	public static void saveImage(Context context, Bitmap imgBmp, boolean existAlpha, int jpegQuality, boolean saveToStorage) {
		File f = null;
		boolean compressSuccess = false;
		long curTime = System.currentTimeMillis();
		String fName = "wallpaper-" + DateFormat.format("yyyyMMdd-kkmmss", curTime).toString()
						+ (existAlpha ? ".png" : ".jpg");

		File storageDir = Environment.getExternalStorageDirectory();
		String pathStr = null;
		if (storageDir != null) {
			pathStr = storageDir.getAbsolutePath();
		} else {
			pathStr = "/mnt/sdcard";
		}
		String dirPath = pathStr + "/wallpaper";
		String filePath = dirPath + "/" + fName;

		BufferedOutputStream outStream = null;
		try {
			f = new File(dirPath);
			// mkdir returns false both when the folder already exists and when creation fails, so
			// isDirectory tells the two apart. Only the last level is created.
			boolean isMkdir = f.mkdir();
			if (isMkdir == false) {
				if (f.isDirectory() == false) {
					throw new IOException("Directory creation failed.");
				}
			}

			outStream = new BufferedOutputStream(new FileOutputStream(filePath));
			if (existAlpha) {
				// PNG is lossless, so the quality value is not used; jpegQuality applies only to
				// JPEG.
				compressSuccess = imgBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			} else {
				compressSuccess = imgBmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStream);
			}
			if (!compressSuccess) {
				Toast.makeText(context, R.string.msg_failed_compress, Toast.LENGTH_LONG).show();
				// Returning here still runs the finally block, which deletes the file because
				// compressSuccess is false.
				return;
			}
		} catch (IOException ex) {
			Toast.makeText(context, R.string.msg_failed_save_image, Toast.LENGTH_LONG).show();
			return;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ex) {
					// The last buffered bytes were not written, so the file is incomplete.
					compressSuccess = false;
				}
			}
			// Removes the incomplete file. When the folder step threw, no file exists and the
			// delete does nothing.
			if (!compressSuccess) {
				f = new File(filePath);
				f.delete();
			}
		}
		if (!compressSuccess) {
			Toast.makeText(context, R.string.msg_failed_save_image, Toast.LENGTH_LONG).show();
			return;
		}
		if (saveToStorage == false) {
			Toast.makeText(context, R.string.msg_save_complete, Toast.LENGTH_LONG).show();
			return;
		}
		// length() returns 0 for a missing file, and in that case SIZE is left out.
		long len = new File(filePath).length();

		ContentValues values = new ContentValues(7);
		values.put(Media.TITLE, fName);
		values.put(Media.DISPLAY_NAME, fName);
		values.put(Media.DESCRIPTION, "made by wallpaper tool");
		values.put(Media.DATE_TAKEN, curTime);
		values.put(Media.MIME_TYPE, existAlpha ? "image/png" : "image/jpeg");
		// DATA holds the absolute path that the new media row points to.
		values.put(Media.DATA, filePath);
		if (len > 0) {
			values.put(Media.SIZE, len);
		}
		try {
			// Only IllegalStateException and IllegalArgumentException are caught; the file stays
			// on disk if the insert fails.
			context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalStateException ex) {
			Toast.makeText(context, R.string.msg_failed_save_image_content_resolver, Toast.LENGTH_LONG).show();
			return;
		} catch (IllegalArgumentException ex) {
			Toast.makeText(context, R.string.msg_failed_save_image_content_resolver, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context, R.string.msg_save_complete, Toast.LENGTH_LONG).show();
	}


	/**
	 * Copies the inner region at 1:1 into a new bitmap. Example: 1000x800 with borders 10, 20, 30,
	 * 40 gives 960x740 from source rect (10,20,970,760). Borders that leave no width or height
	 * make createBitmap throw. The input is recycled, so callers must not use it again.
	 */
	public static Bitmap croppingImage(Bitmap inputImage, int borderLeft, int borderUp, int borderRight, int borderDown, boolean keepColor) {
		Bitmap outputImage = Bitmap.createBitmap(inputImage.getWidth() - (borderLeft + borderRight),
				inputImage.getHeight() - (borderUp + borderDown),
				keepColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(outputImage);
		Rect src = new Rect(borderLeft, borderUp,
				inputImage.getWidth() - borderRight, inputImage.getHeight() - borderDown);
		Rect dst = new Rect(0, 0, outputImage.getWidth(), outputImage.getHeight());
		canvas.drawBitmap(inputImage, src, dst, null);
		inputImage.recycle();
		return outputImage;
	}

	/**
	 * LEFT turns 90° counterclockwise, RIGHT clockwise, and INVERSION by 180°. Quarter turns swap
	 * width and height, and filtering smooths the resampled pixels. Any other value returns the
	 * same bitmap without recycling it; rotated cases recycle the source.
	 */
	public static Bitmap rotate(Bitmap srcImg, WallpaperParamsOld.Rotation rtt) {
		boolean recycle = false;
		Bitmap rotateImg = null;
		Matrix m = new Matrix();
		switch (rtt) {
		case LEFT:
			m.postRotate(-90f);
			recycle = true;
			break;
		case RIGHT:
			m.postRotate(90f);
			recycle = true;
			break;
		case INVERSION:
			m.postRotate(180f);
			recycle = true;
			break;
		default:
			rotateImg = srcImg;
			break;
		}
		if (recycle) {
			rotateImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), m, true);
			srcImg.recycle();
		}
		return rotateImg;
	}

	/**
	 * Multiplies before dividing. Example: 100 at 720 scaled to 1080 gives 150.
	 */
	public static double scaleByRatio(double original, double srcResolution, double destResolution) {
		return (original * destResolution / srcResolution);
	}
}
