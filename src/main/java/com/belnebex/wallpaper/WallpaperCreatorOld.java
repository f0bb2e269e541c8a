/*
 * Builds a device-sized wallpaper bitmap from a user image and layout settings, and draws a
 * scaled-down preview of the same layout into an ImageView. PreviewParams holds preview-side sizes
 * and cached bitmaps; CurrentParams holds the source URIs, their sizes, the device metrics and an
 * EffectorOld that both methods share. displayPreview loads or reuses a cached preview image,
 * rotates, crops and applies effects, then works out its size and position and draws it with frame
 * and bar overlays. displayPreview also writes resizeRatio and, in PRESET alignment,
 * customAlignX/Y back into the WallpaperParamsOld. createWallpaperBitmap repeats the pipeline at
 * full resolution and reads those values back, converting offsets from preview pixels to wallpaper
 * pixels through previewParams.areaSize.
 */
package com.belnebex.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

import java.io.IOException;

/**
 * The three Paint objects are built once per instance from resources and reused by every
 * displayPreview call; createWallpaperBitmap does not use them.
 */
public class WallpaperCreatorOld {
    /**
     * Stroke that outlines where the image sits on the preview canvas.
     */
    private final Paint mPaintFrame;
    /**
     * Fill used for both the status bar band and the navigation bar band on the preview.
     */
    private final Paint mPaintStatusBar;
    /**
     * Stroke that outlines the device display area centred on the preview canvas.
     */
    private final Paint mPaintDisplayFrame;
    /**
     * Applied to every device dimension in createWallpaperBitmap when reduceResolution is set,
     * rounding half up; for example a width of 1080 becomes (int)(720 + 0.5) = 720.
     */
    private static final double REDUCE_RATIO = 2.0 / 3.0;

    /**
     * Chosen by getPreviewPrefs and passed to ImageUtilOld.getPreviewAreaSize to size the preview
     * canvas.
     */
    public static enum PreviewSize {
        NORMAL,
        SMALL,
        LARGE,
    }

    /**
     * プレビュー表示に使用するパラメータ
     */
    public static class PreviewParams
    {
        /**
         * Set to NORMAL by the constructor, so it has a value even if getPreviewPrefs is never
         * called.
         */
        public PreviewSize previewSize;
        /**
         * Preview canvas size in pixels; preparePreviewMetrics must fill it before displayPreview,
         * which dereferences it for every size and offset.
         */
        public ImageSize areaSize;
        /**
         * Cached processed preview image; displayPreview rebuilds it only when it is null or
         * recycled, so a change to rotation, cropping or effects shows only after the caller
         * clears or recycles it.
         */
        public Bitmap imageBitmap;
        /**
         * Cached preview background, loaded only while CurrentParams.bgImageUri is set and
         * released by displayPreview once the URI becomes null.
         */
        public Bitmap bgBitmap;
        /**
         * Output of displayPreview: the size the image is drawn at on the preview canvas.
         */
        public ImageSize imageSize;
        public ImageSize bgImageSize;
        /**
         * Bar heights here are in preview pixels, scaled from the device metrics by
         * preparePreviewMetrics.
         */
        public int statusBarHeight;
        public int navigationBarHeight;
        /**
         * SharedPreferences key read by getPreviewPrefs.
         */
        private final static String DEF_PREFS_PREVIEW_SIZE = "preview_size";

        public PreviewParams() {
            previewSize = PreviewSize.NORMAL;
        }

        /**
         * Multiplying before dividing keeps integer precision; for example a 72 px status bar with
         * an area height of 800 and wpHeight 1920 gives 72 * 800 / 1920 = 30 preview pixels,
         * truncated.
         */
        public void preparePreviewMetrics(WallpaperDeviceMetrics metrics) {
            areaSize = ImageUtilOld.getPreviewAreaSize(metrics, metrics.portrait, previewSize);
            statusBarHeight = metrics.statusBarHeight * areaSize.height / metrics.wpHeight;
            navigationBarHeight = metrics.navigationBarHeight * areaSize.height / metrics.wpHeight;
        }

        /**
         * A missing preference resets to NORMAL; a stored value that matches none of the three
         * string resources leaves previewSize unchanged.
         */
        public void getPreviewPrefs(SharedPreferences prefs, Context context) {
            String t = prefs.getString(DEF_PREFS_PREVIEW_SIZE, null);
            if (t == null) {
                previewSize = WallpaperCreatorOld.PreviewSize.NORMAL;
                return;
            }
            // Stored values are compared with string resources, so the preference entries must use
            // exactly those resource strings.
            if (t.equals(context.getString(R.string.pref_preview_size_value_small))) {
                previewSize = WallpaperCreatorOld.PreviewSize.SMALL;
            } else if (t.equals(context.getString(R.string.pref_preview_size_value_normal))) {
                previewSize = WallpaperCreatorOld.PreviewSize.NORMAL;
            } else if (t.equals(context.getString(R.string.pref_preview_size_value_large))) {
                previewSize = WallpaperCreatorOld.PreviewSize.LARGE;
            }
        }
    }

