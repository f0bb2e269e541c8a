/*
 * Dialog fragment that shows one or two labelled integer fields and passes the parsed values to
 * the hosting activity, which must implement NumbersInputCallback. Callers fill a Bundle through
 * setFirst and setSecond, then set it as the fragment's arguments. getAlertDialogView reads the
 * labels and initial values back from those arguments. onStart replaces the OK button's handler:
 * the dialog closes only when the callback returns null, and otherwise stays open and shows the
 * returned message in a toast.
 */
package com.belnebex.wallpaper.v2.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.wallpaper.R;

/**
 * 数字を2つ入力する為のダイアログ.@n
 * アプリはこのダイアログの値を利用して処理するので適宜ActivityにCallbackとしてimplementsすること.
 */
public class NumbersInputDialogFragment extends AlertDialogFragment {
    /**
     * Kept from getAlertDialogView so the OK handler can read the typed text.
     */
    private EditText mEtValue1, mEtValue2;
    /**
     * Argument keys shared by the setters and getAlertDialogView.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_LABEL_1 = "label_1";
    private static final String ARG_LABEL_2 = "label_2";
    private static final String ARG_VALUE_1 = "value_1";
    private static final String ARG_VALUE_2 = "value_2";

    /**
     * ダイアログで値が入力された場合は本インタフェースを実装するクラスで処理を実装すること.
     */
    public interface NumbersInputCallback {
        /**
         * 数字を入力するダイアログにより数字が2つ入力された場合に呼び出される.@n
         * エラー時はメッセージを、正常時は{@code null}を返す.
         */
        String completeNumberInput(final int id, final int param1, final int param2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog or getButton can yield null before the dialog exists; in that case the default
        // button handling is left in place.
        final AlertDialog ad = (AlertDialog) getDialog();
        if (ad == null) {
            return;
        }
        final Button positive = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive == null) {
            return;
        }
        // A listener set directly on the button replaces the default dismiss-on-click, so the
        // dialog stays open when the callback rejects the input.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id tells the callback which caller opened the dialog; the cast throws if the
                // activity does not implement NumbersInputCallback.
                final int id = getArguments().getInt(ARG_ID);
                final int value1 = parseNumber(mEtValue1.getText().toString());
                final int value2 = parseNumber(mEtValue2.getText().toString());
                final String errMsg = ((NumbersInputCallback)getActivity()).completeNumberInput(id, value1, value2);
                if (errMsg != null) {
                    // inputエラー発生。toastを出してreturn
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    return;
                }
                NumbersInputDialogFragment.this.dismiss();
            }
        });
    }

    /**
     * Empty text, non-integer text and values beyond int range all map to -1, e.g. "" and "12a"
     * both give -1, the same value as a typed -1.
     */
    private int parseNumber(final String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            return -1;
        }
        try {
            return Integer.parseInt(inputText);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SuppressLint({ "InflateParams", "SetTextI18n" })
    @Override
    protected View getAlertDialogView() {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.numbers_input_dialog, null);
        mEtValue1 = (EditText)(v.findViewById(R.id.etInputDialogValue1));
        mEtValue2 = (EditText)(v.findViewById(R.id.etInputDialogValue2));

        final String label1 = getArguments().getString(ARG_LABEL_1);
        final String label2 = getArguments().getString(ARG_LABEL_2);
        // getInt returns 0 when setSecond was never called.
        final int value1 = getArguments().getInt(ARG_VALUE_1);
        final int value2 = getArguments().getInt(ARG_VALUE_2);

        ((TextView) v.findViewById(R.id.tvInputDialogLabel1)).setText(label1);
        mEtValue1.setText(Integer.toString(value1));
        // With no second label the whole second row is hidden; its field is left unset but is
        // still parsed and passed to the callback on OK.
        if (TextUtils.isEmpty(label2)) {
            v.findViewById(R.id.trInputDialogRow2).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.tvInputDialogLabel2)).setText(label2);
            mEtValue2.setText(Integer.toString(value2));
        }
        return v;
    }

    /**
     * 表示される１つ目の入力項目の設定をする.
     * @param argument ダイアログに渡す
     * {@link Fragment#setArguments(Bundle) Fragment#setArguments(Bundle) }を呼び出す前の引数
     * @param id callback先でどのViewから呼び出したか見分けるためのid
     * @param label 表示ラベル
     * @param initialValue 初期値
     */
    public NumbersInputDialogFragment setFirst(final Bundle argument, final int id, final String label, final int initialValue) {
        // Writes only into the given Bundle, which takes effect once the caller passes it to
        // setArguments; returns this for chaining.
        argument.putInt(ARG_ID, id);
        argument.putString(ARG_LABEL_1, label);
        argument.putInt(ARG_VALUE_1, initialValue);
        return this;
    }

    /**
     * 表示される２つ目の入力項目の設定をする.
     * @param argument ダイアログに渡す
     * {@link Fragment#setArguments(Bundle) Fragment#setArguments(Bundle) }を呼び出す前の引数
     * @param label 表示ラベル
     * @param initialValue 初期値
     */
    public NumbersInputDialogFragment setSecond(final Bundle argument, final String label, final int initialValue) {
        // Optional: without it the second label is empty and the second row is hidden.
        argument.putString(ARG_LABEL_2, label);
        argument.putInt(ARG_VALUE_2, initialValue);
        return this;
    }


    @Override
    protected void onClick(DialogInterface dialog, int which) {
        // OKボタンの処理はonStartで設定したリスナーで行う
    }
}
