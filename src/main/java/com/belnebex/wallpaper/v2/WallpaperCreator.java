/*
 * Builds two bitmaps from a chosen image and an optional background: a scaled-down preview that
 * marks where the display and system bars fall on the wallpaper, and the full-size wallpaper
 * bitmap. WallpaperContext carries the image and background URIs, sizes and orientations across
 * parceling, along with a cached Effector. PreviewContext holds the preview area size, the bar
 * heights and the decoded preview bitmaps, which are reused across calls. PreviewContext.prepare
 * must run before createPreviewBitmap, because that method reads the area size and bar heights
 * that prepare sets. Both paths decode, rotate, crop and apply effects, then draw the image with
 * tiling and flipping over a color or background image, and IOException and OutOfMemoryError
 * become WallpaperCreationFailedException.
 */
package com.belnebex.wallpaper.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.util.ImageUtil;

import java.io.IOException;

public class WallpaperCreator {
    /**
     * Applied to the wallpaper size, the image scale and the alignment offsets when
     * params.reduceResolution is set; e.g. a 1440x2560 wallpaper becomes 960x1707, since 1706.67
     * plus 0.5 truncates to 1707.
     */
    private static final double REDUCE_RATIO = 2.0 / 3.0;

    private final Paint mPaintFrame;
    private final Paint mPaintStatusBar;
    private final Paint mPaintNavigationBar;
    private final Paint mPaintDisplayFrame;

    /**
     * The paints are built once from resources. The two stroke paints' widths matter later,
     * because the drawing code insets each outline by half the stroke so the line stays inside its
     * rectangle.
     */
    public WallpaperCreator(Context c) {
        mPaintFrame = new Paint();
        mPaintFrame.setStrokeWidth(c.getResources().getDimension(R.dimen.preview_image_frame));
        mPaintFrame.setColor(ContextCompat.getColor(c, R.color.preview_image_frame));
        mPaintFrame.setStyle(Paint.Style.STROKE);

        mPaintStatusBar = new Paint();
        mPaintStatusBar.setColor(ContextCompat.getColor(c, R.color.preview_status_bar));
        mPaintStatusBar.setStyle(Paint.Style.FILL);

        mPaintNavigationBar = new Paint();
        mPaintNavigationBar.setColor(ContextCompat.getColor(c, R.color.preview_navigation_bar));
        mPaintNavigationBar.setStyle(Paint.Style.FILL);

        mPaintDisplayFrame = new Paint();
        mPaintDisplayFrame.setStrokeWidth(c.getResources().getDimension(R.dimen.preview_display_frame));
        mPaintDisplayFrame.setColor(ContextCompat.getColor(c, R.color.preview_display_frame));
        mPaintDisplayFrame.setStyle(Paint.Style.STROKE);
    }

    /**
     * The effector field is transient and writeToParcel never writes it, so an unparceled instance
     * starts with a null effector and builds a new one on first effect use.
     */
    public static class WallpaperContext implements Parcelable {
        public int imageOrientation;
        public Point originalImageSize;
        public Uri imageUri;

        public int bgImageOrientation;
        public Point bgImageSize;
        public Uri bgImageUri;

        public transient Effector effector;

        public WallpaperContext() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them: URI string, width,
         * height and orientation for the main image, then the same four for the background. A
         * negative width restores a null size.
         */
        public WallpaperContext(Parcel in) {
            String uriString = in.readString();
            imageUri = uriString == null ? null : Uri.parse(uriString);
            int width = in.readInt();
            int height = in.readInt();
            originalImageSize = width < 0 ? null : new Point(width, height);
            imageOrientation = in.readInt();
            uriString = in.readString();
            bgImageUri = uriString == null ? null : Uri.parse(uriString);
            width = in.readInt();
            height = in.readInt();
            bgImageSize = width < 0 ? null : new Point(width, height);
            bgImageOrientation = in.readInt();
        }