    /**
     * 現在の設定を解釈するためのパラメータ
     */
    public static class CurrentParams
    {
        public WallpaperDeviceMetrics metrics;
        /**
         * Created by displayPreview when effects are set and later handed the full-size bitmap
         * through reuse() in createWallpaperBitmap.
         */
        public EffectorOld effectorOld;             // 共用画像を操作するためのEffectorOldクラス
        public Uri imageUri;
        public Uri bgImageUri;
        public ImageSize originalImageSize;         // imageUriで指定されている画像のサイズ
        public ImageSize bgImageSize;               // bgImageUriで指定されている画像のサイズ

        public CurrentParams() {
            metrics = null;
            effectorOld = null;
            imageUri = null;
            originalImageSize = null;
            bgImageUri = null;
        }
    }

    /**
     * Stroke widths come from dimension resources in pixels; STROKE paints draw only outlines,
     * which the frame insets in displayPreview rely on.
     */
    public WallpaperCreatorOld(Context context) {
        //表示用Paintオブジェクトの作成
        mPaintFrame = new Paint();
        mPaintFrame.setStrokeWidth(context.getResources().getDimension(R.dimen.preview_image_frame));
        mPaintFrame.setColor(ContextCompat.getColor(context, R.color.preview_image_frame));
        mPaintFrame.setStyle(Paint.Style.STROKE);

        mPaintStatusBar = new Paint();
        mPaintStatusBar.setColor(ContextCompat.getColor(context, R.color.preview_status_bar));
        mPaintStatusBar.setStyle(Paint.Style.FILL);

        mPaintDisplayFrame = new Paint();
        mPaintDisplayFrame.setStrokeWidth(context.getResources().getDimension(R.dimen.preview_display_frame));
        mPaintDisplayFrame.setColor(ContextCompat.getColor(context, R.color.preview_display_frame));
        mPaintDisplayFrame.setStyle(Paint.Style.STROKE);
    }

    /**
     * WallpaperParamsOld.Rotationから、Rotation選択用Spinnerの選択位置の値を取り出す
     */
    public int getSpinnerIndexFromRotation(WallpaperParamsOld.Rotation rotation) {
        // The spinner entries must be listed in the same order as the Rotation constants, since
        // the position is the ordinal.
        return rotation.ordinal();
    }

