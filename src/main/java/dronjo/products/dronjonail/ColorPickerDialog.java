package dronjo.products.dronjonail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belnebex.wallpaper.v2.ColorPickerDialogFragment;

/**
 * Colour picker dialog of the classic screens. It shows the new UI's picker view with OK, which
 * reports the picked colour, and Cancel.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final ColorPickerDialogFragment.ColorPickerView mPickerView;

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        mPickerView = new ColorPickerDialogFragment.ColorPickerView(context);
        initialize(initialColor);
        setView(mPickerView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.colorChanged(mPickerView.getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Shows the given colour in the picker, each time the dialog opens.
     */
    public void initialize(int color) {
        mPickerView.setColor(color);
    }
}
