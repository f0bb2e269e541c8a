/*
 * Shows a cancellable help dialog with a titled, inflated usage layout and a single OK button that
 * closes it; its click hook does nothing.
 */
package com.belnebex.wallpaper.v2.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.belnebex.wallpaper.R;

/**
 * 使い方を表示する.
 */
public class UsageDialogFragment extends AlertDialogFragment {
    @Override
    protected void prepareBuilderOnCreateDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.msg_how_title);
        // A null listener still lets the standard AlertDialog dismiss itself when OK is tapped.
        builder.setCancelable(true).setPositiveButton(android.R.string.ok, null);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getAlertDialogView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.how_to_v2, null);
    }

    @Override
    protected void onClick(DialogInterface dialog, int which) {
        // NOP
    }
}