        public static final Creator<WallpaperContext> CREATOR = new Creator<WallpaperContext>() {
            @Override
            public WallpaperContext createFromParcel(Parcel in) {
                return new WallpaperContext(in);
            }

            @Override
            public WallpaperContext[] newArray(int size) {
                return new WallpaperContext[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * A null size is written as -1, -1 so the parcel constructor can restore null, and a null
         * URI is written as a null string.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUri == null ? null : imageUri.toString());
            if (originalImageSize == null) {
                dest.writeInt(-1);
                dest.writeInt(-1);
            } else {
                dest.writeInt(originalImageSize.x);
                dest.writeInt(originalImageSize.y);
            }
            dest.writeInt(imageOrientation);
            dest.writeString(bgImageUri == null ? null : bgImageUri.toString());
            if (bgImageSize == null) {
                dest.writeInt(-1);
                dest.writeInt(-1);
            } else {
                dest.writeInt(bgImageSize.x);
                dest.writeInt(bgImageSize.y);
            }
            dest.writeInt(bgImageOrientation);
        }

        /**
         * Swaps the axes for a quarter turn, then subtracts the crop margins, so the margins apply
         * to the rotated image; e.g. 4000x3000 turned left becomes 3000x4000, and with left+right
         * 200 and top+bottom 400 the result is 2800x3600.
         */
        public Point getRotatedCroppedImageSize(WallpaperParams p) {
            Point currentImageSize = getRotatedImageSize(p);
            currentImageSize.x -= (p.croppingLeft + p.croppingRight);
            currentImageSize.y -= (p.croppingTop + p.croppingBottom);
            return currentImageSize;
        }

        /**
         * Same as getRotatedCroppedImageSize, then scaled by resizeRatio with rounding; e.g.
         * 2800x3600 at 0.5 gives 1400x1800.
         */
        public Point getResizedCroppedRotatedImageSize(WallpaperParams p) {
            Point currentImageSize = getRotatedImageSize(p);
            currentImageSize.x -= (p.croppingLeft + p.croppingRight);
            currentImageSize.y -= (p.croppingTop + p.croppingBottom);
            currentImageSize.x = (int) (currentImageSize.x * p.resizeRatio + 0.5);
            currentImageSize.y = (int) (currentImageSize.y * p.resizeRatio + 0.5);
            return currentImageSize;
        }

        /**
         * Uses the unrotated, uncropped original size scaled by resizeRatio. createWallpaperBitmap
         * uses it as the decode target, and it needs originalImageSize to be non-null.
         */
        public Point getResizedImageSize(WallpaperParams p) {
            Point currentImageSize = new Point(originalImageSize);
            currentImageSize.x = (int) (currentImageSize.x * p.resizeRatio + 0.5);
            currentImageSize.y = (int) (currentImageSize.y * p.resizeRatio + 0.5);
            return currentImageSize;
        }

        /**
         * Returns a fresh Point, so the callers above can subtract and scale in place without
         * touching originalImageSize.
         */
        public Point getRotatedImageSize(WallpaperParams p) {
            Point currentImageSize = new Point(originalImageSize);
            if (p.rotation.isLeftOrRight())
                currentImageSize.set(currentImageSize.y, currentImageSize.x);
            return currentImageSize;
        }
    }

    public static class PreviewContext {
        private static final double MAXIMUM_PREVIEW_AREA_HEIGHT_RATIO = 0.4;

        public I2WPreferences.PreviewSize previewSize;
        public Point areaSize;
        public Point imageSize;
        public Point bgImageSize;
        public Bitmap imageBitmap;
        public Bitmap bgBitmap;
        public int statusBarHeight;
        public int navigationBarHeight;

