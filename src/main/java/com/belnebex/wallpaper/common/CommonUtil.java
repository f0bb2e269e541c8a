/*
 * Groups static helpers shared by the classic and new screens: temporary copies of shared images
 * in the app cache directory, the WRITE_EXTERNAL_STORAGE permission flow, and the system page for
 * the app's details. The three cache helpers agree only through one file-name prefix, so a file
 * made by getImageCacheFile is recognized by isUriCachedFile and deleted by removeImageCacheFiles.
 * The permission helpers return true only when saving can go on at once; otherwise they start a
 * request, whose answer reaches the activity's onRequestPermissionsResult under code 1, or they
 * show an explanation dialog instead.
 */
package com.belnebex.wallpaper.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.v2.util.ConfirmationDialogFragment;

import java.io.File;
import java.io.IOException;

/**
 * 新旧のUIで共用する処理(共有画像のキャッシュ、ストレージ権限、アプリ設定)です
 */
public final class CommonUtil {
    /** 共有画像のキャッシュファイル名の接頭辞 */
    private static final String IMAGE_CACHE_PREFIX = "shared_image_";

    /** 権限要求のリクエストコード。各ActivityのonRequestPermissionsResultが参照します */
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 1;

    /** 権限が必要な旨を表示する確認ダイアログのタグ。I2WMainActivity#onConfirmationNeutralが参照します */
    public static final int CONFIRMATION_TAG_STORAGE_PERMISSION = 101;

    /**
     * Not instantiable; every member is static.
     */
    private CommonUtil() {
    }

    /**
     * @return 共有された画像をコピーする、アプリのキャッシュディレクトリ内の新しいファイル
     */
    public static File getImageCacheFile(Context context) throws IOException {
        // createTempFile puts random digits between the prefix and ".img", so each call gives a
        // distinct, already created empty file, such as shared_image_ followed by digits and .img.
        return File.createTempFile(IMAGE_CACHE_PREFIX, ".img", context.getCacheDir());
    }

    /**
     * @return getImageCacheFileのファイルを指すURIならtrue
     */
    public static boolean isUriCachedFile(Uri uri) {
        // Only file: URIs can match; a content: URI that points at the same cached file returns
        // false.
        if (uri == null || !"file".equals(uri.getScheme())) {
            return false;
        }
        final String name = uri.getLastPathSegment();
        // Only the last path segment is checked, so any file: URI whose file name starts with the
        // prefix counts, whatever its directory.
        return name != null && name.startsWith(IMAGE_CACHE_PREFIX);
    }

    /**
     * getImageCacheFileで作ったファイルをすべて削除します
     */
    public static void removeImageCacheFiles(Context context) {
        // listFiles gives null when the cache directory cannot be listed, and then nothing is
        // deleted.
        final File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(IMAGE_CACHE_PREFIX)) {
                // The result of delete is ignored; a file that stays behind is simply tried again
                // on the next call.
                file.delete();
            }
        }
    }

    /**
     * 画像保存のためのストレージ権限を確認します。
     * 権限がなければ要求するか、一度拒否されていれば権限が必要な旨の確認ダイアログ(タグ101)を表示します
     *
     * @return すぐに保存を続けられるならtrue
     */
    public static boolean handleStoragePermission(FragmentActivity activity) {
        if (isStoragePermissionGranted(activity)) {
            return true;
        }
        // The rationale flag is true after the user has refused once; the explanation dialog is
        // then shown instead of the system request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ConfirmationDialogFragment.showWithNeutral(activity,
                    R.string.msg_dlg_storage_permission_required, R.string.lbl_dlg_btn_open_app_setting,
                    CONFIRMATION_TAG_STORAGE_PERMISSION, 0);
        } else {
            requestStoragePermission(activity);
        }
        // Both branches return false, so the caller must resume saving later, from the permission
        // result or from the dialog's button.
        return false;
    }

    /**
     * 旧UI用のhandleStoragePermissionです。権限が必要な旨はdialogIdの管理ダイアログで表示します
     */
    @SuppressWarnings("deprecation")
    public static boolean handleStoragePermissionOldActivity(Activity activity, int dialogId) {
        if (isStoragePermissionGranted(activity)) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // This is a managed dialog, so the activity's own onCreateDialog must build the dialog
            // for dialogId.
            activity.showDialog(dialogId);
        } else {
            requestStoragePermission(activity);
        }
        return false;
    }

    /**
     * ストレージ権限の要求結果を判定します
     *
     * @return すべて許可されていればtrue。空の結果(要求の中断)はfalse
     */
    public static boolean isStoragePermissionGranted(Context context, int[] grantResults) {
        // An empty array is what an interrupted request delivers, so it counts as refused rather
        // than as all granted.
        if (grantResults.length == 0) {
            return false;
        }
        // A single refused entry among several results makes the whole answer false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 権限許可のため、システム設定のアプリ詳細画面を開きます
     */
    public static void openAppSetting(Context context) {
        // The data is a package: URI built from the app's own package name, which selects this
        // app's page in the system settings.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    private static boolean isStoragePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestStoragePermission(Activity activity) {
        // Asks for the one permission under REQUEST_CODE_STORAGE_PERMISSION, the code the
        // activities compare against in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
    }
}
