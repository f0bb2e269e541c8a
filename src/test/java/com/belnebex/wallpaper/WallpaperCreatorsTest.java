/*
 * Renders wallpapers from a 200x100 red-and-blue picture with both the new and the classic
 * creator, then checks sampled pixels. The pixels show where the picture lands, how it is turned,
 * what a border or tiling leaves, and how effects change the colours. Each new-creator case builds
 * device metrics, parameters read from the default preferences, and an image context holding the
 * picture's size and orientation. It then calls updateImage before createWallpaperBitmap. The
 * classic cases fill the older parameter and context types instead, and the effect tests feed
 * small two-gray bitmaps straight to the effectors.
 */
package com.belnebex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.v2.Effector;
import com.belnebex.wallpaper.v2.I2WPreferences;
import com.belnebex.wallpaper.v2.WallpaperCreator;
import com.belnebex.wallpaper.v2.WallpaperParams;
import com.belnebex.wallpaper.v2.util.DeviceUtil;
import com.belnebex.wallpaper.v2.util.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumSet;

/**
 * Native graphics mode makes Bitmap drawing, decoding and getPixel work on real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperCreatorsTest {
    /**
     * A border colour with no alpha byte; the checks still compare against the opaque Color.GREEN
     * (0xff00ff00), so the output border is expected to be opaque.
     */
    private static final int GREEN = 0x00ff00;

    private Context mContext;
    private Uri mPicture;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mPicture = TestImages.writePicture(mContext, "picture.png", 200, 100);
    }

    /** A 2:1 picture across the wallpaper's width leaves the top and bottom to the border colour. */
    private static void assertFitsTheWidthOverGreen(WallpaperDeviceMetrics metrics, Bitmap bmp) {
        assertEquals(metrics.wpWidth, bmp.getWidth());
        assertEquals(metrics.wpHeight, bmp.getHeight());
        int mid = bmp.getHeight() / 2;
        // x=2 and width-3 stay inside the edges, so no blended edge pixel is sampled; row 1 is
        // expected above the picture because a picture as wide as the wallpaper is only half as
        // tall.
        assertTrue(TestImages.isRed(bmp.getPixel(2, mid)));
        assertTrue(TestImages.isBlue(bmp.getPixel(bmp.getWidth() - 3, mid)));
        assertEquals(Color.GREEN, bmp.getPixel(bmp.getWidth() / 2, 1));
    }

    // ---- the new UI's creator -------------------------------------------------------------

    private WallpaperDeviceMetrics newMetrics() {
        WallpaperDeviceMetrics metrics = new WallpaperDeviceMetrics();
        // Metrics come from the Robolectric device configuration, with the navigation bar type
        // left to detection.
        DeviceUtil.setToMetrics(metrics, I2WPreferences.NavigationBarType.AUTO_DETECT, mContext);
        return metrics;
    }

    private WallpaperParams newParams() {
        I2WPreferences prefs = new I2WPreferences();
        // Every case starts from the same stored preferences and overrides only the fields it
        // tests.
        prefs.read(mContext, PreferenceManager.getDefaultSharedPreferences(mContext));
        WallpaperParams params = new WallpaperParams(prefs);
        params.borderColorValue = GREEN;
        return params;
    }

    private WallpaperCreator.WallpaperContext newContext(Uri uri) throws Exception {
        WallpaperCreator.WallpaperContext wpc = new WallpaperCreator.WallpaperContext();
        wpc.imageUri = uri;
        // Size and orientation are read from the file itself, so the context matches what the
        // creator will decode.
        ImageUtil.SizeAndOrientation so = ImageUtil.getImageSizeAndOrientation(mContext, uri);
        wpc.originalImageSize = so.size;
        wpc.imageOrientation = so.orientation;
        return wpc;
    }

    private Bitmap create(WallpaperParams params, WallpaperDeviceMetrics metrics) throws Exception {
        WallpaperCreator.WallpaperContext wpc = newContext(mPicture);
        // updateImage runs with the same metrics and context before the bitmap is created, as
        // every successful new-creator case here does.
        params.updateImage(metrics, wpc);
        return new WallpaperCreator(mContext).createWallpaperBitmap(mContext, params, wpc, metrics);
    }

    @Test
    public void newCreatorFitsThePictureToTheWallpaperWidthOverTheBorderColor() throws Exception {
        WallpaperDeviceMetrics metrics = newMetrics();
        WallpaperParams params = newParams();
        params.resizeTo = WallpaperParams.ResizeTo.WALLPAPER_WIDTH;

        Bitmap bmp = create(params, metrics);

        assertFitsTheWidthOverGreen(metrics, bmp);
    }

    @Test
    public void newCreatorRulesForResizeRotationTilingAndEffect() throws Exception {
        WallpaperDeviceMetrics metrics = newMetrics();

        // NONE keeps the picture's own size: 200 px wide, centred.
        WallpaperParams none = newParams();
        none.resizeTo = WallpaperParams.ResizeTo.NONE;
        Bitmap bmp = create(none, metrics);
        // With a 1080-wide wallpaper, for example, the picture spans x 440 to 639. So 438 is
        // border, 442 is in the red half, and 637 is in the blue half, which starts at 540.
        int left = (metrics.wpWidth - 200) / 2;
        int mid = metrics.wpHeight / 2;
        assertEquals(Color.GREEN, bmp.getPixel(left - 2, mid));
        assertTrue(TestImages.isRed(bmp.getPixel(left + 2, mid)));
        assertTrue(TestImages.isBlue(bmp.getPixel(left + 197, mid)));

        // RIGHT turns it clockwise: red comes on top, blue below.
        WallpaperParams rotated = newParams();
        rotated.resizeTo = WallpaperParams.ResizeTo.NONE;
        rotated.rotation = WallpaperParams.Rotation.RIGHT;
        bmp = create(rotated, metrics);
        int cx = metrics.wpWidth / 2;
        // Turned, the picture is 100 wide and 200 tall and centred, so its rows run from top to
        // top+199 around column cx.
        int top = (metrics.wpHeight - 200) / 2;
        assertTrue(TestImages.isRed(bmp.getPixel(cx, top + 2)));
        assertTrue(TestImages.isBlue(bmp.getPixel(cx, top + 197)));

        // Tiling both ways leaves no border.
        WallpaperParams tiled = newParams();
        tiled.resizeTo = WallpaperParams.ResizeTo.NONE;
        tiled.tilingHorizontally = true;
        tiled.tilingVertically = true;
        bmp = create(tiled, metrics);
        // Both corners are far from the centred picture, so without tiling both would be border.
        assertTrue(bmp.getPixel(1, 1) != Color.GREEN);
        assertTrue(bmp.getPixel(bmp.getWidth() - 2, bmp.getHeight() - 2) != Color.GREEN);

        // Gray scale makes red gray.
        WallpaperParams gray = newParams();
        gray.resizeTo = WallpaperParams.ResizeTo.NONE;
        gray.grayScale = true;
        bmp = create(gray, metrics);
        int c = bmp.getPixel(left + 2, mid);
        // Red turned gray has equal channels, within a rounding tolerance of 2.
        assertEquals(Color.red(c), Color.green(c), 2);
        assertEquals(Color.red(c), Color.blue(c), 2);
    }

    @Test
    public void newCreatorReportsAPictureAndSkipsABackgroundThatCannotBeRead() throws Exception {
        WallpaperDeviceMetrics metrics = newMetrics();
        WallpaperCreator.WallpaperContext wpc = newContext(mPicture);
        // Only the URI is swapped after the real picture's size is read, so the failure comes from
        // opening the image itself.
        wpc.imageUri = Uri.parse("file:///no/such/picture.png");
        try {
            new WallpaperCreator(mContext).createWallpaperBitmap(mContext, newParams(), wpc, metrics);
            // Reached only if no exception was thrown.
            fail();
        } catch (WallpaperCreationFailedException e) {
            assertEquals(R.string.msg_failed_get_image, e.toastMessageId);
        }

        // A background file that does not decode, even one marked as turned, is left out.
        File junk = new File(mContext.getFilesDir(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a picture".getBytes());
        }
        wpc = newContext(mPicture);
        wpc.bgImageUri = Uri.fromFile(junk);
        wpc.bgImageOrientation = 90;
        WallpaperParams params = newParams();
        params.updateImage(metrics, wpc);
        Bitmap bmp = new WallpaperCreator(mContext).createWallpaperBitmap(mContext, params, wpc, metrics);
        // A full-width bitmap shows creation went on without the background instead of throwing.
        assertEquals(metrics.wpWidth, bmp.getWidth());
    }

    // ---- effects --------------------------------------------------------------------------

    /** The left half dark gray, the right half light gray. */
    private static Bitmap twoGrays(int dark, int light) {
        // 100x10, so the sampled points x=10 and x=90 fall well inside each half.
        Bitmap bmp = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(dark, dark, dark));
        Canvas canvas = new Canvas(bmp);
        // Clipping to the right half makes drawColor fill only columns 50 to 99.
        canvas.clipRect(50, 0, 100, 10);
        canvas.drawColor(Color.rgb(light, light, light));
        return bmp;
    }

    private static void assertGrays(int dark, int light, Bitmap bmp) {
        // All three channels are equal in a gray, so the green channel stands for the level.
        assertEquals(dark, Color.green(bmp.getPixel(10, 5)), 1);
        assertEquals(light, Color.green(bmp.getPixel(90, 5)), 1);
    }

    @Test
    public void newEffectorStretchesTheLevelsOfEachImageItIsGiven() {
        WallpaperParams params = newParams();
        params.colorAutoAdjust = true;
        Effector effector = new Effector(mContext);

        // with() hands the effector a bitmap, and applyEffect then takes the auto-adjust flag from
        // params.
        effector.with(twoGrays(40, 200), true, 1f);
        assertGrays(0, 255, effector.applyEffect(params));
        // The second image has other levels: 40..200 and 80..160 must both end at 0..255, so the
        // stretch must come from the image now given, not the first one.
        effector.with(twoGrays(80, 160), true, 1f);
        assertGrays(0, 255, effector.applyEffect(params));
    }

    @Test
    public void oldEffectorsKeepBlackAndWhiteWhenGammaFollowsTheStretchedLevels() {
        // Gamma maps 0 to 0 and 1 to 1 for any exponent, so once the levels are stretched to full
        // range the halves must stay black and white for both 0.5 and 2.2.
        for (double gamma : new double[]{0.5, 2.2}) {
            // Both older effector classes are held to the same result.
            assertGrays(0, 255, new EffectorOld(twoGrays(40, 200),
                    EnumSet.of(EffectorOld.EffectType.AUTO, EffectorOld.EffectType.GAMMA), 0, gamma, true).applyEffect());
            assertGrays(0, 255, new EffecterOld(twoGrays(40, 200),
                    EnumSet.of(EffecterOld.EffectType.AUTO, EffecterOld.EffectType.GAMMA), 0, gamma, true).applyEffect());
        }
    }

    // ---- the classic UI's creator ---------------------------------------------------------

    private Bitmap createOld(WallpaperParamsOld params, Uri uri) throws Exception {
        WallpaperCreatorOld.CurrentParams current = new WallpaperCreatorOld.CurrentParams();
        current.metrics = new WallpaperDeviceMetrics();
        DeviceUtilOld.setToMetrics(current.metrics, mContext);
        current.imageUri = uri;
        WallpaperCreatorOld.PreviewParams preview = new WallpaperCreatorOld.PreviewParams();
        // Preview metrics are derived from the same device metrics before the bitmap is created.
        preview.preparePreviewMetrics(current.metrics);
        return new WallpaperCreatorOld(mContext).createWallpaperBitmap(mContext, params, current, preview);
    }

    @Test
    public void oldCreatorFitsThePictureToTheWallpaperWidthOverTheBorderColor() throws Exception {
        WallpaperDeviceMetrics metrics = new WallpaperDeviceMetrics();
        DeviceUtilOld.setToMetrics(metrics, mContext);
        WallpaperParamsOld params = new WallpaperParamsOld();
        // The same case as the new creator's width fit, checked with the same shared assertions.
        params.resizeTo = WallpaperParamsOld.ResizeTo.WIDTH;
        params.borderColor = WallpaperParamsOld.BorderColor.CUSTOM;
        params.borderColorValue = GREEN;

        Bitmap bmp = createOld(params, mPicture);

        assertFitsTheWidthOverGreen(metrics, bmp);
    }

    @Test
    public void oldCreatorRulesForRotationAndEffect() throws Exception {
        WallpaperParamsOld params = new WallpaperParamsOld();
        params.resizeTo = WallpaperParamsOld.ResizeTo.NONE;
        params.rotation = WallpaperParamsOld.Rotation.RIGHT;
        params.borderColor = WallpaperParamsOld.BorderColor.CUSTOM;
        params.borderColorValue = GREEN;
        params.effects = EnumSet.of(EffectorOld.EffectType.GRAY_SCALE);

        Bitmap bmp = createOld(params, mPicture);

        // Turned clockwise, then grayed: red and blue differ in luminance, so the upper and the
        // lower half are two different grays.
        int cx = bmp.getWidth() / 2;
        // The turned picture is 200 rows tall and centred, so top+10 lands in the upper half and
        // top+190 in the lower half.
        int top = (bmp.getHeight() - 200) / 2;
        int upper = bmp.getPixel(cx, top + 10);
        int lower = bmp.getPixel(cx, top + 190);
        assertEquals(Color.red(upper), Color.blue(upper), 2);
        assertEquals(Color.red(lower), Color.blue(lower), 2);
        assertTrue(Color.red(upper) != Color.red(lower));
        // Three rows above the picture is border.
        assertEquals(Color.GREEN, bmp.getPixel(cx, top - 3));
    }

    @Test
    public void oldCreatorReportsAPictureThatCannotBeRead() throws Exception {
        try {
            // Default parameters; only the unreadable path matters here.
            createOld(new WallpaperParamsOld(), Uri.parse("file:///no/such/picture.png"));
            fail();
        } catch (WallpaperCreationFailedException e) {
            assertEquals(R.string.msg_failed_get_image, e.toastMessageId);
        }
    }
}
