/*
 * Static helpers that load images from content URIs, turn them upright, pick border colors, draw
 * them onto a canvas with optional tiling and flipping, and save bitmaps to external storage.
 * getImageSizeAndOrientation returns the image size and orientation, read from MediaStore or from
 * EXIF for file URIs. getBitmapForSize takes that size and orientation, picks a sample size, and
 * decodes through getResizedBitmap or getBitmap. Both of those pass the decoded bitmap to
 * rotateToOriginal. rotate and cropImage recycle their source bitmap, so callers keep only the
 * returned one. The class keeps no state between calls.
 */
package com.belnebex.wallpaper.v2.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.exifinterface.media.ExifInterface;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.v2.WallpaperParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * 画像に関する処理.@n
 */
public final class ImageUtil {
    private static final String TAG = "image-util";
    private static final String URI_FILE_SCHEME = "file";
    /**
     * Number of random pixels averaged by setAutomaticAverageBorderColor; with 50 samples each
     * channel sum stays at most 50 * 255 = 12750, far from int overflow.
     */
    private static final int AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT = 50;
    /**
     * Number of random pixels whose RGB values are tallied by setAutomaticBGBorderColor.
     */
    private static final int AUTOMATIC_MOST_USED_BORDER_SAMPLING_COUNT = 50;

    /**
     * HSV value multipliers: lighter raises brightness by a quarter, darker lowers it by 15%.
     */
    private static final float VALUE_LIGHTER = 1.25f;
    private static final float VALUE_DARKER = 0.85f;

    /**
     * Saturation multipliers; the lighter case leaves saturation unchanged.
     */
    private static final float SATURATION_LIGHTER = 1.0f;
    private static final float SATURATION_DARKER = 0.85f; // same as VALUE_DARKER

    /**
     * Only static members; the class is not meant to be instantiated.
     */
    private ImageUtil() {
    }

    /**
     * share等で呼び出した際のintentからimageのuriを取得して返す.
     */
    public static Uri getImageUriFromIntent(final Intent intent) {
        // Share intents carry the image in EXTRA_STREAM; when that extra is absent or null the
        // intent's data URI is returned instead, which may itself be null.
        Bundle extra = intent.getExtras();
        final Uri uri = extra != null ? (Uri) extra.get(Intent.EXTRA_STREAM) : null;
        return uri == null ? intent.getData() : uri;
    }

    /**
     * {@link SizeAndOrientation SizeAndOrientation}を返す.@n
     * 向きが90, 270度の場合は幅と高さは入れ替えて格納する.
     * @param ctx ctx
     * @param imageUri uri
     * @return 画像サイズと向き
     * @throws IOException when queryError/fileNotFound
     */
    public static SizeAndOrientation getImageSizeAndOrientation(final Context ctx, final Uri imageUri) throws IOException {
        // A null URI is reported as IOException so callers handle it like an unreadable image.
        if (imageUri == null) {
            throw new IOException("imageUri is null");
        }

        final int orientation = getOrientation(ctx, imageUri);

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the header is decoded, so no pixels are allocated; the dimensions land in
        // outWidth/outHeight, which BitmapFactory leaves at -1 when the stream cannot be decoded.
        opt.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            is = ctx.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // The stream is closed even when decoding throws.
            if (is != null) {
                is.close();
            }
        }
        final Point size = new Point(opt.outWidth, opt.outHeight);

