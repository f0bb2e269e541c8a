/*
 * Checks under Robolectric that CommonUtil.isStoragePermissionGranted reports true when every
 * grant result is granted, and false for a mixed or an empty array.
 */
package com.belnebex.wallpaper.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    @Test
    public void grantResultsCountOnlyWhenAllGranted() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CommonUtil.isStoragePermissionGranted(context, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertFalse(CommonUtil.isStoragePermissionGranted(context,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // An empty results array must count as refused, not as all granted.
        assertFalse(CommonUtil.isStoragePermissionGranted(context, new int[0]));
    }
}
