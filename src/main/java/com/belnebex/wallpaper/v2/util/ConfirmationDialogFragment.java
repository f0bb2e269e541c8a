/*
 * Confirmation dialog built on AlertDialogFragment. The static show methods put the message, a
 * tag, an extra value and optionally a neutral-button label into the arguments and show the
 * fragment on the activity's support fragment manager. When a button is pressed, onClick casts the
 * hosting activity to OnConfirmationListener and calls the matching method with the tag, the extra
 * and the whole arguments Bundle, so the host tells its dialogs apart by tag. Any activity that
 * shows this dialog must therefore implement OnConfirmationListener.
 */
package com.belnebex.wallpaper.v2.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 確認ダイアログ.@n
 * 押されたボタンを、表示時のtagとextraとともに{@link OnConfirmationListener}を実装したActivityに通知する(requestCodeは常に0).
 */
public class ConfirmationDialogFragment extends AlertDialogFragment {
    private static final String ARG_MESSAGE = "confirmation_message";
    private static final String ARG_NEUTRAL_TEXT = "confirmation_neutral_text";
    private static final String ARG_TAG = "confirmation_tag";
    private static final String ARG_EXTRA = "confirmation_extra";

    public interface OnConfirmationListener {
        void onConfirmationOk(int requestCode, int tag, int extra, Bundle args);

        void onConfirmationCancel(int requestCode, int tag, int extra, Bundle args);

        void onConfirmationNeutral(int requestCode, int tag, int extra, Bundle args);
    }

    public static void show(FragmentActivity activity, int titleResId, int messageResId, int tag, int extra) {
        show(activity, activity.getString(titleResId), activity.getString(messageResId), tag, extra);
    }

    public static void show(FragmentActivity activity, String title, String message, int tag, int extra) {
        final Decorator decorator = new Decorator();
        // Passing 0 for both labels gives the platform OK and Cancel buttons.
        decorator.setCancelable(true).setTitle(title).setPositiveText(0).setNegativeText(0);
        show(activity, decorator, message, tag, extra);
    }

    /**
     * OKと中立ボタンだけの、タイトルのない確認ダイアログを表示する.
     */
    public static void showWithNeutral(FragmentActivity activity, int messageResId, int neutralTextResId, int tag, int extra) {
        final Decorator decorator = new Decorator();
        // Neither a title nor a negative text is set, so this dialog has only OK and the neutral
        // button.
        decorator.setCancelable(true).setPositiveText(0);
        // Decorator has no setter for the neutral label, so it is written straight into the shared
        // Bundle.
        decorator.args().putInt(ARG_NEUTRAL_TEXT, neutralTextResId);
        show(activity, decorator, activity.getString(messageResId), tag, extra);
    }

    private static void show(FragmentActivity activity, Decorator decorator, String message, int tag, int extra) {
        // The message is stored as a resolved string, so both public overloads meet here in the
        // same form.
        decorator.args().putString(ARG_MESSAGE, message);
        decorator.args().putInt(ARG_TAG, tag);
        decorator.args().putInt(ARG_EXTRA, extra);
        decorator.decorate(new ConfirmationDialogFragment()).show(activity.getSupportFragmentManager());
    }

    @Override
    protected void prepareBuilderOnCreateDialog(AlertDialog.Builder builder) {
        builder.setMessage(getArguments().getString(ARG_MESSAGE));
        // getInt returns 0 when the key is absent, so dialogs opened through show() get no neutral
        // button.
        final int neutralTextResId = getArguments().getInt(ARG_NEUTRAL_TEXT);
        if (neutralTextResId != 0) {
            builder.setNeutralButton(neutralTextResId, mButtonListener);
        }
    }

    @Override
    protected void onClick(DialogInterface dialog, int which) {
        final OnConfirmationListener listener = (OnConfirmationListener) getActivity();
        final Bundle args = getArguments();
        final int tag = args.getInt(ARG_TAG);
        final int extra = args.getInt(ARG_EXTRA);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The requestCode argument is always 0 for this dialog; only tag and extra distinguish
            // callers.
            listener.onConfirmationOk(0, tag, extra, args);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            listener.onConfirmationNeutral(0, tag, extra, args);
        } else {
            // The remaining case is the negative button; closing the dialog with Back or an
            // outside touch presses no button, so none of the listener methods is called.
            listener.onConfirmationCancel(0, tag, extra, args);
        }
    }
}