        // For 90 or 270 degrees the dimensions are swapped so the size describes the upright
        // image, e.g. a stored 4000x3000 image with orientation 90 yields (3000, 4000).
        return new SizeAndOrientation(isLeftOrRight(orientation)
                ? new Point(size.y, size.x) : size, orientation);
    }

    /**
     * MediaStore's ORIENTATION column is asked first; a query that throws is logged and treated
     * like a missing cursor. EXIF is read only when there is no cursor and the URI uses the file
     * scheme. The result always passes through normalizeOrientation, so it is 0, 90, 180 or 270.
     */
    private static int getOrientation(final Context ctx, final Uri imageUri) {
        final ContentResolver cr = ctx.getContentResolver();
        int orientation = 0;

        Cursor c = null;
        try {
            c = MediaStore.Images.Media.query(
                    cr, imageUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Exception in getting orientation. Ignore.", e);
        } catch (SQLiteException e) {
            Log.w(TAG, "Exception in getting orientation. Ignore.", e);
        }
        if (c != null) {
            // A cursor with no rows or no columns keeps 0 and does not fall back to EXIF.
            if (c.moveToFirst() && c.getColumnCount() > 0) {
                try {
                    orientation = c.getInt(0);
                } catch (Exception e) {
                    // 取得に失敗した場合は0のまま
                }
            }
            c.close();
        } else {
            // Other schemes without a cursor keep 0, since only a file path can be handed to
            // ExifInterface here.
            if (URI_FILE_SCHEME.equals(imageUri.getScheme())) {
                String fnTmp = imageUri.getPath();
                if (fnTmp != null) {
                    orientation = getOrientationFromExif(new File(fnTmp));
                }
            }
        }
        return normalizeOrientation(orientation);
    }

    /**
     * Only the three rotation tags map to degrees. Every other value yields 0, including the
     * mirrored and transposed tags, a missing tag (defaulted to NORMAL) and an unreadable file.
     */
    private static int getOrientationFromExif(final File imageFile) {
        int orientation = 0;

        try {
            final ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            final int exifOrientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                break;
            }
        } catch (IOException e) {
            // ignore;
        }
        return orientation;
    }

    /**
     * Wraps into [0, 360) and rounds down to a multiple of 90, e.g. -30 becomes 330, then 330 - 60
     * = 270; 100 becomes 90.
     */
    private static int normalizeOrientation(int orientation) {
        while (orientation < 0) {
            orientation += 360;
        }
        orientation %= 360;
        orientation -= orientation % 90;
        return orientation;
    }

    /**
     * Decodes with inSampleSize set to sizeDivideRate, so each side shrinks by about that factor;
     * BitmapFactory rounds the value down to a power of two. RGB_565 uses half the memory of
     * ARGB_8888 but has no alpha. Returns null when the stream cannot be decoded.
     */
    private static Bitmap getResizedBitmap(final Context ctx, final Uri imageUri, final int orientation, final int sizeDivideRate, final boolean allocateWith32Bits)
            throws IOException {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sizeDivideRate;
        opt.inPreferredConfig = allocateWith32Bits ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        InputStream is = null;
        Bitmap loaded = null;
        try {
            is = ctx.getContentResolver().openInputStream(imageUri);
            loaded = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return loaded != null ? rotateToOriginal(loaded, orientation) : null;
    }

    /**
     * Expects a normalized orientation: 90 turns the bitmap clockwise (RIGHT) and 270
     * counter-clockwise (LEFT). For 0 the same bitmap comes back; otherwise rotate recycles the
     * input.
     */
    private static Bitmap rotateToOriginal(final Bitmap bMap, final int orientation) {
        if (orientation == 0) {
            return bMap;
        }
        WallpaperParams.Rotation rot = WallpaperParams.Rotation.NONE;
        rot = orientation == 90 ? WallpaperParams.Rotation.RIGHT : rot;
        rot = orientation == 180 ? WallpaperParams.Rotation.INVERSION : rot;
        rot = orientation == 270 ? WallpaperParams.Rotation.LEFT : rot;
        return ImageUtil.rotate(bMap, rot);
    }

    /**
     * Full-resolution decode with the same orientation correction as getResizedBitmap, but without
     * inSampleSize; returns null when decoding fails.
     */
    public static Bitmap getBitmap(final Context ctx, final Uri imageUri, final int orientation,
                                   final boolean allocateWith32Bits)
            throws IOException {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = allocateWith32Bits ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        InputStream is = null;
        Bitmap bMap = null;
        try {
            is = ctx.getContentResolver().openInputStream(imageUri);
            bMap = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return bMap != null ? rotateToOriginal(bMap, orientation) : null;
    }

    /**
     * 指定されたサイズに収まるように画像を取り出す.{@code fitSize}が{@code null}の場合は{@code preferHQ}の値により
     * 縮小せずに、もしくは1/2に縮小して画像を読み込む.
     * @param imageUri image to read
     * @param orientation  image orientation in degrees (0 / 90 / 180 / 270)
     * @param originalSize original image size
     * @param fitSize  size
     * @param preferHQ  {@code true} to prefer HQ (less downsampling)
     * @param allocateWith32Bits {@code true} to decode with {@link Bitmap.Config#ARGB_8888}
     * @param ctx context
     * @return image
     * @throws IOException when file error
     */
    public static Bitmap getBitmapForSize(final Uri imageUri, final int orientation, final Point originalSize, final Point fitSize,
                                          boolean preferHQ, final boolean allocateWith32Bits, Context ctx)
            throws IOException {
        // Becomes the sample size; a value of 1 or less leads to a full-size decode.
        int reduceSizeTimesInt = 0;
        if (fitSize == null) {
            reduceSizeTimesInt = preferHQ ? 1 : 2;
        } else if (originalSize.x > fitSize.x && originalSize.y > fitSize.y) {
            final double reduceSizeTimes1 = ((double) originalSize.x) / fitSize.x;
            final double reduceSizeTimes2 = ((double) originalSize.y) / fitSize.y;
            final double reduceSizeTimes = reduceSizeTimes1 > reduceSizeTimes2 ? reduceSizeTimes1 : reduceSizeTimes2;
            reduceSizeTimesInt = ((int) reduceSizeTimes);
            // Without preferHQ the factor is raised by one for a smaller bitmap, so the 4000x3000
            // example becomes 5. With preferHQ a ratio of 1.5 truncates to 1 and gives a full-size
            // decode.
            if (!preferHQ) {
                ++reduceSizeTimesInt;
                reduceSizeTimesInt = (reduceSizeTimesInt < 1) ? 1 : reduceSizeTimesInt;
            }
        } else {
            // At least one side already fits: decode at full size, or at half size when quality is
            // not preferred.
            reduceSizeTimesInt = preferHQ ? 1 : 2;
        }
        Bitmap bMap = null;
        if (reduceSizeTimesInt > 1) {
            bMap = getResizedBitmap(ctx, imageUri, orientation, reduceSizeTimesInt, allocateWith32Bits);
        } else {
            bMap = getBitmap(ctx, imageUri, orientation, allocateWith32Bits);
        }
        return bMap;
    }

    /**
     * Samples 50 random pixels, possibly repeating positions, and averages each RGB channel with
     * integer division. It then scales saturation and value in HSV. The bitmap must be non-empty,
     * since Random.nextInt rejects a bound of 0. The result differs between calls because the
     * sample positions are random.
     */
    public static int setAutomaticAverageBorderColor(final Bitmap bMap,
        final boolean setLighter) {
        final Random rnd = new Random();
        final int bitmapWidth = bMap.getWidth();
        final int bitmapHeight = bMap.getHeight();

        int rAve = 0, gAve = 0, bAve = 0;
        for (int i = 0; i < AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT; ++i) {
            final int color = bMap.getPixel(rnd.nextInt(bitmapWidth), rnd.nextInt(bitmapHeight));
            rAve += (color >> 16) & 0xff;
            gAve += (color >>  8) & 0xff;
            bAve += (color >>  0) & 0xff;
        }
        // Integer division truncates, e.g. red samples summing to 6400 give 6400 / 50 = 128.
        rAve = rAve / AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT;
        gAve = gAve / AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT;
        bAve = bAve / AUTOMATIC_AVERAGE_BORDER_SAMPLING_COUNT;

        final float[] hsv = new float[3];
        Color.RGBToHSV(rAve, gAve, bAve, hsv);
        if (setLighter) {
            hsv[1] = hsv[1] * SATURATION_LIGHTER;
            hsv[2] = hsv[2] * VALUE_LIGHTER;
        } else {
            hsv[1] = hsv[1] * SATURATION_DARKER;
            hsv[2] = hsv[2] * VALUE_DARKER;
        }
        // HSVToColor returns an opaque color; the mask drops that alpha byte and leaves a 24-bit
        // RGB value.
        return Color.HSVToColor(hsv) & 0xffffff;
    }

    /**
     * Returns the most frequent RGB value, alpha masked off, among 50 random pixel samples.
     * SparseIntArray keeps its keys in ascending order and a count must be strictly larger to win,
     * so a tie goes to the numerically smallest color. At least one sample always exists, so the
     * first entry always replaces the initial 0.
     */
    public static int setAutomaticBGBorderColor(
        final Bitmap bMap) {
        final Random rnd = new Random();
        final SparseIntArray count = new SparseIntArray();
        int resultColor = 0;
        final int bitmapWidth = bMap.getWidth();
        final int bitmapHeight = bMap.getHeight();

        for (int i = 0; i < AUTOMATIC_MOST_USED_BORDER_SAMPLING_COUNT; ++i) {
            final int colorKey = bMap.getPixel(rnd.nextInt(bitmapWidth), rnd.nextInt(bitmapHeight)) & 0xffffff;
            // get returns 0 for a missing key, so a color's first sighting stores 1.
            count.put(colorKey, count.get(colorKey) + 1);
        }
        int mostUsedCount = 0;
        for (int i = 0; i < count.size(); i++) {
            final int countNum = count.valueAt(i);
            if (countNum > mostUsedCount) {
                mostUsedCount = countNum;
                resultColor = count.keyAt(i);
            }
        }
        return resultColor;
    }

    /**
     *@param tileHorizontal 横方向に繰り返す
     *@param tileVertical 縦方向に繰り返す
     */
    public static void fillCanvasImage(final Canvas canvas, final Bitmap bMap, final Rect imagePosition, final boolean tileHorizontal, final boolean tileVertical) {
        // Without tiling the bitmap is drawn once, stretched into imagePosition.
        if (!tileHorizontal && !tileVertical) {
            // タイルしない
            canvas.drawBitmap(bMap, null, imagePosition, null);
            return;
        }

        // A null position means the bitmap's own size placed at the origin.
        final Rect imagePos = imagePosition == null ? new Rect(0, 0, bMap.getWidth(), bMap.getHeight()) : imagePosition;
        // タイルする
        final int canvasH = canvas.getHeight();
        final int canvasW = canvas.getWidth();
        final int imageH = imagePos.bottom - imagePos.top;
        final int imageW = imagePos.right - imagePos.left;

        // (x, y)から描画を開始させる
        int y = imagePos.top;
        int x = imagePos.left;

        // ループ回数削減のため調整
        if (tileVertical) {
            while (y > 0) {
                y -= imageH;
            }
        }
        if (tileHorizontal) {
            while (x > 0) {
                x -= imageW;
            }
        }
        // Saved so each row restarts at the same x.
        final int startX = x;

        // (x, y)から順番に描画
        while (y < canvasH) {
            while (x < canvasW) {
                // (x, y)に位置に描画
                final Rect rect = new Rect(x, y, x + imageW, y + imageH);
                canvas.drawBitmap(bMap, null, rect, null);

                // 描画位置を更新
                x += imageW;

                // 横方向に繰り返さない場合は抜ける
                if (!tileHorizontal) {
                    break;
                }
            }

            // 描画位置(x)を戻してyを更新
            x = startX;
            y += imageH;

            // 縦方向に繰り返さない場合は抜ける
            if (!tileVertical) {
                break;
            }
        }
    }

    /**
     * Without any flip it delegates to fillCanvasImage, and without tiling to
     * fillCanvasWithFlipNoTiling. Otherwise each tile is drawn through its own Matrix. With
     * effectFlipMirror the flip alternates from tile to tile, so neighbouring tiles mirror each
     * other.
     */
    public static void fillCanvasImageWithFlip(final Canvas canvas, final Bitmap bMap, final Rect imagePosition, final boolean tileHorizontal, final boolean tileVertical,
            final boolean flipHorizontal, final boolean flipVertical, final boolean effectFlipMirror) {
        if (!flipHorizontal && !flipVertical) {
            fillCanvasImage(canvas, bMap, imagePosition, tileHorizontal, tileVertical);
            return;
        }
        if (!tileHorizontal && !tileVertical) {
            fillCanvasWithFlipNoTiling(canvas, bMap, imagePosition, flipHorizontal, flipVertical);
            return;
        }

        // タイルする&反転
        final Rect imagePos = imagePosition == null ? new Rect(0, 0, bMap.getWidth(), bMap.getHeight()) : imagePosition;
        final int canvasH = canvas.getHeight();
        final int canvasW = canvas.getWidth();
        final int imageH = imagePos.bottom - imagePos.top;
        final int imageW = imagePos.right - imagePos.left;

        // (x, y)から描画を開始させる
        int y = imagePos.top;
        int x = imagePos.left;

        // ループ回数削減のため調整
        if (tileVertical) {
            while (y > 0) {
                y -= imageH;
            }
        }
        if (tileHorizontal) {
            while (x > 0) {
                x -= imageW;
            }
        }
        final int startX = x;

        // One uniform zoom comes from the destination's longer side, e.g. a 200x100 bitmap in a
        // 400x150 position gives 400 / 200 = 2.0; the shorter side is not matched separately.
        float effectiveZoom = 1.0f;
        if (bMap.getWidth() != imagePos.width() || bMap.getHeight() != imagePos.height()) {
            // 画像サイズと展開先のサイズが違う場合は拡大率を求める
            effectiveZoom = imagePos.width() > imagePos.height() ? (float)imagePos.width()  / bMap.getWidth()
                                                                 : (float)imagePos.height() / bMap.getHeight();
        }

        // (x, y)から順番に描画
        boolean reverseY = flipVertical;
        while (y < canvasH) {
            // Each row restarts with the requested horizontal flip.
            boolean reverseX = flipHorizontal;
            while (x < canvasW) {
                final Matrix matrix = new Matrix();
                final float scaleX = reverseX ? -effectiveZoom :  effectiveZoom;
                final float scaleY = reverseY ? -effectiveZoom : effectiveZoom;

                // Scale about the origin first, then translate. A negative scale places the image
                // in [-w, 0], so adding the width (or height) moves it back onto [x, x + w].
                matrix.preScale(scaleX, scaleY);
                matrix.postTranslate(x + (reverseX ? imagePos.width() : 0),
                                     y + (reverseY ? imagePos.height() : 0));
                // After this draw reverseX advances. Without mirroring every tile keeps
                // flipHorizontal; with it the flag toggles along the row (flipped, normal,
                // flipped, ...). It stays false whenever flipHorizontal is false.
                canvas.drawBitmap(bMap, matrix, null);

                // 描画位置を更新
                x += imageW;

                // 横方向反転
                reverseX = (!effectFlipMirror && flipHorizontal) ||
                           ( effectFlipMirror && flipHorizontal && !reverseX);
                // 横方向に繰り返さない場合は抜ける
                if (!tileHorizontal) {
                    break;
                }
            }

            // 描画位置(x)を戻してyを更新
            x = startX;
            // reverseY then follows the same rule per row as reverseX does per tile, alternating
            // only with effectFlipMirror.
            y += imageH;

            // 縦方向反転
            reverseY = (!effectFlipMirror && flipVertical) ||
                       ( effectFlipMirror && flipVertical && !reverseY);
            // 縦方向に繰り返さない場合は抜ける
            if (!tileVertical) {
                break;
            }
        }
    }

    /**
     * Draws one flipped copy at imagePosition, which must be non-null here. Equal sizes use a
     * scale of ±1; otherwise the same longer-side zoom as the tiled path applies. On a flipped
     * axis the translation adds the destination width or height so the mirrored image lands back
     * inside the rectangle.
     */
    private static void fillCanvasWithFlipNoTiling(final Canvas canvas, final Bitmap bMap, final Rect imagePosition, final boolean flipHorizontal, final boolean flipVertical) {
        // タイルしない&反転する
        final Matrix matrix = new Matrix();
        if (bMap.getWidth() == imagePosition.width() && bMap.getHeight() == imagePosition.height()) {
            final float scaleX = flipHorizontal ? -1.0f : 1.0f;
            final float scaleY = flipVertical ? -1.0f : 1.0f;
            matrix.preScale(scaleX, scaleY);
        } else {
            // 画像サイズと展開先のサイズが違う場合
            final float effectiveZoom = imagePosition.width() > imagePosition.height() ? (float)imagePosition.width()  / bMap.getWidth()
                                                                                       : (float)imagePosition.height() / bMap.getHeight();
            final float scaleX = flipHorizontal ? -effectiveZoom : effectiveZoom;
            final float scaleY = flipVertical ? -effectiveZoom : effectiveZoom;
            matrix.preScale(scaleX, scaleY);
        }
        matrix.postTranslate(imagePosition.left + (flipHorizontal ? imagePosition.width() : 0),
                             imagePosition.top + (flipVertical ? imagePosition.height() : 0));
        canvas.drawBitmap(bMap, matrix, null);
    }

    // @return errorMessageのId(成功時は0)
    public static int saveImage(Context ctx, Bitmap bMap, boolean asPng,
            int jpegQuality, boolean updateMediaContent) {
        // Returns 0 on success or a string resource id describing the failure. The name carries
        // the current time to the second, so two saves within one second share a name and
        // FileOutputStream overwrites the earlier file.
        long dateTaken = System.currentTimeMillis();
        String filenameWithoutDir = "wallpaper-" + DateFormat.format("yyyyMMdd-kkmmss", dateTaken).toString() + (asPng ? ".png" : ".jpg");
        File file = Environment.getExternalStorageDirectory();
        // Falls back to a fixed mount path when no external storage directory is reported.
        String filepath = (file != null ? file.getAbsolutePath() : "/mnt/sdcard") + "/wallpaper";
        String filepathWithFileName = filepath + "/" + filenameWithoutDir;

        BufferedOutputStream outStream = null;
        // 圧縮が成功するまではエラー扱い(例外時もファイルを削除する)
        boolean error = true;
        try {
            final File dir = new File(filepath);
            // mkdir returns false both on failure and when the folder already exists, so
            // isDirectory tells the two apart; parent folders are not created.
            if (!dir.mkdir()) {
                if (!dir.isDirectory()) {
                    throw new IOException("Directory creation failed.");
                }
            }
            outStream = new BufferedOutputStream(new FileOutputStream(filepathWithFileName));
            if (asPng) {
                // PNG is lossless and the encoder ignores the quality value; jpegQuality affects
                // only JPEG output.
                error = !bMap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else {
                error = !bMap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStream);
            }
        } catch (IOException e) {
            error = true;
            // The finally block still runs before this value is returned, so any partial file is
            // deleted.
            return R.string.msg_failed_save_image;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // The last buffered bytes were not written, so the file is incomplete.
                    error = true;
                }
            }
            if (error) {
                new File(filepathWithFileName).delete();
            }
        }
        // Also covers compress returning false and a failed close; the file has already been
        // removed by then.
        if (error) {
            return R.string.msg_failed_compress;
        }

        // Without media registration, the written file is the whole result.
        if (!updateMediaContent) {
            return 0;
        }
        long dataLen = new File(filepathWithFileName).length();
        // Capacity for the seven columns below; SIZE is added only for a non-empty file.
        ContentValues values = new ContentValues(7);

        values.put(MediaStore.Images.Media.TITLE, filenameWithoutDir);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filenameWithoutDir);
        values.put(MediaStore.Images.Media.DESCRIPTION, "made by wallpaper tool");
        values.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(dateTaken));
        values.put(MediaStore.Images.Media.MIME_TYPE, asPng ? "image/png" : "image/jpeg");
        // DATA gives MediaStore the absolute path of the file just written.
        values.put(MediaStore.Images.ImageColumns.DATA, filepathWithFileName);
        if (dataLen > 0) {
            values.put(MediaStore.Images.Media.SIZE, Long.valueOf(dataLen));
        }
        try {
            // An insert failure gets its own message, and the saved file stays on disk.
            ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalStateException e) {
            return R.string.msg_failed_save_image_content_resolver;
        } catch (IllegalArgumentException e) {
            return R.string.msg_failed_save_image_content_resolver;
        }
        return 0;
    }

    /**
     * Copies what remains after trimming each edge by the given pixels into a new bitmap of that
     * size, then recycles src; e.g. 100x80 with trims 10, 5, 10, 5 gives 80x70. The trims must
     * leave a positive width and height, since createBitmap rejects zero or negative sizes.
     */
    public static Bitmap cropImage(final Bitmap src, final int lTrim, final int tTrim, final int rTrim, final int bTrim,
                                   boolean allocateWith32Bits) {
        final Bitmap result = Bitmap.createBitmap(src.getWidth() - (lTrim + rTrim),
                                                  src.getHeight() - (tTrim + bTrim),
                                                  allocateWith32Bits ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src,
                          new Rect(lTrim, tTrim, src.getWidth() - rTrim, src.getHeight() - bTrim),
                          new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        src.recycle();
        return result;
    }

    /**
     * Returns src itself for NONE. Otherwise it creates a filtered, rotated copy and recycles src.
     * LEFT is -90 and RIGHT +90 degrees, and both swap width and height.
     */
    public static Bitmap rotate(final Bitmap src, final WallpaperParams.Rotation rotation) {
        float degree = 0;
        switch (rotation) {
        case LEFT:
            degree = -90f;
            break;
        case RIGHT:
            degree = 90f;
            break;
        case INVERSION:
            degree = 180f;
            break;
        case NONE:  // 回転無し
        default:
            return src;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return rotated;
    }

    /**
     * 向きが90度または270度(画像の横幅、高さが入れ替わる)かを返す.
     */
    private static boolean isLeftOrRight(final int orientation) {
        return orientation == 90 || orientation == 270;
    }

    /**
     * 比例式.
     */
    public static double scaleByRatio(final double initialSize, final double measuredSize, final double desiredPosition) {
        // Scales initialSize by desiredPosition / measuredSize, e.g. 1000 * 100 / 500 = 200; a
        // measuredSize of 0 gives infinity or NaN under double arithmetic.
        return initialSize * desiredPosition / measuredSize;
    }

    /**
     * 画像のサイズと向きを格納する.
     */
    public static class SizeAndOrientation {
        /**
         * Width and height are already swapped for 90 and 270 degrees, so they describe the
         * upright image.
         */
        final public Point size;
        /**
         * Normalized to 0, 90, 180 or 270.
         */
        final public int orientation;
        public SizeAndOrientation(final Point size, final int orientation) {
            this.size = size;
            this.orientation = orientation;
        }
    }
}
