/*
 * Drives the three classic screens, main, advanced and settings, through their views, menus and
 * managed dialogs in Robolectric. setUp writes the picture, and start() opens a screen with that
 * picture as its data unless the test supplies another URI. Results are then read from the
 * screen's saved-state Bundle, the preview ImageView's bitmap, the intents recorded by the shadow
 * activity, the wallpaper manager shadow and the latest toast. Nearly every action is followed by
 * idling the main looper so posted work and dialog callbacks run before the assertions, and
 * background saving or wallpaper setting is awaited by polling.
 */
package com.belnebex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnebex.wallpaper.v2.ColorPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The classic screens, started as the app starts them: with the URI of a 200x100 picture (left
 * half red, right half blue) that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicScreensTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    private Uri mPicture;
    /**
     * Controller of the screen under test; returnFrom and state use it, so start must run first in
     * each test.
     */
    private ActivityController<? extends Activity> mController;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Written again before every test; its URI is both the default intent data and the value
        // later compared with forwarded intents.
        mPicture = TestImages.writePicture(mApp, "picture.png", 200, 100);
    }

    private void start(Class<? extends Activity> type, Intent intent) {
        // A URI the caller put into the intent is kept, otherwise the picture is used; setClass
        // always points the intent at the requested screen.
        mController = Robolectric.buildActivity(type, intent.setClass(mApp, type).setData(intent.getData() == null ? mPicture : intent.getData())).setup();
        mActivity = mController.get();
        // Lets the preview work the screen posts during setup finish before a test looks at it.
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The host's part: another screen comes back with its result, then this one resumes. */
    private void returnFrom(Intent request, Intent result) {
        // The screen is paused before the result arrives and resumed after it, the order in which
        // a device returns to a waiting activity.
        mController.pause();
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, result);
        mController.resume();
        ShadowLooper.idleMainLooper();
    }

    private Bitmap preview() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.ivPreview)).getDrawable();
        // The copy keeps a snapshot, so a later sameAs comparison is not made against a bitmap the
        // screen has since replaced or changed.
        return drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The parameters as the screen writes them into its saved state. */
    private Bundle state() {
        Bundle bundle = new Bundle();
        // saveInstanceState calls the screen's onSaveInstanceState, so keys such as resize_to are
        // the ones the screen itself writes.
        mController.saveInstanceState(bundle);
        return bundle;
    }

    private Dialog managedDialog(int id) {
        // Finds dialogs opened with showDialog, and fails the test unless the dialog exists and is
        // showing.
        Dialog dialog = shadowOf(mActivity).getDialogById(id);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void pressOk(int dialogId) {
        ((AlertDialog) managedDialog(dialogId)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the screen's background job, then runs what it hands back to the UI thread. */
    private void waitForBackgroundJob(File expectedFile) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, stopping early once the screen
        // finishes or the expected folder exists.
        for (int i = 0; i < 1000 && !mActivity.isFinishing() && (expectedFile == null || !expectedFile.isDirectory()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The extra pause and idle give the job time to hand its last step back to the UI thread
        // after the folder has appeared.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private int countRed(Bitmap bitmap) {
        int red = 0;
        // Samples every second pixel in each direction; for a 200 by 100 preview that is 100 times
        // 50, 5000 samples, enough for the zero or non-zero checks.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                red += TestImages.isRed(bitmap.getPixel(x, y)) ? 1 : 0;
            }
        }
        return red;
    }

    private long mDownTime;

    private void touch(View view, int action, float... xy) {
        // Every event of one gesture carries the time of its first down, so the value is kept
        // between calls.
        mDownTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : mDownTime;
        MotionEvent event = TestEvents.obtain(mDownTime, action, xy);
        view.dispatchTouchEvent(event);
        event.recycle();
        SystemClock.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T findByClass(View root, Class<T> type) {
        // Depth-first search that returns the first match, or null when no view of the type is
        // found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findByClass(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- main screen ------------------------------------------------------------------------

    @Test
    public void mainScreenOptionsChangeTheParamsAndPreview() {
        // An empty intent means the screen opens the test picture.
        start(WallpaperToolMainActivity.class, new Intent());
        Bitmap before = preview();

        click(R.id.radResizeNone);
        assertEquals(WallpaperParamsOld.ResizeTo.NONE.ordinal(), state().getInt("resize_to"));
        // Choosing no resizing must change the preview compared with the default setting.
        assertFalse(before.sameAs(preview()));
        click(R.id.radHorizontalAlignLeft);
        assertEquals(WallpaperParamsOld.HorizontalAlign.LEFT.ordinal(), state().getInt("horizontal_align"));
        click(R.id.radVerticalAlignTop);
        assertEquals(WallpaperParamsOld.VerticalAlign.TOP.ordinal(), state().getInt("vertical_align"));
        click(R.id.radBorderColorGray);
        assertEquals(0x808080, state().getInt("border_color_value"));
        // A fixed gray border disables the custom colour button.
        assertFalse(mActivity.findViewById(R.id.btnBorderCustom).isEnabled());

        Spinner rotation = mActivity.findViewById(R.id.spnRotation);
        rotation.setSelection(2);
        // The listener is called by hand so the selection reaches the screen at once; position 2
        // maps to Rotation.RIGHT.
        rotation.getOnItemSelectedListener().onItemSelected(rotation, null, 2, 2);
        assertEquals(WallpaperParamsOld.Rotation.RIGHT.ordinal(), state().getInt("rotation"));

        click(R.id.chkTiling);
        // One checkbox sets both tiling flags at the same time.
        assertTrue(state().getBoolean("tiling_holizontally") && state().getBoolean("tiling_vertically"));
        click(R.id.chkExcludeStatusBar);
        assertTrue(state().getBoolean("exclude_status_bar"));
        click(R.id.chkMemoryColor);
        assertTrue(state().getBoolean("reduce_color"));
    }

    @Test
    public void mainScreenCustomBorderComesFromThePicker() {
        start(WallpaperToolMainActivity.class, new Intent());
        click(R.id.radBorderColorOther);
        assertTrue(mActivity.findViewById(R.id.btnBorderAutoLight).isEnabled());
        click(R.id.btnBorderCustom);

        Dialog picker = managedDialog(WallpaperToolMainActivity.DIALOG_ID_COLOR_PICKER);
        ColorPickerDialogFragment.ColorPickerView view =
                findByClass(picker.getWindow().getDecorView(), ColorPickerDialogFragment.ColorPickerView.class);
        // The picker view's size comes from the same dimension resource the picker uses, so size -
        // 1 is its last pixel in each direction.
        int size = mApp.getResources().getDimensionPixelSize(R.dimen.color_picker_size);
        // The far corner of the square: full saturation and value of the current (red) hue.
        touch(view, MotionEvent.ACTION_DOWN, size - 1, size - 1);
        touch(view, MotionEvent.ACTION_UP, size - 1, size - 1);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        int border = state().getInt("border_color_value");
        // The check allows a small margin around pure red for rounding in the picker's colour
        // conversion.
        assertTrue(Color.red(border) > 240 && Color.green(border) < 10 && Color.blue(border) < 10);
        // The label shows the value formatted as at least six lowercase hexadecimal digits.
        assertEquals(mApp.getString(R.string.msg_border_current_solid, String.format("%06x", border)),
                ((TextView) mActivity.findViewById(R.id.tvBorderCurrentSetting)).getText().toString());
    }

    @Test
    public void mainScreenSetsTheWallpaperAfterItsConfirmation() throws Exception {
        start(WallpaperToolMainActivity.class, new Intent());
        click(R.id.btnSetWallpaper);
        // The wallpaper is set only after OK in the confirmation dialog, and the work then runs in
        // the background.
        pressOk(WallpaperToolMainActivity.DIALOG_ID_CONFIRMATION);
        waitForBackgroundJob(null);

        // FLAG_SYSTEM reads the home-screen wallpaper the screen has set.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        com.belnebex.wallpaper.common.WallpaperDeviceMetrics metrics = new com.belnebex.wallpaper.common.WallpaperDeviceMetrics();
        // The expected size is computed with the same metrics call the classic screens use.
        DeviceUtilOld.setToMetrics(metrics, mApp);
        assertEquals(metrics.wpWidth, wallpaper.getWidth());
        assertEquals(metrics.wpHeight, wallpaper.getHeight());
        assertTrue(mActivity.isFinishing());
        // A successful wallpaper closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void mainScreenSavesAfterThePermissionAndCancels() throws Exception {
        start(WallpaperToolMainActivity.class, new Intent());
        click(R.id.btnSaveImage);
        // With no permission and no rationale, the first press requests the permission under code
        // 1, which Robolectric records as a started activity with the request-permissions action.
        assertEquals(1, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mActivity).getNextStartedActivity().getAction());

        // After a refusal: the explanation, whose neutral button opens the app's settings.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.btnSaveImage);
        AlertDialog explanation = (AlertDialog) managedDialog(WallpaperToolMainActivity.DIALOG_ID_REQUEST_PERMISSION);
        assertEquals(mApp.getString(R.string.msg_dlg_storage_permission_required),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries the package: URI of this app.
        assertEquals("package:" + mApp.getPackageName(), settings.getData().toString());

        // Once the permission is granted, the third press goes straight to the saving
        // confirmation.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder polled for below is where the screen's background job writes the saved image.
        File folder = new File(Environment.getExternalStorageDirectory(), "wallpaper");

        click(R.id.btnSaveImage);
        Dialog confirm = managedDialog(WallpaperToolMainActivity.DIALOG_ID_CONFIRMATION_SAVING);
        assertEquals(mApp.getString(R.string.msg_dialog_confirm_save_body, "PNG"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        pressOk(WallpaperToolMainActivity.DIALOG_ID_CONFIRMATION_SAVING);
        waitForBackgroundJob(folder);
        File[] saved = folder.listFiles();
        // Exactly one file is written, and its name ends in .png, the format named in the
        // confirmation text.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        // Saving, unlike setting the wallpaper, keeps the screen open.
        assertFalse(mActivity.isFinishing());

        click(R.id.btnCancel);
        // Cancel closes the screen with RESULT_CANCELED.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void mainScreenMenuOpensAdvancedInfoAndSettings() {
        start(WallpaperToolMainActivity.class, new Intent());

        shadowOf(mActivity).clickMenuItem(R.id.menu_info);
        Dialog info = managedDialog(WallpaperToolMainActivity.DIALOG_ID_INFO);
        assertTrue(((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);

        shadowOf(mActivity).clickMenuItem(R.id.menu_pref);
        // The settings screen is started for a result, so it is read from the for-result queue.
        Intent prefs = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperToolPreferenceActivity.class.getName(), prefs.getComponent().getClassName());

        shadowOf(mActivity).clickMenuItem(R.id.menu_advanced);
        Intent advanced = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WallpaperToolAdvancedActivity.class.getName(), advanced.getComponent().getClassName());
        assertEquals(mPicture, advanced.getData());
        // Advanced mode receives the same picture, and the main screen closes behind it.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void sharingOpensAdvancedWhenAskedUnlessOpenedWithoutSharing() {
        // commit writes synchronously, so the screen reads the preference during its onCreate.
        mPrefs.edit().putBoolean("advanced_by_sharing", true).commit();

        // Finishing in onCreate, the screen is not resumed, as on a device.
        Activity redirected = Robolectric.buildActivity(WallpaperToolMainActivity.class,
                new Intent(mApp, WallpaperToolMainActivity.class).setData(mPicture)).create().get();
        // With the preference on and no extra, the main screen forwards the picture to the
        // advanced screen at once.
        Intent advanced = shadowOf(redirected).getNextStartedActivity();
        assertEquals(WallpaperToolAdvancedActivity.class.getName(), advanced.getComponent().getClassName());
        assertEquals(mPicture, advanced.getData());
        assertTrue(redirected.isFinishing());

        // The extra name matches the one the launch activity sets after its own picker; with it
        // the preference is ignored.
        start(WallpaperToolMainActivity.class, new Intent().putExtra("open_without_sharing", true));
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aFileThatCannotBeReadClosesTheScreenWithItsMessage() {
        // A file: URI that cannot be read closes the screen with the preview error toast.
        start(WallpaperToolMainActivity.class, new Intent().setData(Uri.parse("file:///no/such/picture.png")));
        assertTrue(mActivity.isFinishing());
        assertEquals(mApp.getString(R.string.msg_failed_get_preview), ShadowToast.getTextOfLatestToast());
    }

    // ---- advanced screen --------------------------------------------------------------------

    @Test
    public void advancedSectionsOpenAndCloseAndHintsToggle() {
        start(WallpaperToolAdvancedActivity.class, new Intent());
        // The content views of the seven collapsible sections.
        int[] contents = {R.id.radgAdvImageWidth, R.id.radgResizeTo, R.id.llayAlignment, R.id.rlayCropping,
                R.id.llayEffect, R.id.llayMemory, R.id.llayBorder};

        click(R.id.btnAdvOpenAll);
        for (int id : contents) {
            assertEquals(View.VISIBLE, mActivity.findViewById(id).getVisibility());
        }
        click(R.id.btnAdvCloseAll);
        for (int id : contents) {
            assertEquals(View.GONE, mActivity.findViewById(id).getVisibility());
        }
        // The section's title text and its icon toggle the same section, opening and closing it in
        // turn.
        click(R.id.tvExpEffect);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.llayEffect).getVisibility());
        click(R.id.ivExpIcEffect);
        assertEquals(View.GONE, mActivity.findViewById(R.id.llayEffect).getVisibility());

        shadowOf(mActivity).clickMenuItem(R.id.menu_hint);
        assertEquals(View.GONE, mActivity.findViewById(R.id.tvAdvHintHidden).getVisibility());
        // The first menu click hides the hints and records hide_hints; the second shows them
        // again.
        assertTrue(state().getBoolean("hide_hints"));
        shadowOf(mActivity).clickMenuItem(R.id.menu_hint);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tvAdvHintCropping).getVisibility());
    }

    @Test
    public void advancedEffectsApplyOnApplyAndFlipsAndWidthTypesChangeThePreview() {
        start(WallpaperToolAdvancedActivity.class, new Intent());
        click(R.id.btnAdvOpenAll);
        // The left half of the picture is red, so red samples are present before any effect.
        assertTrue(countRed(preview()) > 0);

        click(R.id.chkAdvEffectGrayScale);
        // Checking the effect alone leaves the preview unchanged; only Apply renders it.
        assertTrue(countRed(preview()) > 0);
        click(R.id.btnAdvApplyEffect);
        // Gray scale leaves no pure red pixel in the samples.
        assertEquals(0, countRed(preview()));
        click(R.id.chkAdvEffectGrayScale);
        // Unchecking and applying again restores colour for the rest of the test.
        click(R.id.btnAdvApplyEffect);

        click(R.id.chkAdvFlipHorizontally);
        click(R.id.chkAdvFilpVertically);
        assertTrue(state().getBoolean("flip_horizontally") && state().getBoolean("flip_vertically"));

        Bitmap before = preview();
        click(R.id.radAdvImageWidthDouble);
        // The double-width choice is saved as 2 and widens the preview.
        assertEquals(2, state().getInt("image_width"));
        assertFalse(before.sameAs(preview()));
    }

    @Test
    public void advancedCroppingAndBackgroundImageComeBackFromTheirScreens() throws Exception {
        start(WallpaperToolAdvancedActivity.class, new Intent());
        click(R.id.btnAdvOpenAll);

        click(R.id.btnAdvCroppingSet);
        Intent cropping = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(CroppingActivityOld.class.getName(), cropping.getComponent().getClassName());
        assertEquals(mPicture, cropping.getData());
        Bitmap uncropped = preview();
        // The returned extras are crop margins; left 20 and bottom 6 must reach the saved state
        // and change the preview.
        returnFrom(cropping, new Intent().putExtra("top", 5).putExtra("left", 20).putExtra("right", 30).putExtra("bottom", 6));
        assertFalse(uncropped.sameAs(preview()));
        assertEquals(20, state().getInt("cropping_left"));
        assertEquals(6, state().getInt("cropping_bottom"));

        click(R.id.radBorderColorOther);
        // An "other" border enables the background-image button.
        assertTrue(mActivity.findViewById(R.id.btnAdvSelectBgImage).isEnabled());
        Bitmap before = preview();
        click(R.id.btnAdvSelectBgImage);
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A 40 by 40 picture returned as the background changes the border label and the preview.
        returnFrom(picker, new Intent().setData(TestImages.writePicture(mApp, "background.png", 40, 40)));
        assertEquals(mApp.getString(R.string.msg_border_current_bg),
                ((TextView) mActivity.findViewById(R.id.tvBorderCurrentSetting)).getText().toString());
        assertFalse(before.sameAs(preview()));

        // A background that may not be read closes the screen with a message.
        returnFrom(picker, new Intent().setData(TestImages.deniedPicture(mApp)));
        assertEquals(mApp.getString(R.string.msg_failed_get_image), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void advancedCustomAlignmentFollowsDragAndPinch() {
        start(WallpaperToolAdvancedActivity.class, new Intent());
        click(R.id.btnAdvOpenAll);
        click(R.id.radAdvAlignmentCustom);
        assertTrue(mActivity.findViewById(R.id.radAdvCustomHorizontally).isEnabled());
        View preview = mActivity.findViewById(R.id.ivPreview);
        // Baseline offsets taken before any drag, since the drags below are checked relative to
        // them.
        int x = state().getInt("custom_align_x");
        int y = state().getInt("custom_align_y");

        touch(preview, MotionEvent.ACTION_DOWN, 50, 50);
        touch(preview, MotionEvent.ACTION_MOVE, 60, 53);
        touch(preview, MotionEvent.ACTION_UP, 60, 53);
        // One move from (50, 50) to (60, 53) shifts the alignment by 10 horizontally and 3
        // vertically.
        assertEquals(x + 10, state().getInt("custom_align_x"));
        assertEquals(y + 3, state().getInt("custom_align_y"));

        click(R.id.radAdvCustomHorizontally);
        touch(preview, MotionEvent.ACTION_DOWN, 50, 50);
        touch(preview, MotionEvent.ACTION_MOVE, 45, 60);
        touch(preview, MotionEvent.ACTION_UP, 45, 60);
        // Horizontal-only mode applies just the -5 of the drag to (45, 60): x goes from x + 10 to
        // x + 5 and y stays at y + 3.
        assertEquals(x + 5, state().getInt("custom_align_x"));
        assertEquals(y + 3, state().getInt("custom_align_y"));

        click(R.id.radAdvResizeCustom);
        // Each round starts two fingers 10 px apart and spreads them in six moves of 120 px to
        // -260 and 470, 730 px apart; after eight such pinches the saved ratio is expected to be
        // exactly 5.0.
        for (int round = 0; round < 8; round++) {
            touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
            touch(preview, TestEvents.second(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 110, 100);
            for (int i = 1; i <= 6; i++) {
                touch(preview, MotionEvent.ACTION_MOVE, 100 - 60 * i, 100, 110 + 60 * i, 100);
            }
            touch(preview, TestEvents.second(MotionEvent.ACTION_POINTER_UP), -260, 100, 470, 100);
            touch(preview, MotionEvent.ACTION_UP, -260, 100);
        }
        assertEquals(5.0f, state().getFloat("resize_ratio"), 0.0001f);
    }

    // ---- settings screen --------------------------------------------------------------------

    @Test
    @SuppressWarnings("deprecation")
    public void settingsCheckSizesAndJpegQuality() {
        // Preference screen from the deprecated framework PreferenceActivity, created and resumed
        // in one call.
        android.preference.PreferenceActivity screen =
                Robolectric.setupActivity(WallpaperToolPreferenceActivity.class);
        Preference width = screen.findPreference("wallpaper_size_width");
        Preference quality = screen.findPreference("compress_jpeg_quality");
        assertEquals(mApp.getString(R.string.pref_wallpaper_size_summary_default), width.getSummary());
        // The quality summary starts with a value of 90.
        assertEquals(mApp.getString(R.string.pref_compress_jpeg_quality_smry, 90), quality.getSummary());

        for (String refused : new String[]{"199", "4001", "abc"}) {
            // Widths of 199, 4001 and text that is not a number are refused; 4000 is accepted and
            // shown in the summary.
            assertFalse(width.getOnPreferenceChangeListener().onPreferenceChange(width, refused));
        }
        assertTrue(width.getOnPreferenceChangeListener().onPreferenceChange(width, "4000"));
        assertEquals(mApp.getString(R.string.pref_wallpaper_size_summary_set, 4000), width.getSummary());
        // An empty width is accepted and returns the summary to its default text.
        assertTrue(width.getOnPreferenceChangeListener().onPreferenceChange(width, ""));
        assertEquals(mApp.getString(R.string.pref_wallpaper_size_summary_default), width.getSummary());

        for (String refused : new String[]{"-1", "101", "", "x"}) {
            // Quality values of -1, 101, empty and non-numeric are refused, while 0 is accepted.
            assertFalse(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, refused));
        }
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "0"));
        assertEquals(mApp.getString(R.string.pref_compress_jpeg_quality_smry, 0), quality.getSummary());
        // The settings screen sets RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
