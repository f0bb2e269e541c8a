/*
 * Checks, under Robolectric with native graphics, where an image shared from another app and the
 * launcher screen send the user: the new UI or the classic main or advanced screen. Before each
 * test it takes a fresh application and its default shared preferences, and writes a 200 by 100
 * test picture. Tests flip the classic-UI flags in those preferences with commit, so the change is
 * stored before any screen is built. The share helper returns the intent the receiving activity
 * started, and most tests assert on that intent's target class and data.
 */
package com.belnebex.wallpaper.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.TestImages;
import com.belnebex.wallpaper.WallpaperToolAdvancedActivity;
import com.belnebex.wallpaper.WallpaperToolMainActivity;
import com.belnebex.wallpaper.common.CommonUtil;
import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingAndLauncherTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * A file Uri of the test picture; tests turn its path straight into a File to read the bytes.
     */
    private Uri mPicture;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        mPicture = TestImages.writePicture(mApp, "shared.png", 200, 100);
    }

    /** Shares the given image as another app does, and returns the screen it opens, if any. */
    private Intent share(Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                .setClass(mApp, IntentReceivingActivity.class);
        Activity receiver = Robolectric.buildActivity(IntentReceivingActivity.class, send).setup().get();
        // The receiver must finish at once, whether or not it opens a screen.
        assertTrue(receiver.isFinishing());
        // This is null when the receiver started nothing, which the unreadable-share test relies
        // on.
        return shadowOf(receiver).getNextStartedActivity();
    }

    @Test
    public void shareOpensTheNewUiOnACachedCopy() throws Exception {
        Intent opened = share(mPicture);
        assertEquals(I2WMainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent carries a file Uri into the app's cache, so its path names the copy on
        // disk.
        File copy = new File(opened.getData().getPath());
        assertTrue(CommonUtil.isUriCachedFile(opened.getData()));
        assertArrayEquals(Files.readAllBytes(new File(mPicture.getPath()).toPath()), Files.readAllBytes(copy.toPath()));

        // A share of the cached copy itself, as "back to classic UI" sends it, keeps it.
        Intent again = share(opened.getData());
        // No second copy is made: the same cached Uri comes back and the file stays.
        assertEquals(opened.getData(), again.getData());
        assertTrue(copy.exists());

        // The next share of another image replaces the old copy.
        Intent next = share(mPicture);
        // The source here is the original picture rather than the cached copy, so it counts as
        // another image even with identical bytes.
        assertFalse(copy.exists());
        assertTrue(new File(next.getData().getPath()).exists());

        // The new UI opens on it with its preview.
        I2WMainActivity screen = Robolectric.buildActivity(I2WMainActivity.class, next).setup().get();
        // The hidden pick button shows the screen took its image from the intent data instead of
        // asking for one.
        assertEquals(View.GONE, screen.findViewById(R.id.btnPickImage).getVisibility());
    }

    @Test
    public void shareOpensTheClassicMainOrAdvancedScreenWhenTheClassicUiIsChosen() {
        mPrefs.edit().putBoolean("use_classic_ui", true).commit();
        assertEquals(WallpaperToolMainActivity.class.getName(), share(mPicture).getComponent().getClassName());

        // The classic-UI flag is still set from above, so this pair of flags together routes
        // shares to the advanced screen.
        mPrefs.edit().putBoolean("advanced_by_sharing", true).commit();
        assertEquals(WallpaperToolAdvancedActivity.class.getName(), share(mPicture).getComponent().getClassName());
    }

    @Test
    public void shareThatCannotBeReadShowsItsMessageAndOpensNothing() {
        // The path does not exist, so the share cannot be read and only a toast results.
        assertNull(share(Uri.parse("file:///no/such/picture.png")));
        assertEquals(mApp.getString(R.string.msg_file_cannot_read_with_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherInClassicModePicksAnImageForTheClassicScreen() {
        mPrefs.edit().putBoolean("use_classic_ui", true).commit();
        Activity launcher = Robolectric.buildActivity(WallpaperToolLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // In classic mode the launcher stays open and starts nothing until a button is pressed.
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        launcher.findViewById(R.id.btnLaunchPickImage).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Feeds the picker's result back to the launcher, which forwards the chosen picture to the
        // classic screen.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(mPicture));

        Intent classic = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WallpaperToolMainActivity.class.getName(), classic.getComponent().getClassName());
        assertEquals(mPicture, classic.getData());
        // This extra tells the classic screen it was opened from the launcher rather than by a
        // share.
        assertTrue(classic.getBooleanExtra("open_without_sharing", false));
    }

    @Test
    public void launcherInClassicModeOpensTheNewUiWhichClearsTheFlagWithANotice() {
        mPrefs.edit().putBoolean("use_classic_ui", true).commit();
        Activity launcher = Robolectric.buildActivity(WallpaperToolLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        launcher.findViewById(R.id.btnLaunchNewUI).performClick();
        Intent newUi = shadowOf(launcher).getNextStartedActivity();
        assertEquals(I2WMainActivity.class.getName(), newUi.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Opening the new UI from the launcher leaves the classic flag set; only the new screen
        // itself clears it.
        assertTrue(I2WPreferences.isUseClassicUi(mApp, mPrefs));

        Robolectric.buildActivity(I2WMainActivity.class, newUi).setup();
        // Runs work queued on the main thread, so the flag change and toast are in place before
        // they are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(I2WPreferences.isUseClassicUi(mApp, mPrefs));
        assertEquals(mApp.getString(R.string.msg_notice_back_to_classic_ui), ShadowToast.getTextOfLatestToast());
    }
}