        /**
         * In portrait, the width is the display width minus two margins, and the height keeps the
         * wallpaper aspect. The ratio then shrinks to meet the height cap and is multiplied by the
         * preview-size factor. Example: display 1080x1920, margin 40, wallpaper 2160x1920 gives
         * width 1000 and height 888.9, the cap is 768, so the ratio is 0.864 and the area is
         * 864x768.
         */
        private Point getPreviewAreaSize(Context c, Point wpSize, WallpaperDeviceMetrics metrics) {
            double width;
            double height;
            double ratio = 1.0;
            if (metrics.portrait) {
                width = metrics.displayWidth - c.getResources().getDimensionPixelSize(R.dimen.preview_area_margin) * 2;
                height = wpSize.y * (width / (double) wpSize.x);
                double maxHeight = metrics.displayHeight * MAXIMUM_PREVIEW_AREA_HEIGHT_RATIO;
                // This limit caps the preview height at 40% of the display height.
                if (height * ratio > maxHeight)
                    ratio = maxHeight / height;
                if (previewSize != I2WPreferences.PreviewSize.NORMAL)
                    ratio *= previewSize.getRatio();
                // With this clamp a larger preview size can undo part of the height-cap reduction,
                // but it never widens the area past the display width minus margins.
                if (ratio > 1.0)
                    ratio = 1.0;
            } else {
                // In landscape the area starts at 37.5% of the display width. The preview-size
                // factor is applied first, and only then is the height limited to the full display
                // height, so the ratio is not clamped to 1 here.
                width = metrics.displayWidth * 0.375;
                height = wpSize.y * (width / (double) wpSize.x);
                if (previewSize != I2WPreferences.PreviewSize.NORMAL)
                    ratio *= previewSize.getRatio();
                if (height * ratio > metrics.displayHeight)
                    ratio = metrics.displayHeight / height;
            }
            // Scaling is skipped only when the ratio is exactly 1; the result is rounded to whole
            // pixels.
            if (ratio != 1.0) {
                width *= ratio;
                height *= ratio;
            }
            return new Point((int) (width + 0.5), (int) (height + 0.5));
        }

        /**
         * previewSize must be set before getPreviewAreaSize runs, because that method reads it.
         * Bar heights scale from the wallpaper height to the area height with truncating integer
         * math; e.g. area 768, status bar 72 and wpHeight 1920 give 55296/1920 = 28.
         */
        public void prepare(Context c, I2WPreferences.PreviewSize size, Point wpSize, WallpaperDeviceMetrics metrics) {
            previewSize = size;
            areaSize = getPreviewAreaSize(c, wpSize, metrics);
            statusBarHeight = areaSize.y * metrics.statusBarHeight / metrics.wpHeight;
            navigationBarHeight = areaSize.y * metrics.navigationBarHeight / metrics.wpHeight;
        }

        /**
         * createPreviewBitmap reuses any non-null, unrecycled imageBitmap. Clearing it makes the
         * next call decode, rotate, crop and apply effects again from the URI.
         */
        public void clearImageBitmap() {
            if (imageBitmap != null) {
                if (!imageBitmap.isRecycled())
                    imageBitmap.recycle();
                imageBitmap = null;
            }
        }
    }

