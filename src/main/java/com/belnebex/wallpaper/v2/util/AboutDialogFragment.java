/*
 * Builds the app's info dialog, a cancelable AlertDialog with a title and an OK button whose body
 * is a TextView listing the wallpaper, display and physical screen sizes plus the app name and
 * version. The body comes from the static createInnerView, which fills a WallpaperDeviceMetrics
 * through DeviceUtil.setToMetrics and reads the version from the package manager.
 * getAlertDialogView then gives that view the light background color.
 */
package com.belnebex.wallpaper.v2.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

public class AboutDialogFragment extends AlertDialogFragment
{

    @Override
    protected void prepareBuilderOnCreateDialog(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.lbl_dialog_info_title);
        // The OK button has no listener, so pressing it only closes the dialog, and onClick below
        // has nothing to do.
        builder.setCancelable(true).setPositiveButton(android.R.string.ok, null);
    }

    @Override
    protected View getAlertDialogView()
    {
        FragmentActivity activity = getActivity();
        View view = createInnerView(activity);
        view.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.background_light));

        return view;
    }

    @Override
    protected void onClick(DialogInterface dialog, int which)
    {

    }

    /**
     * @param context 文字列やデバイス情報の取得に使うコンテキスト
     * @return AlertDialogの中のViewに適用するView
     */
    public static View createInnerView(Context context)
    {
        WallpaperDeviceMetrics metrics = new WallpaperDeviceMetrics();
        // Passing null as the navigation type takes the auto-detect branch of setToMetrics; only
        // the size fields are read here.
        DeviceUtil.setToMetrics(metrics, null, context);

        PackageInfo packageInfo = getPackageInfo(context);
        // A failed package lookup leaves the version blank instead of stopping the dialog from
        // being built.
        String versionName = packageInfo == null ? "" : packageInfo.versionName;

        String appName = context.getString(R.string.app_name);
        TextView text = new TextView(context);
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setSingleLine(false);
        // setPadding takes raw pixels while the text size below is in dip, so the padding does not
        // scale with screen density.
        text.setPadding(16, 16, 16, 16);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // The string resource receives eight arguments in this order: wallpaper width and height,
        // display width and height, physical width and height, app name, version; reordering them
        // changes which value lands in which placeholder.
        text.setText(context.getString(R.string.msg_dialog_info_v2,
                                       metrics.wpWidth, metrics.wpHeight,
                                       metrics.displayWidth, metrics.displayHeight,
                                       metrics.physicalDisplayWidth, metrics.physicalDisplayHeight,
                                       appName, versionName));

        return text;
    }

    private static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Reached when the package manager cannot find this app's own package name.
            return null;
        }
    }

}
