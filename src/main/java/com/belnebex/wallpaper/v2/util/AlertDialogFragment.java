/*
 * Base DialogFragment that builds an AlertDialog from its arguments Bundle. A Decorator fills that
 * Bundle with a title, button labels and cancelability, and decorate attaches it to a fragment;
 * onCreateDialog later reads those keys back and then lets the subclass add more through
 * prepareBuilderOnCreateDialog and getAlertDialogView. Because the settings live in the arguments,
 * the dialog can be rebuilt from them when the fragment is recreated. Every button goes to the
 * subclass's abstract onClick through one shared listener.
 */
package com.belnebex.wallpaper.v2.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * AlertDialogを表示するDialogFragmentの基底クラス.@n
 * タイトル、ボタン、キャンセル可否は{@link Decorator}で引数に設定し、内容はサブクラスのフックで設定する.
 */
public abstract class AlertDialogFragment extends DialogFragment {
    private static final String ARG_TITLE_ID = "alert_title_id";
    private static final String ARG_TITLE = "alert_title";
    private static final String ARG_POSITIVE_TEXT = "alert_positive_text";
    private static final String ARG_NEGATIVE_TEXT = "alert_negative_text";
    private static final String ARG_CANCELABLE = "alert_cancelable";

    /**
     * ダイアログの引数を組み立てる.@n
     * set*Textを呼ぶとそのボタンが付き、0は既定のラベル(OK / Cancel)を表す.
     */
    public static class Decorator {
        /**
         * The same Bundle instance becomes the fragment's arguments, so keys added through args()
         * also reach onCreateDialog.
         */
        private final Bundle mArgs = new Bundle();

        public Decorator setTitle(int titleResId) {
            mArgs.putInt(ARG_TITLE_ID, titleResId);
            return this;
        }

        public Decorator setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Decorator setPositiveText(int textResId) {
            mArgs.putInt(ARG_POSITIVE_TEXT, textResId);
            return this;
        }

        public Decorator setNegativeText(int textResId) {
            mArgs.putInt(ARG_NEGATIVE_TEXT, textResId);
            return this;
        }

        public Decorator setCancelable(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        /**
         * @return decorateで渡したフラグメントの引数と同じBundle
         */
        public Bundle args() {
            return mArgs;
        }

        public AlertDialogFragment decorate(AlertDialogFragment fragment) {
            fragment.setArguments(mArgs);
            return fragment;
        }
    }

    /**
     * One listener serves each button, including neutral buttons that subclasses add, and forwards
     * the pressed button's constant to onClick.
     */
    protected final DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialogFragment.this.onClick(dialog, which);
        }
    };

    public void show(FragmentManager manager) {
        // The tag is the simple class name, so every dialog of the same class is shown under the
        // same tag.
        show(manager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();
        if (args != null) {
            // When both a resource ID and a string title are set, the string is applied later and
            // wins.
            if (args.containsKey(ARG_TITLE_ID)) {
                builder.setTitle(args.getInt(ARG_TITLE_ID));
            }
            if (args.containsKey(ARG_TITLE)) {
                builder.setTitle(args.getString(ARG_TITLE));
            }
            if (args.containsKey(ARG_POSITIVE_TEXT)) {
                // A label of 0 stored by setPositiveText(0) becomes the platform OK text; a key
                // that is absent adds no button at all.
                builder.setPositiveButton(textOrDefault(args.getInt(ARG_POSITIVE_TEXT), android.R.string.ok), mButtonListener);
            }
            if (args.containsKey(ARG_NEGATIVE_TEXT)) {
                builder.setNegativeButton(textOrDefault(args.getInt(ARG_NEGATIVE_TEXT), android.R.string.cancel), mButtonListener);
            }
            // Cancelable defaults to true when not set; without any arguments setCancelable is not
            // called here.
            setCancelable(args.getBoolean(ARG_CANCELABLE, true));
        }
        // The subclass hook runs after the base settings, so it can override the title or buttons
        // set above.
        prepareBuilderOnCreateDialog(builder);
        final View view = getAlertDialogView();
        if (view != null) {
            builder.setView(view);
        }
        return builder.create();
    }

    private static int textOrDefault(int textResId, int defaultResId) {
        // Zero is never a valid resource ID, which is why it can mark "use the default label".
        return textResId == 0 ? defaultResId : textResId;
    }

    /**
     * Builderにタイトルやボタンなどを追加で設定する.
     */
    protected void prepareBuilderOnCreateDialog(AlertDialog.Builder builder) {
    }

    /**
     * @return ダイアログに表示するView。不要ならnull
     */
    protected View getAlertDialogView() {
        return null;
    }

    /**
     * ダイアログのボタンが押されたときに呼び出される.
     */
    protected abstract void onClick(DialogInterface dialog, int which);
}