    /**
     * The image bitmap is rebuilt only when it is missing or recycled, so a cached one keeps its
     * earlier rotation, crop and effect. The method then draws the background, the framed image,
     * the status bar band, the navigation bar band and the display frame. The returned bitmap is
     * new on each call.
     */
    public Bitmap createPreviewBitmap(Context c, I2WPreferences prefs, WallpaperParams params, PreviewContext pc, WallpaperContext wpc, WallpaperDeviceMetrics metrics) throws WallpaperCreationFailedException {
        Point wpSize = params.getWallpaperSize(metrics);
        Point actualDisplaySize = params.getDisplaySize(metrics);
        // previewRatio maps wallpaper pixels to preview pixels; e.g. area width 864 over wallpaper
        // width 2160 gives 0.4, so a 1080x1920 display becomes a 432x768 rectangle.
        double previewRatio = (double) pc.areaSize.x / (double) wpSize.x;
        Point previewDisplaySize = new Point(
                (int) (actualDisplaySize.x * previewRatio + 0.5),
                (int) (actualDisplaySize.y * previewRatio + 0.5));

        // Without an image URI the cached preview bitmap is released, so no stale image is drawn.
        if (wpc.imageUri == null) {
            if (pc.imageBitmap != null && !pc.imageBitmap.isRecycled())
                pc.imageBitmap.recycle();
            pc.imageBitmap = null;
        } else if (pc.imageBitmap == null || pc.imageBitmap.isRecycled()) {
            // The decode bound is the area size, swapped for a quarter turn, so the bitmap fits
            // the area once it is rotated.
            Point maxSize = new Point(pc.areaSize);
            if (params.rotation.isLeftOrRight()) {
                maxSize.set(maxSize.y, maxSize.x);
            }

            try {
                pc.imageBitmap = ImageUtil.getBitmapForSize(
                        wpc.imageUri,
                        wpc.imageOrientation,
                        wpc.originalImageSize,
                        maxSize,
                        false,
                        true,
                        c);
            } catch (IOException e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
            // A null decode result is treated like a read failure.
            if (pc.imageBitmap == null) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            }

            try {
                // Rotate
                if (params.rotation != WallpaperParams.Rotation.NONE) {
                    // Rotate the image
                    pc.imageBitmap = ImageUtil.rotate(pc.imageBitmap, params.rotation);
                }
                // Crop
                if (params.croppingTop != 0 || params.croppingLeft != 0 || params.croppingBottom != 0 || params.croppingRight != 0) {
                    // Compares the decoded bitmap's dimension that holds the original's longer
                    // side with that side. Example: original 4000x3000 turned left, bitmap
                    // 600x800, gives 800/4000 = 0.2, so a 100-pixel left crop becomes 20. The crop
                    // margins stay in original pixels and are scaled to the bitmap here.
                    double ratio;
                    if (wpc.originalImageSize.x > wpc.originalImageSize.y) {
                        // Landscape
                        if (params.rotation.isLeftOrRight())
                            ratio = pc.imageBitmap.getHeight() / (double) wpc.originalImageSize.x;
                        else
                            ratio = pc.imageBitmap.getWidth() / (double) wpc.originalImageSize.x;
                    } else {
                        // Portrait
                        if (params.rotation.isLeftOrRight())
                            ratio = pc.imageBitmap.getWidth() / (double) wpc.originalImageSize.y;
                        else
                            ratio = pc.imageBitmap.getHeight() / (double) wpc.originalImageSize.y;
                    }
                    int left = (int) (params.croppingLeft * ratio + 0.5);
                    int top = (int) (params.croppingTop * ratio + 0.5);
                    int right = (int) (params.croppingRight * ratio + 0.5);
                    int bottom = (int) (params.croppingBottom * ratio + 0.5);
                    pc.imageBitmap = ImageUtil.cropImage(pc.imageBitmap, left, top, right, bottom, true);
                }
                // Effect
                if (Effector.hasEffect(params)) {
                    // The effector is reused only while the effect values match its last ones;
                    // otherwise a new one is created. The preview passes previewRatio as the scale
                    // argument, while the wallpaper path passes 1.0.
                    if (wpc.effector == null || !params.getEffectValues().equals(wpc.effector.getLastEffectValues()))
                        wpc.effector = new Effector(c);
                    wpc.effector.with(pc.imageBitmap, true, (float) previewRatio);
                    pc.imageBitmap = wpc.effector.applyEffect(params);
                }
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
        }

        // Background image
        if (wpc.bgImageUri == null) {
            if (pc.bgBitmap != null && !pc.bgBitmap.isRecycled())
                pc.bgBitmap.recycle();
            pc.bgBitmap = null;
        } else if (pc.bgBitmap == null || pc.bgBitmap.isRecycled()) {
            try {
                pc.bgBitmap = ImageUtil.getBitmapForSize(wpc.bgImageUri,
                        wpc.bgImageOrientation,
                        wpc.bgImageSize,
                        pc.areaSize,
                        false,
                        true,
                        c);
            } catch (IOException e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
            if (pc.bgBitmap == null) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            }
            pc.bgImageSize = new Point(wpc.bgImageSize);
        }

        Bitmap bmp;
        try {
            // The preview is an opaque 16-bit bitmap, so an OutOfMemoryError here is reported like
            // the other memory failures.
            bmp = Bitmap.createBitmap(pc.areaSize.x, pc.areaSize.y, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
        }
        Canvas canvas = new Canvas(bmp);

        // The background is skipped only when an image is present and tiling is set in both
        // directions.
        if (!params.tilingHorizontally || !params.tilingVertically || wpc.imageUri == null) {
            if (params.borderColor == WallpaperParams.BorderColor.SOLID) {
                // OR-ing in 0xff000000 forces the alpha byte to fully opaque, whatever alpha
                // borderColorValue holds.
                canvas.drawColor(params.borderColorValue | 0xff000000);
            } else {
                // background image
                if (wpc.bgImageUri != null) {
                    // The background is scaled by previewRatio from its own pixel size and
                    // anchored at the top-left corner.
                    Rect r = new Rect(0, 0,
                            (int) (wpc.bgImageSize.x * previewRatio + 0.5),
                            (int) (wpc.bgImageSize.y * previewRatio + 0.5));
                    ImageUtil.fillCanvasImage(canvas, pc.bgBitmap, r, true, true);
                }
            }
        }

        if (wpc.imageUri != null) {
            // The image rectangle's size is the resized, cropped, rotated size times previewRatio,
            // and its position is the align offsets times previewRatio; e.g. align 200,100 at 0.4
            // puts it at 80,40.
            Point croppedSize = wpc.getResizedCroppedRotatedImageSize(params);

            pc.imageSize = new Point(
                    (int) (croppedSize.x * previewRatio + 0.5),
                    (int) (croppedSize.y * previewRatio + 0.5));
            int imgLeft = (int) (params.alignX * previewRatio + 0.5);
            int imgTop = (int) (params.alignY * previewRatio + 0.5);
            int imgRight = imgLeft + pc.imageSize.x;
            int imgBottom = imgTop + pc.imageSize.y;
            Rect r = new Rect(imgLeft, imgTop, imgRight, imgBottom);

            ImageUtil.fillCanvasImageWithFlip(canvas, pc.imageBitmap, r,
                    params.tilingHorizontally, params.tilingVertically,
                    params.flipHorizontally, params.flipVertically, params.flipAlternately);
            // Insetting by half the stroke keeps the frame line inside the image rectangle.
            int half = (int) (mPaintFrame.getStrokeWidth() / 2);
            canvas.drawRect(r.left + half, r.top + half, r.right - half, r.bottom - half, mPaintFrame);
        }

        if (params.excludeStatusBar) {
            // The status band starts at the top of the vertically centered display rectangle and
            // is statusBarHeight rows tall.
            int top = pc.areaSize.y / 2 - previewDisplaySize.y / 2;
            canvas.drawRect(0, top, pc.areaSize.x, top + pc.statusBarHeight, mPaintStatusBar);
        }

        int half = (int) (mPaintDisplayFrame.getStrokeWidth() / 2);
        // The display frame is centered by default. When the default page is changed and there are
        // several pages, it is interpolated instead: page 1 sits at the left edge and the last
        // page at the right. E.g. area 864, display 432, 5 pages and page 2 give 432*1/4 = 108.
        int left = (pc.areaSize.x - previewDisplaySize.x) / 2;
        if (prefs.isChangeDefaultPage()) {
            if (prefs.getNumberOfPages() > 1) {
                left = (pc.areaSize.x - previewDisplaySize.x) * (prefs.getDefaultPageNumber() - 1) / (prefs.getNumberOfPages() - 1);
            } else {
                left = (pc.areaSize.x - previewDisplaySize.x) / 2;
            }
        }
        int right = left + previewDisplaySize.x;
        int top = (pc.areaSize.y - previewDisplaySize.y) / 2;
        int bottom = (pc.areaSize.y + previewDisplaySize.y) / 2;
        // Clamping keeps the frame inside the bitmap; right and bottom are limited to the last
        // pixel index, not the size.
        if (left < 0)
            left = 0;
        if (right >= pc.areaSize.x)
            right = pc.areaSize.x - 1;
        if (top < 0)
            top = 0;
        if (bottom >= pc.areaSize.y)
            bottom = pc.areaSize.y - 1;

        // Navigation bar
        if (metrics.hasTransparentNavigationBar && params.excludeNavigationBar) {
            // The band covers the last navigationBarHeight rows, ending at bottom inclusive, which
            // is why bottom + 1 is the exclusive edge.
            canvas.drawRect(0, bottom - pc.navigationBarHeight + 1, pc.areaSize.x, bottom + 1, mPaintNavigationBar);
        }

        // Frame indicating the visible area of the wallpaper on the display.
        canvas.drawRect(left + half, top + half, right - half, bottom - half, mPaintDisplayFrame);

        return bmp;
    }

    /**
     * Decodes the image at its resized size, rotates it and crops it in bitmap units. It then
     * redraws the result scaled into a destination-size bitmap, applies any effect, and places it
     * at the align offsets on a wallpaper-size bitmap over a color or background. It reads
     * imageUri and originalImageSize unconditionally.
     */
    public Bitmap createWallpaperBitmap(Context c, WallpaperParams params, WallpaperContext wpc, WallpaperDeviceMetrics metrics) throws WallpaperCreationFailedException {
        Point wpSize = params.getWallpaperSize(metrics);
        if (params.reduceResolution) {
            wpSize.x = (int) (wpSize.x * REDUCE_RATIO + 0.5);
            wpSize.y = (int) (wpSize.y * REDUCE_RATIO + 0.5);
        }

        Bitmap bmp = null;
        try {
            Point resizedImageSize = wpc.getResizedImageSize(params);
            Point currentImageSize = wpc.getRotatedImageSize(params);
            bmp = ImageUtil.getBitmapForSize(
                    wpc.imageUri,
                    wpc.imageOrientation,
                    wpc.originalImageSize,
                    resizedImageSize,
                    true,
                    !params.reduceColor,
                    c);

            if (params.rotation != WallpaperParams.Rotation.NONE) {
                bmp = ImageUtil.rotate(bmp, params.rotation);
                if (bmp == null)
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            }
            if (params.croppingTop != 0 || params.croppingLeft != 0 || params.croppingBottom != 0 || params.croppingRight != 0) {
                // The bitmap width over the rotated original width maps crop margins from original
                // pixels to decoded pixels; e.g. 3000 wide, bitmap 1500, gives 0.5, so a 200 crop
                // becomes 100.
                double wp2bitmap = bmp.getWidth() / (double) currentImageSize.x;
                int cl = (int) (params.croppingLeft * wp2bitmap + 0.5);
                int ct = (int) (params.croppingTop * wp2bitmap + 0.5);
                int cr = (int) (params.croppingRight * wp2bitmap + 0.5);
                int cb = (int) (params.croppingBottom * wp2bitmap + 0.5);
                bmp = ImageUtil.cropImage(bmp, cl, ct, cr, cb, !params.reduceColor);
                if (bmp == null)
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            }
        } catch (IOException e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_get_image);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }

        int bw = bmp.getWidth();
        int bh = bmp.getHeight();

        Point bitmapSize = new Point(bw, bh);

        // Combines the reduction and resize factors. The scale then uses destSize's longer side
        // against the bitmap; e.g. destSize 933x1200 and bitmap 1400x1800 give 1200/1800 = 0.667.
        double resizeRatio = (params.reduceResolution ? REDUCE_RATIO : 1.0) * params.resizeRatio;
        Point croppedSize = wpc.getRotatedCroppedImageSize(params);
        Point destSize = new Point((int) (croppedSize.x * resizeRatio + 0.5), (int) (croppedSize.y * resizeRatio + 0.5));
        double ratio = destSize.x > destSize.y ? destSize.x / (double) bitmapSize.x : destSize.y / (double) bitmapSize.y;

        try {
            Bitmap.Config config = params.reduceColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            // The cropped bitmap is kept as resized so it can be drawn into the new bitmap, then
            // recycled after drawing.
            Bitmap resized = bmp;
            bmp = Bitmap.createBitmap(destSize.x, destSize.y, config);
            if (bmp == null)
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            Canvas canvas = new Canvas(bmp);
            Resources resources = c.getResources();
            BitmapDrawable drawable = new BitmapDrawable(resources, resized);
            Rect orig = new Rect(0, 0, resized.getWidth(), resized.getHeight());
            drawable.setBounds(orig);
            // The matrix is applied only when scaling is needed, so a bitmap already at the
            // destination size is drawn one-to-one.
            if (ratio != 1.0) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) ratio, (float) ratio);
                canvas.concat(matrix);
            }
            drawable.draw(canvas);
            resized.recycle();
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }

