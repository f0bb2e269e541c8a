package com.belnebex.wallpaper.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.v2.util.ConfirmationDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A classic screen: records the managed dialog that is asked for. */
    public static class ClassicActivity extends Activity {
        int shownDialogId = -1;

        @Override
        protected Dialog onCreateDialog(int id) {
            shownDialogId = id;
            return new Dialog(this);
        }
    }

    /** A new-UI screen: records the confirmation callbacks. */
    public static class NewUiActivity extends FragmentActivity implements ConfirmationDialogFragment.OnConfirmationListener {
        String last;

        @Override
        public void onConfirmationOk(int requestCode, int tag, int extra, Bundle args) {
            last = "ok " + tag;
        }

        @Override
        public void onConfirmationCancel(int requestCode, int tag, int extra, Bundle args) {
            last = "cancel " + tag;
        }

        @Override
        public void onConfirmationNeutral(int requestCode, int tag, int extra, Bundle args) {
            last = "neutral " + tag;
            CommonUtil.openAppSetting(this);
        }
    }

    @Test
    public void imageCacheKnowsItsOwnFilesAndRemovesOnlyThose() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = CommonUtil.getImageCacheFile(context);
        File second = CommonUtil.getImageCacheFile(context);
        assertNotEquals(first, second);
        assertEquals(context.getCacheDir(), first.getParentFile());
        assertTrue(first.createNewFile() || first.exists());
        File other = new File(context.getCacheDir(), "other.png");
        assertTrue(other.createNewFile());

        assertTrue(CommonUtil.isUriCachedFile(Uri.fromFile(first)));
        assertFalse(CommonUtil.isUriCachedFile(Uri.fromFile(other)));
        assertFalse(CommonUtil.isUriCachedFile(Uri.parse("content://media/external/images/1")));
        assertFalse(CommonUtil.isUriCachedFile(null));

        CommonUtil.removeImageCacheFiles(context);
        assertFalse(first.exists());
        assertTrue(other.exists());
    }

    @Test
    public void grantResultsCountOnlyWhenAllGranted() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CommonUtil.isStoragePermissionGranted(context, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertFalse(CommonUtil.isStoragePermissionGranted(context,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertFalse(CommonUtil.isStoragePermissionGranted(context, new int[0]));
    }

    @Test
    public void newUiPermissionIsGrantedRequestedOrExplainedWithTheSettingsButton() {
        NewUiActivity activity = Robolectric.setupActivity(NewUiActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        // First refusal: the permission is requested with request code 1.
        assertFalse(CommonUtil.handleStoragePermission(activity));
        assertArrayEquals(new String[]{PERMISSION}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);

        // After a refusal: the tag-101 dialog, whose neutral button opens the app settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertFalse(CommonUtil.handleStoragePermission(activity));
        ShadowLooper.idleMainLooper();
        ConfirmationDialogFragment fragment = (ConfirmationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ConfirmationDialogFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.msg_dlg_storage_permission_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("neutral 101", activity.last);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());

        // Granted: saving goes on at once.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        assertTrue(CommonUtil.handleStoragePermission(activity));
    }

    @Test
    public void classicPermissionIsGrantedRequestedOrExplainedWithTheGivenDialog() {
        ClassicActivity activity = Robolectric.setupActivity(ClassicActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        assertFalse(CommonUtil.handleStoragePermissionOldActivity(activity, 5));
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertEquals(-1, activity.shownDialogId);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertFalse(CommonUtil.handleStoragePermissionOldActivity(activity, 5));
        assertEquals(5, activity.shownDialogId);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        assertTrue(CommonUtil.handleStoragePermissionOldActivity(activity, 5));
    }
}