    /**
     * Rotation選択用Spinnerの選択位置の値から、WallpaperParamsOld.Rotation列挙型の値を取得する
     */
    public WallpaperParamsOld.Rotation getRotationFromSpinnerIndex(int spinnerIndex) {
        // Any index outside values(), negative ones included, throws
        // ArrayIndexOutOfBoundsException, which is swallowed so the result falls back to NONE.
        WallpaperParamsOld.Rotation rotation = WallpaperParamsOld.Rotation.NONE;
        try {
            rotation = WallpaperParamsOld.Rotation.values()[spinnerIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return rotation;
    }

    /**
     * 表示画像を作成・呼び出し元のImageViewにセットする。
     * @param context 呼び出し元のContext
     * @param imageView プレビュー画像を表示するImageViewオブジェクト
     * @param wallpaperParams 表示条件を格納したWallpaperParamsOldオブジェクト
     * @param currentParams 変換のためのパラメータを格納したCurrentParamsオブジェクト
     * @param previewParams プレビューのためのパラメータを格納したPreviewParamsオブジェクト
     */
    public void displayPreview(Context context, ImageView imageView,
            WallpaperParamsOld wallpaperParams, CurrentParams currentParams, PreviewParams previewParams)
            throws WallpaperCreationFailedException {
        // プレビュー選択肢で選択されたサイズでテスト画像の取得
        //   Rotation で回転させた上で、OriginalImage画像をもとにprevBitmapImageを作成する。
        if (previewParams.imageBitmap == null || previewParams.imageBitmap.isRecycled()) {
            // The decoded image is rotated afterwards, so for a left or right rotation its
            // pre-rotation bound is the preview area with width and height swapped.
            ImageSize limitSize = new ImageSize(previewParams.areaSize);
            if (wallpaperParams.rotation.isLeftOrRight()) {
                limitSize.swapWidthHeight();
            }
            try {
                // Decoding is bounded by limitSize so the preview bitmap stays near the preview
                // area size; I/O and memory failures map to different message resources.
                previewParams.imageBitmap =ImageUtilOld.getBitmapWithSize(
                        currentParams.imageUri, currentParams.originalImageSize,
                        limitSize, false, true, context);
            } catch (IOException e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
            // A null bitmap without an exception is also a failed preview.
            if (previewParams.imageBitmap == null) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            }
            try {
                // After rotation the cached bitmap is in display orientation, so the crop offsets
                // below apply to it directly.
                if (wallpaperParams.rotation != WallpaperParamsOld.Rotation.NONE) {
                    // 回転させて取得する
                    previewParams.imageBitmap =
                            ImageUtilOld.rotate(previewParams.imageBitmap, wallpaperParams.rotation);
                }
                // クロッピングする
                if (wallpaperParams.croppingTop != 0 || wallpaperParams.croppingLeft != 0
                        || wallpaperParams.croppingBottom != 0 || wallpaperParams.croppingRight != 0) {
                    // 1px単位でCropping処理を行う
                    // 実際に取得したbitmapのサイズと、元画像のサイズから縮尺を算出する。
                    double ratio = 0;
                    // The ratio compares the original's longer side with the matching bitmap side,
                    // which is the other axis after a left or right rotation; for example a
                    // 4000x3000 original decoded to 800x600 with no rotation gives 800 / 4000 =
                    // 0.2, so croppingLeft 100 becomes (int)(20 + 0.5) = 20.
                    if (currentParams.originalImageSize.width > currentParams.originalImageSize.height) {
                        // ランドスケープ
                        ratio = (wallpaperParams.rotation.isLeftOrRight() ?
                                previewParams.imageBitmap.getHeight() : previewParams.imageBitmap.getWidth()) /
                                (double)currentParams.originalImageSize.width;
                    } else {
                        // ポートレイト
                        ratio = (wallpaperParams.rotation.isLeftOrRight() ?
                                previewParams.imageBitmap.getWidth() : previewParams.imageBitmap.getHeight()) /
                                (double)currentParams.originalImageSize.height;
                    }
                    // Crop values are stored in original-image pixels and rounded to the nearest
                    // preview pixel here.
                    int cropLeft = (int) (wallpaperParams.croppingLeft * ratio + 0.5);
                    int cropTop = (int) (wallpaperParams.croppingTop * ratio + 0.5);
                    int cropRight = (int) (wallpaperParams.croppingRight * ratio + 0.5);
                    int cropBottom = (int) (wallpaperParams.croppingBottom * ratio + 0.5);
                    previewParams.imageBitmap =
                            // クロッピング値が指定されているとき、加工後のBitmapを返す。
                            ImageUtilOld.croppingImage(previewParams.imageBitmap,
                                    cropLeft, cropTop, cropRight, cropBottom, true);
                }
                // The new EffectorOld is kept in currentParams so createWallpaperBitmap can reuse
                // it rather than build another.
                if (wallpaperParams.effects != null && !wallpaperParams.effects.isEmpty()) {
                    currentParams.effectorOld = new EffectorOld(previewParams.imageBitmap,
                            wallpaperParams.effects,
                            wallpaperParams.brightnessValue, wallpaperParams.gammaValue, true);
                    previewParams.imageBitmap = currentParams.effectorOld.applyEffect();
                }
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
        }
        // With no background URI any cached background is recycled and cleared; otherwise it is
        // loaded only when absent or recycled, bounded by the unrotated area size because
        // backgrounds are never rotated.
        if (currentParams.bgImageUri == null) {
            if (previewParams.bgBitmap != null) {
                previewParams.bgBitmap.recycle();
                previewParams.bgBitmap = null;
            }
        } else if (previewParams.bgBitmap == null || previewParams.bgBitmap.isRecycled()) {
            try {
                previewParams.bgBitmap = ImageUtilOld.getBitmapWithSize(
                        currentParams.bgImageUri, currentParams.bgImageSize,
                        previewParams.areaSize, false, true, context);
            } catch (IOException e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
            }
            if (previewParams.bgBitmap == null) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_get_preview);
            } else {
                // A copy of the background size is kept with the cached bitmap.
                previewParams.bgImageSize = new ImageSize(currentParams.bgImageSize);
            }
        }

        // 後工程で使用する変数を設定
        // プレビュー上の表示サイズを算出する。品質のための処理は行わず、取得したBitmapに対する倍率のみあらかじめ算出しておく。
        ImageSize limitSize = new ImageSize(currentParams.originalImageSize);
        // 回転指定がある場合、もとの画像の方向が回転後と異なる場合があるため、widthとheightを入れ替える
        if (wallpaperParams.rotation.isLeftOrRight()) {
            limitSize.swapWidthHeight();
        }
        // クロッピングがある場合、そのぶんだけ小さくなる
        limitSize.width -= wallpaperParams.croppingLeft + wallpaperParams.croppingRight;
        // limitSize is now the rotated, cropped size in original pixels; for example a 4000x3000
        // source rotated left becomes 3000x4000, and cropping 100 from each side leaves a width of
        // 2800.
        limitSize.height -= wallpaperParams.croppingTop + wallpaperParams.croppingBottom;
        // 縮尺を求める
        double previewScale = previewParams.areaSize.width / (double)currentParams.metrics.wpWidth;
        double imageWidth = limitSize.width * previewScale;
        double imageHeight = limitSize.height * previewScale;

        // Display Widthの幅を算出する
        int resizedHeight =
                wallpaperParams.useWallpaperHeight ?
                currentParams.metrics.wpHeight : currentParams.metrics.displayHeight;
        // The display rectangle on the preview uses the same scale as the image, rounded half up.
        int imageDisplayWidth = (int)(currentParams.metrics.displayWidth * previewScale + 0.5);
        int imageDisplayHeight = (int)(resizedHeight * previewScale + 0.5);
        // Height left for the image once excluded bars are removed; the bar heights are already in
        // preview pixels.
        int imageDisplayRealHeight = imageDisplayHeight;
        if (wallpaperParams.excludeStatusBar) {
            imageDisplayRealHeight -= previewParams.statusBarHeight;
        }
        if (wallpaperParams.excludeNavBar) {
            imageDisplayRealHeight -= previewParams.navigationBarHeight;
        }

        // プレビュー上のImageViewのサイズを算出する
        previewParams.imageSize = new ImageSize();
        // Each case sets the drawn size on the preview; WIDTH fills the area width and takes the
        // height from ImageUtilOld.scaleByRatio given the image's height, width and the new width.
        switch (wallpaperParams.resizeTo) {
            case WIDTH:
                previewParams.imageSize.width = previewParams.areaSize.width;
                previewParams.imageSize.height = (int) (ImageUtilOld.scaleByRatio(
                        imageHeight, imageWidth, previewParams.imageSize.width) + 0.5);
                break;
            // Same as WIDTH but matched to the display width instead of the full wallpaper width.
            case DISPLAY_WIDTH:
                previewParams.imageSize.width = imageDisplayWidth;
                previewParams.imageSize.height = (int) (ImageUtilOld.scaleByRatio(
                        imageHeight, imageWidth, previewParams.imageSize.width) + 0.5);
                break;
            // Matches the display height with the excluded bars removed, so the image fits the
            // visible height.
            case HEIGHT:
                previewParams.imageSize.height = imageDisplayRealHeight;
                previewParams.imageSize.width = (int) (ImageUtilOld.scaleByRatio(
                        imageWidth, imageHeight, previewParams.imageSize.height) + 0.5);
                break;
            // CUSTOM reuses the resizeRatio stored by an earlier pass, applied to the unscaled
            // preview size.
            case CUSTOM:
                previewParams.imageSize.width = (int) (imageWidth * wallpaperParams.resizeRatio + 0.5);
                previewParams.imageSize.height = (int) (imageHeight * wallpaperParams.resizeRatio + 0.5);
                break;
            // No resize: the image is shown at its own size times previewScale.
            default:
                previewParams.imageSize.width = (int) (imageWidth + 0.5);
                previewParams.imageSize.height = (int) (imageHeight + 0.5);
        }
        // 拡大率を設定する
        if (wallpaperParams.resizeTo != WallpaperParamsOld.ResizeTo.CUSTOM) {
            if (previewParams.imageSize.width > previewParams.imageSize.height) {
                wallpaperParams.resizeRatio = previewParams.imageSize.width / (float) imageWidth;
            } else {
                wallpaperParams.resizeRatio = previewParams.imageSize.height / (float) imageHeight;
            }
        }

        // 位置を算出する
        int imageOffsetX = 0, imageOffsetY = 0;
        // The starting offset is the top of the display rectangle centred in the area; for example
        // an area height of 800 and display height 480 gives 400 - 240 = 160.
        if (wallpaperParams.alignType == WallpaperParamsOld.AlignType.PRESET) {
            // 縦方向の初期値
            imageOffsetY = previewParams.areaSize.height / 2 - imageDisplayHeight / 2;
            // 「ステータスバーを描画対象から除外」
            if (wallpaperParams.excludeStatusBar) {
                imageOffsetY += previewParams.statusBarHeight;
            }
            // 縦方向のalignment値
            if (wallpaperParams.resizeTo != WallpaperParamsOld.ResizeTo.HEIGHT) {
                switch (wallpaperParams.verticalAlign) {
                    case BOTTOM:
                        // BOTTOM moves the image so its bottom edge lines up with the end of
                        // imageDisplayRealHeight counted from the current offset.
                        imageOffsetY = imageOffsetY + imageDisplayRealHeight - previewParams.imageSize.height;
                        // 「ナビゲーションバーを描画対象から除外」
                        if (wallpaperParams.excludeNavBar) {
                            imageOffsetY -= previewParams.navigationBarHeight;
                        }
                        break;
                    case TOP:
                        break;
                    default:
                        // The default centres the image within the visible height, rounding half
                        // up; a visible height of 450 and an image of 300 add 75.
                        imageOffsetY += (int) ((imageDisplayRealHeight - previewParams.imageSize.height) / 2.0 + 0.5);
                        break;
                }
            }

            // 横方向のalignment値で調整
            if (wallpaperParams.resizeTo != WallpaperParamsOld.ResizeTo.WIDTH) {
                switch (wallpaperParams.horizontalAlign) {
                    case LEFT:
                        break;
                    case RIGHT:
                        imageOffsetX = imageOffsetX + previewParams.areaSize.width - previewParams.imageSize.width;
                        break;
                    default:
                        imageOffsetX += (int) ((previewParams.areaSize.width - previewParams.imageSize.width) / 2.0 + 0.5);
                }
            }

            // Offsets are saved in preview pixels; createWallpaperBitmap divides them by the
            // preview-to-wallpaper width ratio to place the real image.
            wallpaperParams.customAlignX = imageOffsetX;
            wallpaperParams.customAlignY = imageOffsetY;
        } else {
            // For any other align type the offsets stored earlier, for example by dragging, are
            // used as they are.
            imageOffsetX = wallpaperParams.customAlignX;
            imageOffsetY = wallpaperParams.customAlignY;
        }

        Rect rectTemp = new Rect(
                imageOffsetX, imageOffsetY,
                imageOffsetX + previewParams.imageSize.width,
                imageOffsetY + previewParams.imageSize.height);

        Bitmap previewBitmap = null;
        try {
            // RGB_565 has no alpha channel, which suits the opaque preview canvas.
            previewBitmap = Bitmap.createBitmap(
                    previewParams.areaSize.width, previewParams.areaSize.height, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory_processing);
        }
        Canvas canvasPreview = new Canvas(previewBitmap);

        if (!(wallpaperParams.tilingHorizontally && wallpaperParams.tilingVertically)) {
            if (currentParams.bgImageUri == null) {
                // OR-ing 0xff000000 makes the border colour fully opaque whatever alpha bits the
                // RGB value holds.
                canvasPreview.drawColor(0xff000000 | wallpaperParams.getBorderColorRgb());
            } else {
                // The background is scaled by previewScale from its own size, so it appears on the
                // preview at its wallpaper-scale size.
                Rect realBgRect = new Rect(
                        0,
                        0,
                        (int)(currentParams.bgImageSize.width * previewScale + 0.5),
                        (int)(currentParams.bgImageSize.height * previewScale + 0.5)
                );
                ImageUtilOld.fillCanvasImage(canvasPreview, previewParams.bgBitmap, realBgRect, true, true);
            }
        }
        // Tiling and flipping are applied around rectTemp, which gives the base placement of the
        // image.
        ImageUtilOld.fillCanvasImageWithFlip(canvasPreview, previewParams.imageBitmap, rectTemp,
                wallpaperParams.tilingHorizontally, wallpaperParams.tilingVertically,
                wallpaperParams.flipHorizontally, wallpaperParams.flipVertically,
                wallpaperParams.flipAlternately);
        // 画像位置の枠を描く
        int strokeWidthOffset = (int)(mPaintFrame.getStrokeWidth() / 2.0);
        // Insetting by half the stroke width keeps the outline inside the image rectangle; for
        // example a stroke of 4 moves each edge in by 2.
        canvasPreview.drawRect(
                rectTemp.left + strokeWidthOffset, rectTemp.top + strokeWidthOffset,
                rectTemp.right - strokeWidthOffset, rectTemp.bottom - strokeWidthOffset,
                mPaintFrame);
        // 表示領域の設定が有効な場合、ステータスバーを描く
        if (wallpaperParams.excludeStatusBar) {
            // The band starts at the same top as the PRESET vertical offset before the status bar
            // shift, so it covers the space the image was moved down by.
            int topPos = previewParams.areaSize.height / 2 - imageDisplayHeight / 2;
            int bottomPos = topPos + previewParams.statusBarHeight;
            canvasPreview.drawRect(0, topPos, previewParams.areaSize.width, bottomPos,
                    mPaintStatusBar);
        }
        // 表示領域の枠を描く
        int strokeWidthOffset2 = (int)(mPaintDisplayFrame.getStrokeWidth() / 2.0);
        // The display rectangle is centred in the area, then clamped so its outline stays on the
        // canvas when the display is larger than the area.
        int displayLeft = (previewParams.areaSize.width - imageDisplayWidth) / 2;
        int displayRight = (previewParams.areaSize.width + imageDisplayWidth) / 2;
        int displayTop = (previewParams.areaSize.height - imageDisplayHeight) / 2;
        int displayBottom = (previewParams.areaSize.height + imageDisplayHeight) / 2;
        if (displayLeft < 0) displayLeft = 0;
        if (displayRight >= previewParams.areaSize.width) displayRight = previewParams.areaSize.width - 1;
        if (displayTop < 0) displayTop = 0;
        if (displayBottom >= previewParams.areaSize.height) displayBottom = previewParams.areaSize.height - 1;
        // 「ナビゲーションバーを描画対象から除外」
        if (wallpaperParams.excludeNavBar) {
            // The navigation bar band sits directly above the clamped display bottom.
            canvasPreview.drawRect(0, displayBottom - previewParams.navigationBarHeight,
                    previewParams.areaSize.width, displayBottom, mPaintStatusBar);
        }
        canvasPreview.drawRect(
                displayLeft + strokeWidthOffset2,
                displayTop + strokeWidthOffset2,
                displayRight - strokeWidthOffset2,
                displayBottom - strokeWidthOffset2,
                mPaintDisplayFrame);
        // Each call creates a new preview bitmap and hands it to the ImageView.
        imageView.setImageBitmap(previewBitmap);
    }

    /**
     * 壁紙を作成する。壁紙作成に成功すればBitmapを返し、失敗すれば例外を投げる。
     * @param context 呼び出し元のContextオブジェクト
     * @param wallpaperParams 表示条件を格納したWallpaperParamsOldオブジェクト
     * @param currentParams 変換対象その他の込み入ったパラメータを格納したCurrentParamsオブジェクト
     * @param previewParams プレビューのためのパラメータを格納したPreviewParamsオブジェクト
     */
    public Bitmap createWallpaperBitmap(Context context, WallpaperParamsOld wallpaperParams,
            CurrentParams currentParams, PreviewParams previewParams)
            throws WallpaperCreationFailedException {
        // デバイス解像度を設定する。
        int wallpaperWidth = currentParams.metrics.wpWidth;
        // Working copies of the device metrics, all reduced together below when reduceResolution
        // is set.
        int wallpaperHeight = currentParams.metrics.wpHeight;
        int displayWidth = currentParams.metrics.displayWidth;
        // useWallpaperHeight lets vertical layout use the full wallpaper height instead of the
        // display height.
        int displayHeight = wallpaperParams.useWallpaperHeight ?
                wallpaperHeight : currentParams.metrics.displayHeight;
        int statusBarHeight = currentParams.metrics.statusBarHeight;
        int navigationBarHeight = currentParams.metrics.navigationBarHeight;
        // 「解像度を落とす」の指定があれば、サイズを 2 / 3 にする
        if (wallpaperParams.reduceResolution) {
            // Scaling every dimension by the same ratio keeps the layout proportions of the
            // full-size wallpaper.
            wallpaperWidth = (int) (wallpaperWidth * REDUCE_RATIO + 0.5);
            wallpaperHeight = (int) (wallpaperHeight * REDUCE_RATIO + 0.5);
            displayWidth = (int) (displayWidth * REDUCE_RATIO + 0.5);
            displayHeight = (int) (displayHeight * REDUCE_RATIO + 0.5);
            statusBarHeight = (int) (statusBarHeight * REDUCE_RATIO + 0.5);
            navigationBarHeight = (int) (navigationBarHeight * REDUCE_RATIO + 0.5);
        }

        Bitmap tmpBitmap = null;
        ImageSize limitSize;
        ImageSize imageWorkSizeForResize = null;
        ImageSize imageSizeForResize = null;
        try {
            // 加工前の画像のサイズを取得
            ImageSize originalImageSize = ImageUtilOld.getImageSize(context, currentParams.imageUri);
            limitSize = new ImageSize(originalImageSize);
            // 回転指定がある場合、もとの画像の方向が回転後と異なる場合があるため、widthとheightを入れ替える
            if (wallpaperParams.rotation.isLeftOrRight()) {
                limitSize.swapWidthHeight();
            }
            // imageWorkSizeForResize is the rotated, cropped region in original pixels; limitSize
            // keeps the rotated but uncropped size for the crop ratio and CUSTOM sizing.
            imageWorkSizeForResize = new ImageSize(limitSize);

            // クロッピングがある場合、そのぶんだけ小さくなる
            imageWorkSizeForResize.width -= wallpaperParams.croppingLeft + wallpaperParams.croppingRight;
            imageWorkSizeForResize.height -= wallpaperParams.croppingTop + wallpaperParams.croppingBottom;

            // リサイズ後のサイズを算出する(リサイズしない場合はnull)
            imageSizeForResize = new ImageSize(wallpaperWidth, wallpaperHeight);
            // Target decode size in rotated orientation; for example a 2800x4000 work size with a
            // wallpaper width of 1440 gives a WIDTH height of 1440 * 4000 / 2800 = 2057 in integer
            // math.
            switch (wallpaperParams.resizeTo) {
                case WIDTH:
                    imageSizeForResize.height = imageSizeForResize.width *
                            imageWorkSizeForResize.height / imageWorkSizeForResize.width;
                    break;
                case DISPLAY_WIDTH:
                    imageSizeForResize.width = displayWidth;
                    imageSizeForResize.height = imageSizeForResize.width *
                            imageWorkSizeForResize.height / imageWorkSizeForResize.width;
                    break;
                case HEIGHT:
                    imageSizeForResize.width = imageWorkSizeForResize.width *
                            imageSizeForResize.height / imageWorkSizeForResize.height;
                    break;
                // CUSTOM scales the uncropped rotated size by the ratio saved by displayPreview.
                case CUSTOM:
                    imageSizeForResize.width = (int)(limitSize.width * wallpaperParams.resizeRatio + 0.5F);
                    imageSizeForResize.height = (int)(limitSize.height * wallpaperParams.resizeRatio + 0.5F);
                    break;
                // NONE leaves the target null so the image is decoded without a requested size.
                case NONE:
                    imageSizeForResize = null;
                    break;
            }
            // Decoding happens before rotation, so the requested size is swapped back to the
            // source orientation.
            if (imageSizeForResize != null) {
                // 「回転指定」に従って幅と高さを入れ替える
                if (wallpaperParams.rotation.isLeftOrRight()) {
                    imageSizeForResize.swapWidthHeight();
                }
            }
            tmpBitmap = ImageUtilOld.getBitmapWithSize(
                    currentParams.imageUri, imageWorkSizeForResize, imageSizeForResize, true, !wallpaperParams.reduceColor, context);

            // A null result from rotate is treated as running out of memory.
            if (wallpaperParams.rotation != WallpaperParamsOld.Rotation.NONE) {
                Bitmap rotatedBitmap =
                        ImageUtilOld.rotate(tmpBitmap, wallpaperParams.rotation);
                if (rotatedBitmap == null) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
                }
                tmpBitmap = rotatedBitmap;
            }
            // 回転条件で取得したサイズで、クロッピングする
            if (wallpaperParams.croppingTop != 0 || wallpaperParams.croppingLeft != 0
                    || wallpaperParams.croppingBottom != 0 || wallpaperParams.croppingRight != 0) {
                // 実際に取得したbitmapの幅と、回転後の元画像の幅から縮尺を算出する。
                double ratio = tmpBitmap.getWidth() / (double)limitSize.width;
                // Crop values in original pixels are scaled to the decoded bitmap; for example a
                // rotated width of 3000 decoded to 1500 gives 0.5, so croppingLeft 100 becomes 50.
                int cropLeft = (int) (wallpaperParams.croppingLeft * ratio + 0.5);
                int cropTop = (int) (wallpaperParams.croppingTop * ratio + 0.5);
                int cropRight = (int) (wallpaperParams.croppingRight * ratio + 0.5);
                int cropBottom = (int) (wallpaperParams.croppingBottom * ratio + 0.5);

                // クロッピング処理
                Bitmap croppedBitmap = ImageUtilOld.croppingImage(tmpBitmap,
                        cropLeft, cropTop, cropRight, cropBottom, !wallpaperParams.reduceColor);
                // A null crop result is also reported as an out-of-memory failure.
                if (croppedBitmap == null) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
                }
                tmpBitmap = croppedBitmap;
            }
        } catch (IOException e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_get_image);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }
        // Actual displayのサイズからステータスバー、ナビゲーションバーを除いた表示領域の高さを取得する
        int imageDisplayRealHeight = displayHeight;
        // Bar heights are device pixels here, already reduced when reduceResolution is set.
        if (wallpaperParams.excludeStatusBar) {
            imageDisplayRealHeight -= statusBarHeight;
        }
        if (wallpaperParams.excludeNavBar) {
            imageDisplayRealHeight -= navigationBarHeight;
        }

        // この時点で、画像は回転・クロッピングさせているので、サイズを反映
        int tmpWidth = tmpBitmap.getWidth();
        int tmpHeight = tmpBitmap.getHeight();

        // リサイズ後の画像サイズと縮尺を算出する
        double preScale = 0;
        ImageSize imageSize = new ImageSize();
        // Each case sets the final image size and preScale, the factor applied when drawing
        // tmpBitmap; for example WIDTH with tmpWidth 1500 and wallpaperWidth 1440 gives 0.96.
        switch (wallpaperParams.resizeTo) {
            case WIDTH:
                imageSize.width = wallpaperWidth;
                imageSize.height = (int) (ImageUtilOld.scaleByRatio(tmpHeight, tmpWidth, wallpaperWidth) + 0.5);
                preScale = wallpaperWidth / (double)tmpWidth;
                break;
            case DISPLAY_WIDTH:
                imageSize.width = displayWidth;
                imageSize.height = (int) (ImageUtilOld.scaleByRatio(tmpHeight, tmpWidth, displayWidth) + 0.5);
                preScale = displayWidth / (double)tmpWidth;
                break;
            case HEIGHT:
                // 実表示高（メトリックスの縦横とWallpaperParamsOld.useWallpaperHeightによって
                // 変化する）の縮小率にあわせる
                imageSize.width = (int) (ImageUtilOld.scaleByRatio(tmpWidth, tmpHeight, imageDisplayRealHeight) + 0.5);
                imageSize.height = imageDisplayRealHeight;
                preScale = imageDisplayRealHeight / (double)tmpHeight;
                break;
            case CUSTOM:
                // 解像度を落とす場合、その比率もかける
                double ratioForBitmap = wallpaperParams.reduceResolution ? REDUCE_RATIO : 1.0;
                // The preview-derived resizeRatio refers to the cropped work size in original
                // pixels, so it is applied to imageWorkSizeForResize.
                double customScale = ratioForBitmap * wallpaperParams.resizeRatio;
                imageSize.width = (int) (imageWorkSizeForResize.width * customScale + 0.5);
                imageSize.height = (int) (imageWorkSizeForResize.height * customScale + 0.5);
                // preScale is measured on the longer side of the target, matching how
                // displayPreview derived resizeRatio.
                preScale = imageSize.width > imageSize.height ?
                        imageSize.width / (double)tmpWidth
                        : imageSize.height / (double)tmpHeight;
                break;
            // With no resize the decoded bitmap is kept at its size, reduced only by REDUCE_RATIO
            // when requested.
            default:
                double defaultScale = (wallpaperParams.reduceResolution) ? REDUCE_RATIO : 1.0;
                imageSize.width = (int) (tmpWidth * defaultScale + 0.5);
                imageSize.height = (int) (tmpHeight * defaultScale + 0.5);
                preScale = defaultScale;
        }

        Bitmap bitmap = null;
        try {
            // reduceColor chooses RGB_565 over ARGB_8888 here and for the final wallpaper, trading
            // colour depth for memory.
            bitmap = Bitmap.createBitmap(imageSize.width, imageSize.height,
                    wallpaperParams.reduceColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            }

            Canvas canvas = new Canvas(bitmap);
            // bitmapを描画する
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), tmpBitmap);
            bitmapDrawable.setBounds(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            // リサイズのための拡大縮小を行う
            if (preScale != 1.0) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) preScale, (float) preScale);
                canvas.concat(matrix);
            }
            bitmapDrawable.draw(canvas);
            // tmpBitmap is recycled once drawn; from here on bitmap holds the only copy of the
            // image.
            tmpBitmap.recycle();
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }
        // エフェクトを適用する
        if (wallpaperParams.effects != null && !wallpaperParams.effects.isEmpty()) {
            // An EffectorOld left by displayPreview is reused with the full-size bitmap instead of
            // building a new one.
            if (currentParams.effectorOld == null) {
                currentParams.effectorOld = new EffectorOld(bitmap,
                        wallpaperParams.effects,
                        wallpaperParams.brightnessValue, wallpaperParams.gammaValue,
                        !wallpaperParams.reduceColor);
            } else {
                currentParams.effectorOld.reuse(bitmap, !wallpaperParams.reduceColor);
            }
            try {
                bitmap = currentParams.effectorOld.applyEffect();
            } catch (OutOfMemoryError e) {
                throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
            }
        }
        // 縦方向の初期値
        int offsetY = wallpaperHeight / 2 - displayHeight / 2;
        // 「ステータスバーを描画対象から除外」
        if (wallpaperParams.excludeStatusBar) {
            // offsetY starts at the top of the display area centred in the wallpaper; for example
            // a wallpaper height of 2560 and display height 1920 give 1280 - 960 = 320, then the
            // status bar height is added when excluded.
            offsetY += statusBarHeight;
        }

        // 縦方向のalignment値で調整
        if (wallpaperParams.resizeTo != WallpaperParamsOld.ResizeTo.HEIGHT) {
            // Same rules as the PRESET path of displayPreview, applied here in wallpaper pixels.
            switch (wallpaperParams.verticalAlign) {
                case BOTTOM:
                    // BOTTOM moves the image so its bottom edge lines up with the end of
                    // imageDisplayRealHeight counted from the current offset.
                    offsetY = offsetY + imageDisplayRealHeight - imageSize.height;
                    if (wallpaperParams.excludeNavBar) {
                        offsetY -= navigationBarHeight;
                    }
                    break;
                case TOP:
                    break;
                default:
                    // Centres within the visible height, rounding half up.
                    offsetY += (int) ((imageDisplayRealHeight - imageSize.height) / 2.0 + 0.5);
                    break;
            }
        }

        // 横方向のalignment値で調整
        int offsetX = 0;
        // As in the preview, WIDTH leaves x at 0 and the other modes align against the full
        // wallpaper width.
        if (wallpaperParams.resizeTo != WallpaperParamsOld.ResizeTo.WIDTH) {
            switch (wallpaperParams.horizontalAlign) {
                case LEFT:
                    break;
                case RIGHT:
                    // RIGHT puts the image's right edge on the wallpaper's right edge; a wider
                    // image gives a negative offset.
                    offsetX = offsetX + wallpaperWidth - imageSize.width;
                    break;
                default:
                    offsetX += (int) ((wallpaperWidth - imageSize.width) / 2.0 + 0.5);
                    break;
            }
        }

        // プレビューの位置調整を反映する
        if (wallpaperParams.alignType == WallpaperParamsOld.AlignType.CUSTOM
                && previewParams.areaSize != null) {
            // プレビュー領域の幅とwpWidthの比率から、位置調整の位置を復元する
            double baseRatio = previewParams.areaSize.width / (double)wallpaperWidth;
            // baseRatio uses the possibly reduced wallpaperWidth, so preview offsets land
            // proportionally in the final canvas; for example an area width of 540 and
            // wallpaperWidth 1440 give 0.375, turning customAlignX 60 into 160.
            offsetX = (int)(wallpaperParams.customAlignX / baseRatio + 0.5);
            offsetY = (int)(wallpaperParams.customAlignY / baseRatio + 0.5);
        }

        // The rectangle uses the bitmap returned by the effect step, which may differ from
        // imageSize.
        Rect rectTemp = new Rect(
                offsetX, offsetY,
                offsetX + bitmap.getWidth(), offsetY + bitmap.getHeight());

        Bitmap wallpaperBitmap = null;
        try {
            // The output canvas is always the full wallpaper size; the placed image may extend
            // past it or leave border around it.
            wallpaperBitmap = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight,
                    wallpaperParams.reduceColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
        }
        Canvas canvasReal = new Canvas(wallpaperBitmap);

        // The background is skipped only when both tiling directions are on, just as in the
        // preview.
        if (!(wallpaperParams.tilingHorizontally && wallpaperParams.tilingVertically)) {
            if (currentParams.bgImageUri == null) {
                canvasReal.drawColor(0xff000000 | wallpaperParams.getBorderColorRgb());
            } else {
                Bitmap bitmapBg;
                try {
                    // The background is decoded without a size limit, drawn with a null rectangle
                    // and recycled right after.
                    bitmapBg = ImageUtilOld.getBitmap(context, currentParams.bgImageUri, !wallpaperParams.reduceColor);
                } catch (IOException e) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_get_image);
                } catch (OutOfMemoryError e) {
                    throw new WallpaperCreationFailedException(R.string.msg_failed_out_of_memory);
                }
                if (bitmapBg != null) {
                    ImageUtilOld.fillCanvasImage(canvasReal, bitmapBg, null, true, true);
                    bitmapBg.recycle();
                }
            }
        }

        // Tiling and flipping are applied around rectTemp exactly as on the preview canvas.
        ImageUtilOld.fillCanvasImageWithFlip(canvasReal, bitmap, rectTemp,
                wallpaperParams.tilingHorizontally, wallpaperParams.tilingVertically,
                wallpaperParams.flipHorizontally, wallpaperParams.flipVertically,
                wallpaperParams.flipAlternately);
        // The intermediate image is recycled; the caller receives and owns only wallpaperBitmap.
        bitmap.recycle();
        return wallpaperBitmap;
    }
}
