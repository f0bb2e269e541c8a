/*
 * Shows a color picker inside an AlertDialogFragment and hands the chosen opaque color, with the
 * caller's tag, to the host activity. A custom view draws a saturation-value square next to a hue
 * bar. The dialog keeps a hex text field, a current color swatch and a row of six recently chosen
 * colors in step with that view. Picker changes flow to onColorChanged, which rewrites the text
 * field; typed codes flow back through onColorCodeChanged, and a flag keeps the programmatic text
 * update from echoing into the picker. On the positive button the color joins the recent list
 * stored in the activity's preferences and is passed to ColorSelectedCallback.
 */
package com.belnebex.wallpaper.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.v2.util.AlertDialogFragment;

import java.util.regex.Pattern;

/**
 * カラーピッカーを表示する AlertDialogFragment。
 *
 * 次の例のように利用します：
 * ColorPickerDialogFragment.show(this, "TAG_MY_COLOR", initialColor);
 */
public class ColorPickerDialogFragment extends AlertDialogFragment
        implements View.OnClickListener {

    /**
     * A full code is exactly six hex digits with no alpha, and only then is the text applied.
     */
    private static final Pattern PATTERN_COLOR_CODE = Pattern.compile("[0-9a-fA-F]{6}");
    /**
     * Used by the input filter to accept inserted text only when every character of it is a hex
     * digit.
     */
    private static final Pattern PATTERN_ACCEPTABLE = Pattern.compile("^[0-9a-fA-F]+$");

    private static final String ARG_INITIAL_COLOR = "initial_color";
    private static final String ARG_TAG = "tag";
    private static final String STATE_COLOR = "color";

    /**
     * Number of swatches in the recent row and of preference keys, the prefix plus 0 to 5.
     */
    private static final int NUMBER_OF_RECENT_COLORS = 6;

    /**
     * The host activity must implement this. The positive button casts getActivity() to it, so any
     * other activity throws ClassCastException.
     */
    public interface ColorSelectedCallback {
        void colorSelected(int color, String tag);
    }

    public interface ColorPickerListener {
        void onColorChanged(int color);
    }

    private ColorPickerView mColorPickerView;
    /**
     * Color restored from saved state. It is null on a fresh start, and the argument color is used
     * instead.
     */
    private Integer mSavedColor;
    private View mVwCurrentColor;
    private EditText mEtColorCode;
    /**
     * Set just before onColorChanged rewrites the text field, and cleared by the next full code
     * that the watcher passes to onColorCodeChanged.
     */
    private boolean mColorCodeChangedProgrammatically = false;
    private int[] mRecentColors;

    public static ColorPickerDialogFragment show(FragmentActivity activity, String tag, int initialColor) {
        final AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator.setPositiveText(0).setNegativeText(0).setCancelable(true);
        // Alpha is forced to opaque; for example, 0x00123456 is stored as 0xFF123456.
        decorator.args().putInt(ARG_INITIAL_COLOR, initialColor | 0xFF000000);
        decorator.args().putString(ARG_TAG, tag);
        final ColorPickerDialogFragment dlg = (ColorPickerDialogFragment)decorator.decorate(new ColorPickerDialogFragment());
        dlg.show(activity.getSupportFragmentManager());
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {
            mSavedColor = savedInstanceState.getInt(STATE_COLOR);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getAlertDialogView() {
        final Activity activity = getActivity();
        mRecentColors = getRecentColors(activity);

        final View view = LayoutInflater.from(activity).inflate(R.layout.color_picker_frame_new, null);
        mColorPickerView = view.findViewById(R.id.vwColorPicker);
        mColorPickerView.setListener(new ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                ColorPickerDialogFragment.this.onColorChanged(color);
            }
        });

        // After a configuration change, the color saved in onSaveInstanceState wins over the
        // initial argument.
        final int initialColor = (mSavedColor==null)
                ? getArguments().getInt(ARG_INITIAL_COLOR)
                : mSavedColor;
        mColorPickerView.setColor(initialColor);

        mVwCurrentColor = view.findViewById(R.id.vwCurrentColor);
        mEtColorCode = view.findViewById(R.id.etColorCode);
        mEtColorCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                final String colorCodeString = s.toString();
                // Partial input, such as three digits while typing, is ignored until six digits
                // are present.
                if (PATTERN_COLOR_CODE.matcher(colorCodeString).matches()) {
                    onColorCodeChanged(colorCodeString);
                }
            }
        });
        // Runs after the watcher is attached, so the text write sets and then clears the flag. The
        // field and swatch are left showing the initial color.
        onColorChanged(initialColor);

        // The hex filter is appended to a copy of the existing filters, so filters already on the
        // field keep working.
        final InputFilter[] oldFilters = mEtColorCode.getFilters();
        final InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Inserted text containing any non-hex character is dropped whole. A deletion has
                // an empty source, which fails the pattern but returns the same empty text, so it
                // still goes through.
                final String acceptableString = source.toString();
                if (PATTERN_ACCEPTABLE.matcher(acceptableString).matches()) {
                    return source;
                }
                return "";
            }
        };
        mEtColorCode.setFilters(newFilters);

        final LinearLayout llayRecentColors = view.findViewById(R.id.llayRecentColors);

        for (int i=0; i<mRecentColors.length; i++) {
            final View vw = new View(activity);
            // Width 0 with weight 1 splits the row evenly among the six swatches.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.leftMargin = params.rightMargin = 1;
            vw.setLayoutParams(params);
            vw.setBackgroundColor(mRecentColors[i]);
            // The index tag is how onClick finds the color in mRecentColors.
            vw.setTag(i);
            vw.setOnClickListener(this);
            llayRecentColors.addView(vw);
        }
        return view;
    }

    /**
     * Reads the six recent colors from the activity's private preferences. A slot never written
     * falls back to the 0xFFFFFFFF default.
     */
    private int[] getRecentColors(Activity activity) {
        final int[] colors = new int[NUMBER_OF_RECENT_COLORS];
        final String prefKeyPrefix = getString(R.string.res_pref_key_recent_colors_prefix);
        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        for (int i=0; i<NUMBER_OF_RECENT_COLORS; i++) {
            colors[i] = prefs.getInt(prefKeyPrefix + i, 0xFFFFFFFF);
        }
        return colors;
    }

    /**
     * Moves currentColor to the front in most-recently-used order. If it is found at index k,
     * entries 0 to k-1 shift right by one. If it is absent, k is clamped to 5, so the oldest entry
     * is dropped. Example: [A,B,C,D,E,F] with C gives [C,A,B,D,E,F], and with a new X gives
     * [X,A,B,C,D,E]. The array is changed in place, and all six slots are written back.
     */
    private void updateRecentColors(int[] recentColors, int currentColor) {
        int startReplace;
        for (startReplace=0; startReplace<NUMBER_OF_RECENT_COLORS; startReplace++) {
            if (recentColors[startReplace]==currentColor) break;
        }
        startReplace = Math.min(startReplace, NUMBER_OF_RECENT_COLORS - 1);
        for (int i=startReplace; i>0; i--) {
            recentColors[i] = recentColors[i - 1];
        }
        recentColors[0] = currentColor;

        final String prefKeyPrefix = getString(R.string.res_pref_key_recent_colors_prefix);
        final SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        for (int i=0; i<NUMBER_OF_RECENT_COLORS; i++) {
            editor.putInt(prefKeyPrefix + i, recentColors[i]);
        }
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        if (window != null) {
            // ソフトキーボードを最初は表示しない。
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onClick(View v) {
        final Object tagObject = v.getTag();
        // Only the recent swatches carry an Integer tag, so other views are ignored. The range
        // check guards the array index.
        if (tagObject==null || !(tagObject instanceof Integer)) return;
        final int tag = (Integer)tagObject;
        if (tag<0 || tag>=NUMBER_OF_RECENT_COLORS) return;

        final int selectedColor = mRecentColors[tag];
        // setColor does not notify the listener, so onColorChanged is called directly to update
        // the text and swatch.
        mColorPickerView.setColor(selectedColor);
        onColorChanged(selectedColor);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picker's color, which onCreate restores into mSavedColor.
        outState.putInt(STATE_COLOR, mColorPickerView.getColor());
    }

    @Override
    protected void onClick(DialogInterface dialog, int which) {
        // Only the positive button records and reports the color; other buttons do nothing here.
        if (which==DialogInterface.BUTTON_POSITIVE) {
            final int selectedColor = mColorPickerView.getColor();
            updateRecentColors(mRecentColors, selectedColor);
            ((ColorSelectedCallback)getActivity()).colorSelected(selectedColor, getArguments().getString(ARG_TAG));
        }
    }

    private void onColorCodeChanged(String colorCodeString) {
        // The watcher also fires for the text written by onColorChanged. That case clears the flag
        // and stops here, so the picker is not set from its own color, which would recompute its
        // hue from the RGB value.
        if (mColorCodeChangedProgrammatically) {
            // プログラム起因の変更であれば何もせずに終わる。
            mColorCodeChangedProgrammatically = false;
            return;
        }

        final int colorCode;
        try {
            // Six hex digits give at most 0xFFFFFF, so the parsed value fits an int.
            colorCode = Integer.parseInt(colorCodeString, 16);
        } catch (NumberFormatException e) {
            return;
        }

        // Example: 00ff80 parses to 0x0000FF80 and becomes 0xFF00FF80.
        final int color = 0xFF000000 | colorCode;
        mColorPickerView.setColor(color);
        mVwCurrentColor.setBackgroundColor(color);
    }

    private void onColorChanged(int color) {
        // With alpha forced on, toHexString always yields eight digits, and dropping the first two
        // leaves exactly six. For example, 0xFF00FF80 gives ff00ff80 and then 00ff80.
        color |= 0xFF000000;
        final String colorCodeStr = Integer.toHexString(color).substring(2);
        mColorCodeChangedProgrammatically = true;
        final Editable editable = mEtColorCode.getText();
        // An empty field is appended to; otherwise the whole text is replaced. Either edit runs
        // the watcher, which clears the flag.
        if (editable.length()==0) {
            editable.append(colorCodeStr);
        }
        else {
            editable.replace(0, editable.length(), colorCodeStr);
        }
        mVwCurrentColor.setBackgroundColor(color);
    }

    /**
     * Draws a square whose x axis is saturation and y axis is value for the selected hue, with a
     * vertical hue bar to its right. Touches in either area become the selected color.
     */
    public static class ColorPickerView extends View {
        /**
         * Seven hue bar stops from top to bottom. The first and last are equal, giving the six
         * segments that interpolateColor walks.
         */
        private static final int COLORS_FOR_HUE[] = {
                0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000
        };
        /**
         * Number of rows drawn for the square, and the divisor for its stroke width.
         */
        private static final int RESOLUTION = 100;
        /**
         * Layout values are static. They are computed once by the first view constructed and
         * shared by every later instance; -1 marks them as not yet computed.
         */
        private static int rectSize = -1;
        private static int barWidth;
        private static int margin;
        private static int totalWidth;
        private static int totalHeight;
        private static float rectX0;
        private static float rectX1;
        private static float rectY0;
        private static float rectY1;
        private static float barX;

        private int mSelectColor;
        private float mSelectHue = 0;
        private Shader mBarGradient;
        private Paint mBarPaint;
        private Paint mSvPaint;

        private ColorPickerListener mListener;

        public ColorPickerView(Context context) {
            super(context);
            init(context);
        }

        public ColorPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        public void setListener(ColorPickerListener listener) {
            this.mListener = listener;
        }

        private void init(Context context) {
            if (rectSize<0) {
                rectSize = context.getResources().getDimensionPixelSize(R.dimen.color_picker_size);
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.color_picker_bar);
                margin = context.getResources().getDimensionPixelSize(R.dimen.color_picker_margin);
                totalWidth = rectSize + barWidth + margin;
                totalHeight = rectSize;
                rectX0 = 0;
                rectX1 = rectSize;
                rectY0 = 0;
                rectY1 = rectY0 + rectSize;
                // The bar is stroked along its center line, hence half the width. Example:
                // rectSize 200, margin 10 and barWidth 20 give barX 220 and totalWidth 230.
                barX = rectSize + margin + barWidth / 2;
            }

            // Starting color until setColor is called, and its hue seeds mSelectHue.
            mSelectColor = 0xFF0000FF;
            mSelectHue = getHue(mSelectColor);

            mBarGradient = new LinearGradient(0, rectY0, 0, rectY1,
                    COLORS_FOR_HUE, null, Shader.TileMode.CLAMP);
            mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBarPaint.setStyle(Paint.Style.STROKE);
            mBarPaint.setShader(mBarGradient);
            mBarPaint.setStrokeWidth(barWidth);

            mSvPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSvPaint.setStyle(Paint.Style.FILL);
            // Each row is stroked twice the row spacing of rectSize/100, so adjacent rows overlap
            // and leave no gaps.
            mSvPaint.setStrokeWidth(2 * rectSize / (float) RESOLUTION);
        }

        private void drawSVRegion(Canvas canvas) {
            // Ten stops per row, with saturation 0, 0.1 and so on up to 0.9 from left to right.
            // Value grows from 0 on the top row to 0.99 on the bottom row.
            int colors[] = new int[RESOLUTION/10];
            float v = 0;
            for (int y = 0; y < RESOLUTION; y++) {
                v = y / (float) RESOLUTION;
                float s = 0;
                for (int x = 0; x < colors.length; x++) {
                    colors[x] = setHSVColor(mSelectHue, s, v);
                    s += 0.1f;
                }
                Shader rectGradient = new LinearGradient(rectX0, 0, rectX1,
                        0, colors, null, Shader.TileMode.CLAMP);
                // In the layout editor the row shader is not set.
                if (!isInEditMode()) {
                    mSvPaint.setShader(rectGradient);
                }
                canvas.drawLine(rectX0, rectY0 + v * rectSize, rectX1, rectY0 + v * rectSize,
                        mSvPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bar starts one row height above the square's top edge and ends at its bottom
            // edge.
            canvas.drawLine(barX, rectY0 - rectSize/(float)RESOLUTION, barX, rectY1, mBarPaint);
            drawSVRegion(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure specs are ignored, and the view always takes its fixed computed size.
            setMeasuredDimension(totalWidth, totalHeight);
        }

        private float getHue(int color) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            return hsv[0];
        }

        /**
         * Linear step from s toward d, rounded; for example, ave(0, 255, 0.5) is 128.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        /**
         * Maps unit 0..1 onto the stops and clamps values outside that range. Example: unit 0.25
         * gives p = 1.5, so i = 1 and each channel lies halfway between stops 1 and 2. Alpha is
         * set to 255.
         */
        private int interpolateColor(int[] colors, float unit) {
            if (unit <= 0) return colors[0];
            if (unit >= 1) return colors[colors.length - 1];

            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i+1];
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            return Color.argb(255, r, g, b);
        }

        private int setHSVColor(float hue, float s, float v) {
            // Clamps hue to 0..359 and saturation and value to 0..1, so touches at the edges still
            // give valid input.
            float hsv[] = new float[] {
                    Math.min(Math.max(hue, 0), 359),
                    Math.min(Math.max(s, 0), 1),
                    Math.min(Math.max(v, 0), 1)
            };
            return Color.HSVToColor(hsv);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            boolean touchRectSV = false;
            boolean touchBar = false;
            // The hit test uses the static layout. The margin gap, points outside the square's
            // height and points past the bar match neither region.
            if (y >= rectY0 && y < rectY1) {
                if (x >= rectX0 && x < rectX1) {
                    touchRectSV = true;
                } else if (x >= rectX1 + margin && x < rectX1 + margin + barWidth) {
                    touchBar = true;
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    // hueScale and valScale are the same vertical fraction, read as hue on the bar
                    // and as value in the square. satScale is the horizontal fraction.
                    float hueScale = (y - rectY0) / (float) rectSize;
                    float satScale = (x - rectX0) / (float) rectSize;
                    float valScale = (y - rectY0) / (float) rectSize;
                    if (touchBar) {
                        // A bar touch takes the selected color straight from the gradient, and the
                        // square redraws with that color's hue.
                        mSelectColor = interpolateColor(COLORS_FOR_HUE, hueScale);
                        mSelectHue = getHue(mSelectColor);

                        notifyColorUpdate();
                        invalidate();
                    } else if (touchRectSV) {
                        // A square touch keeps the current hue and takes saturation and value from
                        // the touch point.
                        mSelectColor = setHSVColor(mSelectHue, satScale, valScale);

                        notifyColorUpdate();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Touches are always consumed, even outside both areas, and ACTION_UP changes nothing.
            return true;
        }

        public int getColor() {
            return mSelectColor;
        }

        /**
         * Updates color and hue and redraws but, unlike touches, does not call the listener.
         */
        public void setColor(int color) {
            mSelectColor = color;
            mSelectHue = getHue(mSelectColor);
            invalidate();
        }

        private void notifyColorUpdate() {
            if (mListener != null) {
                mListener.onColorChanged(mSelectColor);
            }
        }
    }

}
