/*
 * Runs I2WMainActivity end to end under Robolectric with native graphics. Each test starts it
 * through the launcher activity and may return a generated picture as the picker's result. It then
 * works the screen's pages, dialogs and touch gestures as a user would, and checks
 * WallpaperParams, preferences, the preview bitmap, the wallpaper manager and the toasts. The
 * helpers share the controller and activity fields and drain the main looper after acting.
 * Background jobs are awaited by polling the loading panel, so that results posted back to the UI
 * thread can run.
 */
package com.belnebex.wallpaper.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.TestEvents;
import com.belnebex.wallpaper.TestImages;
import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;
import com.belnebex.wallpaper.v2.util.AboutDialogFragment;
import com.belnebex.wallpaper.v2.util.ConfirmationDialogFragment;
import com.belnebex.wallpaper.v2.util.NumbersInputDialogFragment;
import com.belnebex.wallpaper.v2.util.UsageDialogFragment;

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

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * The new UI, started as the launcher starts it, on a 200x100 picture (left half red, right half
 * blue) that the test writes and hands back as an image picker's result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I2WMainActivityTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * Points to the picture written in setUp, and is also the data that the picker result hands
     * back.
     */
    private Uri mPicture;
    /**
     * A test replaces this controller and the activity when it rebuilds the screen from saved
     * state, so the helpers always read these fields rather than keeping their own copies.
     */
    private ActivityController<I2WMainActivity> mController;
    private I2WMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Written fresh for each test at 200x100, so tests can work sizes out from it. For
        // example, a width of 400 means a resize ratio of 2.
        mPicture = TestImages.writePicture(mApp, "picture.png", 200, 100);
    }

    /**
     * Launches the screen as the home icon would: the launcher activity must forward to
     * I2WMainActivity and finish itself, and the forwarded intent then drives the screen through
     * its full lifecycle.
     */
    private void startFromLauncher() {
        Activity launcher = Robolectric.buildActivity(WallpaperToolLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(I2WMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        mController = Robolectric.buildActivity(I2WMainActivity.class, started).setup();
        mActivity = mController.get();
    }

    /**
     * Taps the pick button, checks that it asked for any image through ACTION_GET_CONTENT, and
     * hands the test picture back as a successful result.
     */
    private void startWithPicture() {
        startFromLauncher();
        click(R.id.btnPickImage);
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        returnFrom(picker, Activity.RESULT_OK, new Intent().setData(mPicture));
    }

    /** The host's part: another screen comes back with its result, then this one resumes. */
    private void returnFrom(Intent request, int resultCode, Intent result) {
        // Pausing first keeps the platform order, in which a result arrives before onResume.
        // Resuming lets code that applies results on resume run, and idling runs whatever that
        // code posted.
        mController.pause();
        shadowOf(mActivity).receiveResult(request, resultCode, result);
        mController.resume();
        ShadowLooper.idleMainLooper();
    }

    /** Finds a view, turning the pager to the page that holds it as a user would. */
    private <T extends View> T find(int id) {
        ViewPager pager = mActivity.findViewById(R.id.vpMain);
        // Stops at the first page whose view is found. Views on pages the pager has not built are
        // not found. If no page holds the id, the loop ends after the last page and null is
        // returned.
        for (int page = 0; mActivity.findViewById(id) == null && page < pager.getAdapter().getCount(); page++) {
            // Switching without animation and then idling lets the pager build the new page before
            // the next lookup.
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
        }
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void check(int id, boolean checked) {
        ((CheckBox) find(id)).setChecked(checked);
        ShadowLooper.idleMainLooper();
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = find(spinnerId);
        spinner.setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // Calls the listener by hand so the screen reacts now, not at the spinner's next layout.
        // The view argument is null, and the position doubles as the row id.
        listener.onItemSelected(spinner, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sums the red, green and blue channels, from 0 to 765, ignoring alpha; white 0xffffff gives
     * 765. It is only used to compare two colours.
     */
    private static int brightness(int rgb) {
        return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
    }

    /** Drags a seek bar's thumb from its start to three quarters of its width. */
    private void slide(SeekBar bar) {
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        float[] xs = {bar.getPaddingLeft(), bar.getWidth() * 0.4f, bar.getWidth() * 0.75f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < xs.length; i++) {
            // All events share one down time with event times 10 ms apart, so the bar sees a
            // single gesture. The bar must already be laid out, because positions come from its
            // width.
            MotionEvent event = MotionEvent.obtain(now, now + 10 * i, actions[i], xs[i], y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        // The up lands where the last move ended, 10 ms after it, so the drag ends at 75% of the
        // bar's width.
        MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, xs[2], y, 0);
        bar.dispatchTouchEvent(up);
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    private Bitmap preview() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) find(R.id.ivPreview)).getDrawable();
        // The copy is a separate ARGB_8888 snapshot, so a later sameAs compares the pixels of two
        // moments and not one shared bitmap.
        return drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    private int pageCount() {
        return ((ViewPager) find(R.id.vpMain)).getAdapter().getCount();
    }

    private WallpaperParams params() {
        return mActivity.getWallpaperParams();
    }

    /** Waits for the screen's background job, then runs what it hands back to the UI thread. */
    private void waitForBackgroundJob() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles the looper each time so
        // the job's completion can reach the main thread and hide the panel. If the panel is still
        // visible after that, the assertion fails.
        View panel = find(R.id.rlayLoadingPanel);
        for (int i = 0; i < 1000 && panel.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, panel.getVisibility());
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        // Idling first lets a pending fragment transaction commit before the lookup.
        ShadowLooper.idleMainLooper();
        // Looks the dialog up by its class's simple name, which relies on the screen adding each
        // dialog under that tag.
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        // Returns null for a fragment that is absent or no longer added, so tests can assert that
        // a dialog has closed.
        return fragment != null && fragment.isAdded() ? type.cast(fragment) : null;
    }

    private static void press(DialogFragment fragment, int which) {
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        // Works only for dialog fragments whose dialog is a platform AlertDialog. Idling lets a
        // dismissal started by the button commit.
        ShadowLooper.idleMainLooper();
    }

    // ---- open, pick, set, save --------------------------------------------------------------

    @Test
    public void opensWithNoImageOnTheMainAndSettingsPages() {
        startFromLauncher();

        // With no image there are two pages. A picked image raises the count to five, and the
        // advanced option raises it to six.
        assertEquals(2, pageCount());
        assertEquals(View.VISIBLE, find(R.id.btnPickImage).getVisibility());
        assertFalse(find(R.id.imgbSetWallpaper).isEnabled());
        assertFalse(find(R.id.btnMainSetWallpaper).isEnabled());
        assertFalse(find(R.id.btnMainSaveImage).isEnabled());
        // Even with nothing picked, the preview holds some drawable.
        assertNotNull(((ImageView) find(R.id.ivPreview)).getDrawable());
    }

    @Test
    public void pickedImageIsPreviewedWithItsPagesAndButtons() {
        startWithPicture();

        assertEquals(5, pageCount());
        assertEquals(View.GONE, find(R.id.btnPickImage).getVisibility());
        assertTrue(find(R.id.imgbSetWallpaper).isEnabled());
        assertTrue(find(R.id.btnMainSetWallpaper).isEnabled());
        assertTrue(find(R.id.btnMainSaveImage).isEnabled());
        Bitmap preview = preview();
        boolean red = false, blue = false;
        // Scans the middle row: both the red left half and the blue right half must appear, so the
        // preview shows the whole picked picture and not just one side.
        for (int x = 0; x < preview.getWidth(); x++) {
            int color = preview.getPixel(x, preview.getHeight() / 2);
            red |= TestImages.isRed(color);
            blue |= TestImages.isBlue(color);
        }
        assertTrue(red && blue);
    }

    @Test
    public void setsTheHomeWallpaperAfterTheConfirmation() throws Exception {
        startWithPicture();
        // Clears the toasts shown while picking, so the latest toast checked below is the
        // completion message.
        ShadowToast.reset();

        click(R.id.imgbSetWallpaper);
        confirm();
        waitForBackgroundJob();

        // The home-screen wallpaper must have the size WallpaperParams computes from the screen's
        // metrics, while the lock-screen wallpaper stays unset.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        assertEquals(params().getWallpaperSize(mActivity.getMetrics()).x, wallpaper.getWidth());
        assertEquals(params().getWallpaperSize(mActivity.getMetrics()).y, wallpaper.getHeight());
        assertNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals(mApp.getString(R.string.msg_complete), ShadowToast.getTextOfLatestToast());
        // Success finishes the screen with RESULT_OK and stores the picture's Uri under
        // last_image_uri.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(mPicture.toString(), mPrefs.getString("last_image_uri", null));
    }

    private void confirm() {
        // Fails if no confirmation dialog is showing, then accepts it with the positive button.
        ConfirmationDialogFragment fragment = dialog(ConfirmationDialogFragment.class);
        assertNotNull(fragment);
        press(fragment, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void setsTheLockScreenWallpaperWithoutConfirmationWhenTurnedOff() throws Exception {
        startWithPicture();
        // With confirmation off, setting starts directly, and the choice is stored as false under
        // confirm_before_setting.
        check(R.id.chkPrefsConfirmBeforeSetting, false);
        ((RadioButton) find(R.id.radTargetLockScreen)).setChecked(true);
        // Choosing the lock-screen target turns homeScreen off in the params.
        assertFalse(params().homeScreen);

        click(R.id.btnMainSetWallpaper);
        assertNull(dialog(ConfirmationDialogFragment.class));
        waitForBackgroundJob();

        assertNotNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_LOCK));
        assertNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(mPrefs.getBoolean("confirm_before_setting", true));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pausingWhileSettingCancelsItAndTheResumedScreenShowsThePreviewAgain() {
        startWithPicture();
        // From now on each read of the picture takes a while, so the pause comes while the job runs.
        File file = new File(mPicture.getPath());
        // Each open of the Uri gets a new stream on the same file after the wait, so reads still
        // succeed, only later.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(mPicture, () -> {
            try {
                Thread.sleep(300);
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        click(R.id.imgbSetWallpaper);
        confirm();

        // Pause and resume straight away, without waiting. The pause must cancel the running job:
        // the cancelled toast shows, the loading panel hides, no wallpaper is set, and the screen
        // stays open.
        mController.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(mApp.getString(R.string.msg_process_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find(R.id.rlayLoadingPanel).getVisibility());
        assertNotNull(((ImageView) find(R.id.ivPreview)).getDrawable());
        assertNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aTurnedPhotoStaysTurnedWhenTheScreenIsRestored() throws Exception {
        // The file says that the picture is to be shown a quarter turn clockwise.
        ExifInterface exif = new ExifInterface(mPicture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        startWithPicture();
        // Snapshot of the turned preview, to compare against after the restore.
        Bitmap turned = preview();

        Bundle saved = new Bundle();
        mController.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the saved state to a Parcel and reading it back, as the system does when a
        // process is recreated, exposes any state that does not survive parceling.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A new activity built from the same intent receives the restored bundle. Its preview must
        // match the earlier one pixel for pixel, still turned.
        mController = Robolectric.buildActivity(I2WMainActivity.class, mActivity.getIntent()).setup(restored);
        mActivity = mController.get();
        ShadowLooper.idleMainLooper();

        assertTrue(turned.sameAs(preview()));
    }

    private File[] savedFiles() {
        // Lists the external storage's wallpaper folder. listFiles returns null when the folder
        // does not exist, which becomes an empty array here.
        File[] files = new File(Environment.getExternalStorageDirectory(), "wallpaper").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void savesPngThroughTheContentResolverAndJpegWithoutIt() throws Exception {
        startWithPicture();
        // Granting the permission up front makes saving go straight to the confirmation instead of
        // asking for the permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(R.id.btnMainSaveImage);
        confirm();
        waitForBackgroundJob();
        assertEquals(1, savedFiles().length);
        assertTrue(savedFiles()[0].getName().endsWith(".png"));
        // The PNG save goes through the content resolver, which records exactly one insert.
        assertEquals(1, shadowOf(mApp.getContentResolver()).getInsertStatements().size());
        // Saving, unlike setting, leaves the screen open.
        assertFalse(mActivity.isFinishing());

        // With JPEG on and the content resolver turned off, a second file ending in .jpg appears,
        // while the insert count stays at one.
        check(R.id.chkPrefsCompressFormatJpeg, true);
        check(R.id.chkPrefsDontUseContentResolver, true);
        click(R.id.btnMainSaveImage);
        confirm();
        waitForBackgroundJob();
        assertEquals(2, savedFiles().length);
        assertTrue(Arrays.stream(savedFiles()).anyMatch(f -> f.getName().endsWith(".jpg")));
        assertEquals(1, shadowOf(mApp.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void savingAsksForTheStoragePermissionExplainsARefusalThenConfirms() {
        startWithPicture();

        click(R.id.btnMainSaveImage);
        // Without the permission, saving asks for it with request code 1 and shows no
        // confirmation.
        assertNull(dialog(ConfirmationDialogFragment.class));
        assertEquals(1, shadowOf(mActivity).getLastRequestedPermission().requestCode);

        // After a refusal: the explanation, whose neutral button opens the app's settings.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.btnMainSaveImage);
        ConfirmationDialogFragment explanation = dialog(ConfirmationDialogFragment.class);
        AlertDialog shown = (AlertDialog) explanation.getDialog();
        assertEquals(mApp.getString(R.string.msg_dlg_storage_permission_required),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // The explanation has no negative button. Its neutral button opens this app's details page
        // in the system settings and closes the dialog.
        assertEquals(View.GONE, shown.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(explanation, DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getData().toString());
        assertNull(dialog(ConfirmationDialogFragment.class));

        // The host's part: the user allows it in the system's permission dialog.
        mController.pause();
        // The grant is delivered while the screen is paused. Resuming must then show the save
        // confirmation, so the save carries on once the permission is allowed.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        mController.resume();
        assertNotNull(dialog(ConfirmationDialogFragment.class));
    }

    // ---- pages --------------------------------------------------------------------------------

    @Test
    public void resizePageChangesTheFitBorderAndBars() {
        startWithPicture();
        Bitmap before = preview();

        click(R.id.btnResizeNone);
        assertEquals(WallpaperParams.ResizeTo.NONE, params().resizeTo);
        // NONE keeps the picture at its own size, which is a ratio of 1.
        assertEquals(1f, params().resizeRatio, 0f);
        click(R.id.btnResizeWallpaperHeight);
        assertEquals(WallpaperParams.ResizeTo.WALLPAPER_HEIGHT, params().resizeTo);
        // Fitting to the wallpaper height must change the preview.
        assertFalse(before.sameAs(preview()));

        click(R.id.btnResizeBorderColorWhite);
        assertEquals(0xffffff, params().borderColorValue);
        click(R.id.btnResizeBorderAutoDark);
        int dark = params().borderColorValue;
        click(R.id.btnResizeBorderAutoLight);
        int light = params().borderColorValue;
        // The test only asks that the light automatic border colour be brighter than the dark one,
        // measured by summed channels.
        assertTrue(brightness(light) > brightness(dark));

        check(R.id.chkResizeExcludeStatusBar, true);
        assertTrue(params().excludeStatusBar);
    }

    @Test
    public void colourPickerReturnsATypedColourAsTheBorder() {
        startWithPicture();
        click(R.id.btnResizeBorderCustom);
        ColorPickerDialogFragment picker = dialog(ColorPickerDialogFragment.class);
        assertNotNull(picker);

        ((EditText) picker.getDialog().findViewById(R.id.etColorCode)).setText("123456");
        press(picker, DialogInterface.BUTTON_POSITIVE);

        // Only the low 24 bits are compared, so any alpha the dialog adds to the typed code is
        // ignored. Typing a colour also makes the border SOLID.
        assertEquals(0x123456, params().borderColorValue & 0xffffff);
        assertEquals(WallpaperParams.BorderColor.SOLID, params().borderColor);
    }

    @Test
    public void alignPageTilesAndMovesTheImage() {
        startWithPicture();
        click(R.id.btnResizeNone);
        // With resizing off, the starting horizontal position is the reference for the left and
        // right checks.
        float centre = params().alignX;

        click(R.id.btnAlignLeft);
        assertTrue(params().alignX < centre);
        click(R.id.btnAlignHorizontalCenter);
        // Centring must come back to within 0.5 of the starting position, so the picture starts
        // centred.
        assertEquals(centre, params().alignX, 0.5f);
        click(R.id.btnAlignRight);
        assertTrue(params().alignX > centre);
        float middle = params().alignY;
        click(R.id.btnAlignUpper);
        assertTrue(params().alignY < middle);

        Bitmap before = preview();
        check(R.id.chkAlignTilingHorizontally, true);
        check(R.id.chkAlignTilingVertically, true);
        assertTrue(params().tilingHorizontally && params().tilingVertically);
        // Tiling in both directions must change the preview.
        assertFalse(before.sameAs(preview()));
    }

    @Test
    public void editPageAppliesEffectsFlipsAndRotation() {
        startWithPicture();
        Bitmap before = preview();

        check(R.id.chkEditGrayScale, true);
        assertTrue(params().grayScale);
        check(R.id.chkEditSepia, true);
        assertTrue(params().sepiaToning);
        // Sepia and grayscale exclude each other: turning sepia on clears the grayscale box.
        assertFalse(((CheckBox) find(R.id.chkEditGrayScale)).isChecked());
        assertFalse(before.sameAs(preview()));

        check(R.id.chkEditBrightness, true);
        // Turning brightness on enables its seek bar.
        assertTrue(find(R.id.sbEditBrightnessValue).isEnabled());
        SeekBar brightness = find(R.id.sbEditBrightnessValue);
        slide(brightness);
        assertTrue(brightness.getProgress() > 127);
        // The stored brightness is the bar's progress less 127, so any progress above 127 gives a
        // positive value.
        assertEquals(brightness.getProgress() - 127, params().brightnessValue);
        for (int id : new int[]{R.id.chkEditAuto, R.id.chkEditContrast, R.id.chkEditSaturation,
                R.id.chkEditGamma, R.id.chkEditBlur, R.id.chkEditFlipHorizontally,
                R.id.chkEditFlipVertically, R.id.chkEditFlipAlternately}) {
            check(id, true);
        }
        assertTrue(params().colorAutoAdjust && params().contrast && params().saturation
                && params().gammaCollection && params().blur);
        assertTrue(params().flipHorizontally && params().flipVertically && params().flipAlternately);

        // The rotation entries follow the Rotation enum's order, so an ordinal serves as a spinner
        // position.
        select(R.id.spnEditRotation, WallpaperParams.Rotation.RIGHT.ordinal());
        assertEquals(WallpaperParams.Rotation.RIGHT, params().rotation);
    }

    @Test
    public void savedRotationSurvivesTheStart() {
        // Values stored before the start must be read when the screen opens: the rotation by its
        // enum name, the cropping as an int, and the picture's Uri as last_image_uri.
        mPrefs.edit().putString("rotation", "RIGHT").putInt("cropping_top", 5).putString("last_image_uri", mPicture.toString()).commit();
        startWithPicture();
        // Turning to the edit page lays its rotation spinner out, which reports its selection.
        Spinner rotation = find(R.id.spnEditRotation);
        ShadowLooper.idleMainLooper();

        assertEquals(WallpaperParams.Rotation.RIGHT.ordinal(), rotation.getSelectedItemPosition());
        assertEquals(WallpaperParams.Rotation.RIGHT, params().rotation);
        assertEquals(5, params().croppingTop);
    }

    @Test
    public void croppingScreenResultIsAppliedOnResume() {
        startWithPicture();
        click(R.id.btnEditCroppingSet);
        Intent cropping = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CroppingActivity.class.getName(), cropping.getComponent().getClassName());
        // The cropping screen receives the picture's Uri as its data.
        assertEquals(mPicture, cropping.getData());
        Bitmap before = preview();

        // The four margins come back as int extras and are applied when the screen resumes, which
        // returnFrom drives.
        returnFrom(cropping, Activity.RESULT_OK, new Intent().putExtra("top", 10).putExtra("left", 20)
                .putExtra("right", 30).putExtra("bottom", 40));

        assertEquals(10, params().croppingTop);
        assertEquals(20, params().croppingLeft);
        assertEquals(30, params().croppingRight);
        assertEquals(40, params().croppingBottom);
        assertFalse(before.sameAs(preview()));

        click(R.id.btnEditCroppingClear);
        // Clearing resets the cropping margins to 0.
        assertEquals(0, params().croppingLeft);
    }

    @Test
    public void advancedPageSetsWallpaperWidthAndOverriddenSize() {
        startWithPicture();
        check(R.id.chkMainShowAdvanced, true);
        // Showing the advanced options adds a sixth page.
        assertEquals(6, pageCount());

        ((RadioButton) find(R.id.radAdvnImageWidthDisplay)).setChecked(true);
        assertEquals(WallpaperParams.WallpaperWidth.DISPLAY, mActivity.getI2wPreferences().getWallpaperWidth());
        // With DISPLAY width, the wallpaper is exactly as wide as the display.
        assertEquals(mActivity.getMetrics().displayWidth, params().getWallpaperSize(mActivity.getMetrics()).x);

        check(R.id.chkAdvnOverrideWallpaperSize, true);
        assertTrue(find(R.id.btnAdvnOverrideWallpaperSize).isEnabled());
        // Overriding the size enables its button, disables the width choices, and is stored under
        // override_size.
        assertFalse(find(R.id.radAdvnImageWidthNormal).isEnabled());
        assertTrue(mPrefs.getBoolean("override_size", false));

        click(R.id.btnAdvnSelectBgImage);
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        returnFrom(picker, Activity.RESULT_OK, new Intent().setData(TestImages.deniedPicture(mApp)));
        // A background image that cannot be read gives the failure toast and leaves the border
        // SOLID. The readable picture then switches the border to IMAGE.
        assertEquals(mApp.getString(R.string.msg_failed_get_image), ShadowToast.getTextOfLatestToast());
        assertEquals(WallpaperParams.BorderColor.SOLID, params().borderColor);
        returnFrom(picker, Activity.RESULT_OK, new Intent().setData(mPicture));
        assertEquals(WallpaperParams.BorderColor.IMAGE, params().borderColor);
    }

    @Test
    public void prefsPageStoresItsSettings() {
        startFromLauncher();

        check(R.id.chkPrefsUseEnglish, true);
        // Each preference goes to the default SharedPreferences under its own key, with enums
        // stored by name.
        assertTrue(mPrefs.getBoolean("use_english", false));
        check(R.id.chkPrefsCompressFormatJpeg, true);
        assertTrue(find(R.id.btnPrefsJpegQuality).isEnabled());
        check(R.id.chkPrefsChangeDefaultPage, true);
        assertTrue(find(R.id.btnPrefsPagesOfHome).isEnabled());
        select(R.id.spnPrefsPreviewSize, I2WPreferences.PreviewSize.LARGE.ordinal());
        assertEquals("LARGE", mPrefs.getString("preview_size", null));
        select(R.id.spnPrefsNavigationBarType, I2WPreferences.NavigationBarType.NONE.ordinal());
        // The navigation-bar detection text shows only for AUTO_DETECT.
        assertEquals(View.GONE, find(R.id.tvPrefsNavigationBarDetection).getVisibility());
        select(R.id.spnPrefsNavigationBarType, I2WPreferences.NavigationBarType.AUTO_DETECT.ordinal());
        assertEquals(View.VISIBLE, find(R.id.tvPrefsNavigationBarDetection).getVisibility());
    }

    // ---- number dialogs -----------------------------------------------------------------------

    private void enter(int opener, String first, String second, boolean accepted, int errorId) {
        // Opens a number dialog, types one or two values and presses OK. Accepted input must close
        // the dialog. Refused input must leave it open with the given error toast, and the helper
        // then dismisses it so the next call starts fresh.
        click(opener);
        NumbersInputDialogFragment fragment =
                dialog(NumbersInputDialogFragment.class);
        assertNotNull(fragment);
        ((EditText) fragment.getDialog().findViewById(R.id.etInputDialogValue1)).setText(first);
        // For a single-value dialog, the second field is left untouched.
        if (second != null) {
            ((EditText) fragment.getDialog().findViewById(R.id.etInputDialogValue2)).setText(second);
        }
        // Cleared so that the toast checked is the one from this press, not an earlier one.
        ShadowToast.reset();
        press(fragment, DialogInterface.BUTTON_POSITIVE);
        if (accepted) {
            assertNull(dialog(NumbersInputDialogFragment.class));
        } else {
            assertEquals(mApp.getString(errorId), ShadowToast.getTextOfLatestToast());
            assertTrue(fragment.getDialog().isShowing());
            fragment.dismiss();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void numberDialogsAcceptValuesInRangeAndRefuseOthers() {
        startWithPicture();
        // Each opener button is enabled only once its option is on, so all of these options are
        // turned on first.
        check(R.id.chkMainShowAdvanced, true);
        check(R.id.chkPrefsCompressFormatJpeg, true);
        check(R.id.chkPrefsChangeDefaultPage, true);
        check(R.id.chkAdvnOverrideWallpaperSize, true);

        // A quality above 100 is refused, and 75 is accepted and stored.
        enter(R.id.btnPrefsJpegQuality, "101", null, false, R.string.msg_dlg_jpeg_quality_illegal);
        enter(R.id.btnPrefsJpegQuality, "75", null, true, 0);
        assertEquals(75, mActivity.getI2wPreferences().getJpegQuality());

        // A page count of 0 is refused, and so is a default page of 5 out of 4 pages. Four pages
        // with default page 2 is accepted.
        enter(R.id.btnPrefsPagesOfHome, "0", "1", false, R.string.msg_dlg_number_of_pages_illegal);
        enter(R.id.btnPrefsPagesOfHome, "4", "5", false, R.string.msg_dlg_default_page_illegal);
        enter(R.id.btnPrefsPagesOfHome, "4", "2", true, 0);
        assertEquals(4, mActivity.getI2wPreferences().getNumberOfPages());

        // A width of 199 is refused, while 1200 by 900 becomes the overridden wallpaper size.
        enter(R.id.btnAdvnOverrideWallpaperSize, "199", "800", false, R.string.msg_dlg_wallpaper_size_illegal);
        enter(R.id.btnAdvnOverrideWallpaperSize, "1200", "900", true, 0);
        assertEquals(1200, params().getWallpaperSize(mActivity.getMetrics()).x);

        // Sizes are in pixels of the 200x100 picture. A width of 2001 is refused, a width of 400
        // gives a ratio of 400/200 = 2, and a height of 300 gives 300/100 = 3.
        enter(R.id.btnAdvnSetImageSizeByWidth, "2001", null, false, R.string.msg_dlg_image_size_illegal);
        enter(R.id.btnAdvnSetImageSizeByWidth, "400", null, true, 0);
        assertEquals(2f, params().resizeRatio, 0.001f);
        enter(R.id.btnAdvnSetImageSizeByHeight, "300", null, true, 0);
        assertEquals(3f, params().resizeRatio, 0.001f);

        // A horizontal position of 1200 is refused. The pair -50, 40 is stored as given, so
        // negative positions are allowed.
        enter(R.id.btnAdvnSetImagePosition, "1200", "0", false, R.string.msg_dlg_image_position_illegal);
        enter(R.id.btnAdvnSetImagePosition, "-50", "40", true, 0);
        assertEquals(-50f, params().alignX, 0f);
        assertEquals(40f, params().alignY, 0f);
    }

    // ---- gestures, dialogs and the classic screen ---------------------------------------------

    private long mDownTime;

    /**
     * Sends each event to the main layout, as a finger on the screen would, keeping one down time
     * per gesture and advancing the clock 20 ms per event.
     */
    private void touch(int action, float... xy) {
        mDownTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : mDownTime;
        MotionEvent event = TestEvents.obtain(mDownTime, action, xy);
        mActivity.findViewById(R.id.rlayMain).dispatchTouchEvent(event);
        event.recycle();
        SystemClock.sleep(20);
    }

    @Test
    public void dragMovesAndPinchResizesTheImageWithinLimits() {
        startWithPicture();
        float x = params().alignX;
        float y = params().alignY;
        Bitmap before = preview();

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 110, 105);
        touch(MotionEvent.ACTION_UP, 110, 105);
        // A drag switches the horizontal alignment to CUSTOM. Moving right and down by 10 and 5
        // must grow both alignX and alignY.
        assertEquals(WallpaperParams.Align.CUSTOM, params().horizontalAlign);
        assertTrue(params().alignX > x);
        assertTrue(params().alignY > y);
        assertFalse(before.sameAs(preview()));

        // A short spread (the detector starts at the third move: two steps of 10%) grows the
        // picture about its centre.
        float ratio = params().resizeRatio;
        // The picture's centre is its position plus half the 200x100 picture times the ratio. It
        // must stay within 1.5 of this point as the ratio changes.
        float centreX = params().alignX + 100 * ratio;
        float centreY = params().alignY + 50 * ratio;
        spread(4);
        // The two counted steps give ratio x 1.1 x 1.1 = ratio x 1.21.
        assertEquals(ratio * 1.21f, params().resizeRatio, 0.001f);
        assertEquals(centreX, params().alignX + 100 * params().resizeRatio, 1.5f);
        assertEquals(centreY, params().alignY + 50 * params().resizeRatio, 1.5f);

        // Many spreads: each event grows the ratio by 10% at most, and it stops at 500%.
        for (int round = 0; round < 8; round++) {
            spread(6);
        }
        // Pinching sets resizeTo to CUSTOM, and after eight rounds of six moves the ratio is held
        // at exactly 5.0.
        assertEquals(WallpaperParams.ResizeTo.CUSTOM, params().resizeTo);
        assertEquals(5.0f, params().resizeRatio, 0.0001f);
    }

    /** Two fingers spread apart about one point, 120 px more at each move. */
    private void spread(int moves) {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // The fingers start 10 px apart, and each move adds 60 px on each side, so at move i they
        // are 10 + 120i apart.
        touch(TestEvents.second(MotionEvent.ACTION_POINTER_DOWN), 200, 200, 210, 200);
        for (int i = 1; i <= moves; i++) {
            touch(MotionEvent.ACTION_MOVE, 200 - 60 * i, 200, 210 + 60 * i, 200);
        }
        // Both fingers lift where they last were, the second one first, so the lift adds no
        // movement.
        touch(TestEvents.second(MotionEvent.ACTION_POINTER_UP), 200 - 60 * moves, 200, 210 + 60 * moves, 200);
        touch(MotionEvent.ACTION_UP, 200 - 60 * moves, 200);
    }

    @Test
    public void usageAboutAndPrivacyPolicyOpen() {
        startFromLauncher();

        click(R.id.btnMainShowUsage);
        assertNotNull(dialog(UsageDialogFragment.class));
        click(R.id.btnPrefsAboutApplication);
        AboutDialogFragment about = dialog(AboutDialogFragment.class);
        // The about dialog must be showing. Its privacy policy button then opens the address from
        // the app's resources with ACTION_VIEW.
        assertTrue(about.getDialog().isShowing());

        click(R.id.btnPrivacyPolicy);
        Intent policy = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(mApp.getString(R.string.res_url_privacy_policy), policy.getData().toString());
    }

    @Test
    public void backToClassicUiSetsTheFlagAndStartsTheLauncher() {
        startFromLauncher();

        // Choosing the classic UI stores the flag, restarts through the launcher activity and
        // finishes this screen.
        click(R.id.btnMainBackToClassicUI);

        assertTrue(I2WPreferences.isUseClassicUi(mApp, mPrefs));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WallpaperToolLaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }
}