        if (Effector.hasEffect(params)) {
            if (wpc.effector == null || !params.getEffectValues().equals(wpc.effector.getLastEffectValues()))
                wpc.effector = new Effector(c);
            // The effect runs at full scale, and its color depth follows reduceColor.
            wpc.effector.with(bmp, !params.reduceColor, 1.0f);
            try {
                bmp = wpc.effector.applyEffect(params);
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            }
        }

        // Align offsets are reduced by the same factor as the wallpaper so the placement matches;
        // e.g. alignX 300 becomes 200.
        int left = (int) ((params.reduceResolution ? REDUCE_RATIO : 1.0) * params.alignX + 0.5);
        int top = (int) ((params.reduceResolution ? REDUCE_RATIO : 1.0) * params.alignY + 0.5);
        int right = left + bmp.getWidth();
        int bottom = top + bmp.getHeight();
        Rect r = new Rect(left, top, right, bottom);

        Bitmap ret;
        try {
            Bitmap.Config config = params.reduceColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            ret = Bitmap.createBitmap(wpSize.x, wpSize.y, config);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }
        Canvas canvas = new Canvas(ret);

        // Unlike the preview, this fill does not consult borderColor; only whether a background
        // URI is set decides between the color and the background image.
        if (!params.tilingHorizontally || !params.tilingVertically) {
            if (wpc.bgImageUri == null) {
                canvas.drawColor(params.borderColorValue | 0xff000000);
            } else {
                Bitmap bgBmp;
                try {
                    bgBmp = ImageUtil.getBitmap(c, wpc.bgImageUri, wpc.bgImageOrientation, !params.reduceColor);
                } catch (IOException e) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_get_image);
                } catch (OutOfMemoryError e) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
                }
                if (bgBmp != null) {
                    ImageUtil.fillCanvasImage(canvas, bgBmp, null, true, true);
                    // The full-size background is decoded here for each call and recycled right
                    // after drawing.
                    bgBmp.recycle();
                }
            }
        }
        ImageUtil.fillCanvasImageWithFlip(canvas, bmp, r,
                params.tilingHorizontally, params.tilingVertically,
                params.flipHorizontally, params.flipVertically, params.flipAlternately);
        // The processed image is recycled once it has been tiled into ret, so ret is the only
        // bitmap left for the caller to own.
        bmp.recycle();

        return ret;
    }
}
