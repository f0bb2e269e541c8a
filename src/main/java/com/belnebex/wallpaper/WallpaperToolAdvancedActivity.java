/*
 * Lets the user shape a chosen image into a wallpaper and shows a live preview of the result. The
 * settings cover width mode, resize target, preset or dragged/pinched alignment, rotation and
 * cropping, flips, tiling, effects, memory reduction, and a border color or background image. The
 * persisted settings live in mParams, per-session data in mCurrentParams, and preview caches in
 * mPreviewParams. Most view listeners write into mParams and call displayPreview, which has
 * WallpaperCreatorOld redraw the ImageView. Setting or saving renders the full bitmap in an
 * AsyncTask behind a progress dialog. Only a successful save or set writes the settings back to
 * this activity's preferences.
 */
package com.belnebex.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.wallpaper.WallpaperCreatorOld.CurrentParams;
import com.belnebex.wallpaper.WallpaperCreatorOld.PreviewParams;
import com.belnebex.wallpaper.WallpaperParamsOld.AlignType;
import com.belnebex.wallpaper.WallpaperParamsOld.BorderColor;
import com.belnebex.wallpaper.WallpaperParamsOld.CustomAlignType;
import com.belnebex.wallpaper.WallpaperParamsOld.HorizontalAlign;
import com.belnebex.wallpaper.WallpaperParamsOld.ResizeTo;
import com.belnebex.wallpaper.WallpaperParamsOld.VerticalAlign;
import com.belnebex.wallpaper.common.AdManager;
import com.belnebex.wallpaper.common.AdManager.AdType;
import com.belnebex.wallpaper.common.CommonUtil;
import com.belnebex.wallpaper.common.DragScaleGestureDetector;
import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;

import dronjo.products.dronjonail.ColorPickerDialog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons, and onClick dispatches on the view id.
 * Checkbox, radio group, spinner and seek bar changes go through the anonymous listeners attached
 * in onCreate.
 */
public class WallpaperToolAdvancedActivity extends Activity implements OnClickListener {

    /**
     * Activity request codes. The settings screen uses WallpaperToolMainActivity.REQUEST_PREFS.
     */
    private static final int REQUEST_PICK_BG_IMAGE = 101;
    private static final int REQUEST_CROPPING = 102;

    /**
     * Inclusive bounds for the wallpaper width and height override read from the default
     * preferences. overrideWallpaperSize ignores a value outside 200..4000 and keeps the
     * device-derived size for that axis.
     */
    static final int WALLPAPER_OVERRIDE_SIZE_MAX = 4000;
    static final int WALLPAPER_OVERRIDE_SIZE_MIN = 200;

    /**
     * Keys in this activity's private preferences. The width-type and hide-hints keys are also
     * used as Bundle keys for saved instance state.
     */
    private static final String PREFS_WALLPAPER_WIDTH_TYPE = "image_width";
    private static final String PREFS_HIDE_HINTS = "hide_hints";
    /**
     * Written with the image URI after each successful save or set. onCreate compares it with the
     * current URI to decide whether the stored cropping margins still belong to this image.
     */
    private static final String PREFS_LAST_IMAGE_URI = "last_image_uri";

    /**
     * Keys read from the application's default shared preferences rather than from this activity's
     * private file.
     */
    private static final String DEF_PREFS_OVERRIDE_SIZE = "override_size";
    static final String DEF_PREFS_WALLPAPER_SIZE_WIDTH = "wallpaper_size_width";
    static final String DEF_PREFS_WALLPAPER_SIZE_HEIGHT = "wallpaper_size_height";

    /**
     * Settings restored from preferences or a Bundle and written back by writeToPreferences and
     * writeToBundle. The widgets mirror these values.
     */
    private WallpaperParamsOld mParams;

    private WallpaperCreatorOld mWallpaperCreator;
    /**
     * Per-session state: device metrics, the source and background image URIs and sizes, and the
     * cached effector.
     */
    private CurrentParams mCurrentParams;
    /**
     * Preview-only state: the cached preview bitmaps, the preview area size and the previewed
     * image size, all rebuilt when cleared.
     */
    private PreviewParams mPreviewParams;

    private ImageView mIvPreview;

    private Button mBtnBorderAutoLight;
    private Button mBtnBorderAutoDark;
    private Button mBtnBorderAutoBG;
    private Button mBtnBorderCustom;

    private RadioGroup mRadgResizeTo;
    private RadioButton mRadHorizontalAlignLeft;
    private RadioButton mRadHorizontalAlignRight;
    private RadioButton mRadHorizontalAlignCenter;
    private RadioButton mRadVerticalAlignTop;
    private RadioButton mRadVerticalAlignBottom;
    private RadioButton mRadVerticalAlignCenter;
    private Spinner mSpnRotation;
    private RadioGroup mRadgVerticalAlign;
    private RadioGroup mRadgHorizontalAlign;
    private RadioGroup mRadgBorderColor;
    private CheckBox mChkExcludeStatusBar;
    private CheckBox mChkUseWallpaperHeight;
    private CheckBox mChkMemoryColor;
    private CheckBox mChkMemoryResolution;
    private TextView mTvBorderCurrentSetting;
    private CheckBox mChkAdvTilingHorizontally;
    private CheckBox mChkAdvTilingVertically;
    private Button mBtnAdvSelectBgImage;
    private RadioGroup mRadgAdvImageWidth;
    private RadioGroup mRadgAdvAlignment;
    private RadioGroup mRadgAdvAlignmentCustom;
    private RadioButton mRadAdvCustomHorizontally;
    private RadioButton mRadAdvCustomVertically;
    private RadioButton mRadAdvCustomBoth;
    private CheckBox mChkAdvFlipHorizontally;
    private CheckBox mChkAdvFlipVertically;
    private CheckBox mChkAdvFlipAlternately;
    private CheckBox mChkAdvExcludeNavBar;
    private CheckBox mChkAdvEffectGrayScale;
    private CheckBox mChkAdvEffectSepia;
    private CheckBox mChkAdvEffectAuto;
    private CheckBox mChkAdvEffectBrightness;
    private TextView mTvAdvEffectBrightnessValue;
    private SeekBar mSbAdvEffectBrightnessValue;
    private CheckBox mChkAdvEffectGamma;
    private TextView mTvAdvEffectGammaValue;
    private SeekBar mSbAdvEffectGammaValue;

    /**
     * Non-null from onPreExecute until onPostExecute of a background render, so it also serves as
     * the busy flag in processInBackground. Reads and writes hold mLockObject.
     */
    private ProgressDialog mDlgProgress;
    private final Object mLockObject = new Object();

    private boolean mHideHints = false;
    /**
     * String resource id of a failure in onCreate, or 0 when onCreate completed. onResume reports
     * it and finishes the activity.
     */
    private int mCreationError;
    /**
     * True only between onResume and onPause. displayPreview returns at once while it is false, so
     * listener callbacks fired during onCreate do not render.
     */
    private boolean mReady = false;

    private AdManager mAdManager;

    /**
     * Persisted by ordinal, so the order of the WallpaperWidthType constants defines what stored
     * values mean.
     */
    private WallpaperWidthType mWallpaperWidthType;

    /**
     * Hint text views that are shown or hidden together by the hint menu item.
     */
    private static final int[] HINT_VIEW_IDS = {
            R.id.tvAdvHintAlignment,
            R.id.tvAdvHintCropping,
            R.id.tvAdvHintEffect,
            R.id.tvAdvHintEffectAuto,
            R.id.tvAdvHintEffectGammaValue,
            R.id.tvAdvHintHidden,
            R.id.tvAdvHintImageSizeDisplay,
            R.id.tvAdvHintImageSizeDouble,
            R.id.tvAdvHintImageSizeNormal,
            R.id.tvAdvHintMemoryColor,
            R.id.tvAdvHintMemoryReduce,
            R.id.tvAdvHintMemoryResolution,
            R.id.tvAdvHintSelectBgImage,
            R.id.tvAdvHintFlipAlternately,
            R.id.tvAdvHintExcludeNavBar,
            R.id.tvAdvHintResizeCustom,
            R.id.tvAdvHintUseWallpaperHeight,
    };

    /**
     * Each row is {collapsible content, expand icon, header label}. Clicking either the icon or
     * the header toggles the content.
     */
    private static final int[][] EXPANDABLE_IDS_ARRAY = {
            {R.id.radgAdvImageWidth, R.id.ivExpIcImageWidth, R.id.tvExpImageWidth},
            {R.id.radgResizeTo, R.id.ivExpIcResize, R.id.tvExpResize},
            {R.id.llayAlignment, R.id.ivExpIcAlignment, R.id.tvExpAlignment},
            {R.id.rlayCropping, R.id.ivExpIcCropRotation, R.id.tvExpCropRotation},
            {R.id.llayEffect, R.id.ivExpIcEffect, R.id.tvExpEffect},
            {R.id.llayMemory, R.id.ivExpIcMemory, R.id.tvExpMemory},
            {R.id.llayBorder, R.id.ivExpIcBorder, R.id.tvExpBorder},
    };

    /**
     * Tells onFlipChanged which of the three flip checkboxes fired.
     */
    enum FlipType {
        HORIZONTALLY,
        VERTICALLY,
        ALTERNATELY
    }

    /**
     * NORMAL keeps the device wallpaper width, DISPLAY uses the display width, and DOUBLE uses
     * twice the display width (see overrideWallpaperSize).
     */
    enum WallpaperWidthType {
        NORMAL,
        DISPLAY,
        DOUBLE
    }

    /**
     * Builds the screen in a fixed order. It fills device metrics and window features before
     * inflating, wires listeners, and loads settings. It then resolves the image and its size,
     * checks the cropping against it, and finally pushes the settings into the widgets. A failure
     * while reading the image ends onCreate early with mCreationError set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before setContentView, so anything it changes in the configuration applies to the
        // inflated layout.
        DeviceUtilOld.setEnglishLocaleIfNeeded(this, prefs);
        mParams = new WallpaperParamsOld();
        mCurrentParams = new CurrentParams();
        mPreviewParams = new PreviewParams();
        // The metrics are filled here because the title decision below and the wallpaper-height
        // checkbox depend on them.
        mCurrentParams.metrics = new WallpaperDeviceMetrics();
        DeviceUtilOld.setToMetrics(mCurrentParams.metrics, this);
        mPreviewParams.getPreviewPrefs(prefs, this);

        // requestWindowFeature must be called before setContentView. The title bar is dropped only
        // on screens smaller than large.
        if (!mCurrentParams.metrics.isXLarge && !mCurrentParams.metrics.isLargeOrLarger) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.advanced);

        mAdManager = new AdManager(this);
        mAdManager.handleAdOnCreate(R.id.llayHeader, AdType.V1);

        findViewById(R.id.btnMenu).setOnClickListener(this);

        mIvPreview = (ImageView) findViewById(R.id.ivPreview);
        // Pinching feeds onScalePreview (the resize ratio) and dragging feeds onDragPreview (the
        // custom alignment offset). The end of a scale needs no action.
        final DragScaleGestureDetector gestureDetector = new DragScaleGestureDetector(this, new DragScaleGestureDetector.OnGestureListener() {
            @Override
            public void onScaleEnd() {
            }

            @Override
            public void onScale(float f) {
                onScalePreview(f);
            }

            @Override
            public void onDrag(float dx, float dy) {
                onDragPreview(dx, dy);
            }
        });
        mIvPreview.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true consumes every touch, starting with ACTION_DOWN, so the detector
                // receives the whole gesture sequence.
                return true;
            }
        });

        mBtnBorderAutoLight = (Button) findViewById(R.id.btnBorderAutoLight);
        mBtnBorderAutoDark = (Button) findViewById(R.id.btnBorderAutoDark);
        mBtnBorderAutoBG = (Button) findViewById(R.id.btnBorderAutoBG);
        mBtnBorderCustom = (Button) findViewById(R.id.btnBorderCustom);

        mBtnBorderAutoLight.setOnClickListener(this);
        mBtnBorderAutoDark.setOnClickListener(this);
        mBtnBorderAutoBG.setOnClickListener(this);
        mBtnBorderCustom.setOnClickListener(this);

        findViewById(R.id.btnSetWallpaper).setOnClickListener(this);
        findViewById(R.id.btnSaveImage).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        mRadHorizontalAlignLeft = (RadioButton) findViewById(R.id.radHorizontalAlignLeft);
        mRadHorizontalAlignCenter = (RadioButton) findViewById(R.id.radHorizontalAlignCenter);
        mRadHorizontalAlignRight = (RadioButton) findViewById(R.id.radHorizontalAlignRight);
        mRadVerticalAlignTop = (RadioButton) findViewById(R.id.radVerticalAlignTop);
        mRadVerticalAlignCenter = (RadioButton) findViewById(R.id.radVerticalAlignCenter);
        mRadVerticalAlignBottom = (RadioButton) findViewById(R.id.radVerticalAlignBottom);
        mSpnRotation = (Spinner) findViewById(R.id.spnRotation);
        // The spinner also reports its initial selection. onRotationChanged returns early when the
        // index already matches mParams.rotation, so that report changes nothing.
        mSpnRotation.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onRotationChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mRadgResizeTo = (RadioGroup) findViewById(R.id.radgResizeTo);
        mRadgVerticalAlign = (RadioGroup) findViewById(R.id.radgVerticalAlign);
        mRadgHorizontalAlign = (RadioGroup) findViewById(R.id.radgHorizontalAlign);
        mRadgBorderColor = (RadioGroup) findViewById(R.id.radgBorderColor);

        // These listeners are attached before setSettingsToView calls check() on the groups, so
        // they fire during onCreate. They write the same values back into mParams, and their
        // displayPreview calls do nothing until onResume sets mReady.
        mRadgResizeTo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onResizeToChanged(checkedId);
            }
        });
        mRadgVerticalAlign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onVerticalAlignChanged(checkedId);
            }
        });
        mRadgHorizontalAlign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onHorizontalAlignChanged(checkedId);
            }
        });
        mRadgBorderColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onBorderColorChanged(checkedId);
            }
        });

        mChkExcludeStatusBar = (CheckBox) findViewById(R.id.chkExcludeStatusBar);
        mChkExcludeStatusBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onExcludeStatusBarChanged(isChecked);
            }
        });

        mChkUseWallpaperHeight = (CheckBox) findViewById(R.id.chkUseWallpaperHeight);
        mChkUseWallpaperHeight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUseWallpaperHeightChanged(isChecked);
            }
        });
        // When the display height already equals the wallpaper height, the option and its hint are
        // disabled.
        if (mCurrentParams.metrics.displayHeight == mCurrentParams.metrics.wpHeight) {
            mChkUseWallpaperHeight.setEnabled(false);
            findViewById(R.id.tvAdvHintUseWallpaperHeight).setEnabled(false);
        }

        mChkMemoryColor = (CheckBox) findViewById(R.id.chkMemoryColor);
        mChkMemoryResolution = (CheckBox) findViewById(R.id.chkMemoryResolution);
        mTvBorderCurrentSetting = (TextView) findViewById(R.id.tvBorderCurrentSetting);

        mChkAdvTilingHorizontally = (CheckBox) findViewById(R.id.chkAdvTilingHorizontally);
        mChkAdvTilingHorizontally.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTilingHorizontallyChanged(isChecked);
            }
        });
        mChkAdvTilingVertically = (CheckBox) findViewById(R.id.chkAdvTilingVertically);
        mChkAdvTilingVertically.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTilingVerticallyChanged(isChecked);
            }
        });

        mBtnAdvSelectBgImage = (Button) findViewById(R.id.btnAdvSelectBgImage);
        mBtnAdvSelectBgImage.setOnClickListener(this);
        findViewById(R.id.btnAdvApplyEffect).setOnClickListener(this);
        findViewById(R.id.btnAdvCroppingSet).setOnClickListener(this);
        findViewById(R.id.btnAdvCroppingClear).setOnClickListener(this);

        mRadgAdvImageWidth = (RadioGroup) findViewById(R.id.radgAdvImageWidth);
        mRadgAdvAlignment = (RadioGroup) findViewById(R.id.radgAdvAlignment);
        mRadgAdvAlignmentCustom = (RadioGroup) findViewById(R.id.radgAdvAlignmentCustom);

        mRadgAdvImageWidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onImageWidthChanged(checkedId);
            }
        });
        mRadgAdvAlignment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onAlignmentChanged(checkedId);
            }
        });
        mRadgAdvAlignmentCustom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onAlignmentCustomChanged(checkedId);
            }
        });
        mRadAdvCustomBoth = (RadioButton) findViewById(R.id.radAdvCustomBoth);
        mRadAdvCustomHorizontally = (RadioButton) findViewById(R.id.radAdvCustomHorizontally);
        mRadAdvCustomVertically = (RadioButton) findViewById(R.id.radAdvCustomVertically);

        mChkAdvFlipHorizontally = (CheckBox) findViewById(R.id.chkAdvFlipHorizontally);
        mChkAdvFlipHorizontally.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFlipChanged(FlipType.HORIZONTALLY, isChecked);
            }
        });
        mChkAdvFlipVertically = (CheckBox) findViewById(R.id.chkAdvFilpVertically);
        mChkAdvFlipVertically.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFlipChanged(FlipType.VERTICALLY, isChecked);
            }
        });
        mChkAdvFlipAlternately = (CheckBox) findViewById(R.id.chkAdvFlipAlternately);
        mChkAdvFlipAlternately.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFlipChanged(FlipType.ALTERNATELY, isChecked);
            }
        });
        mChkAdvExcludeNavBar = (CheckBox) findViewById(R.id.chkAdvExcludeNavBar);
        mChkAdvExcludeNavBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onExcludeNavBarChanged(isChecked);
            }
        });

        mChkAdvEffectGrayScale = (CheckBox) findViewById(R.id.chkAdvEffectGrayScale);
        mChkAdvEffectSepia = (CheckBox) findViewById(R.id.chkAdvEffectSepia);
        mChkAdvEffectAuto = (CheckBox) findViewById(R.id.chkAdvEffectAuto);
        mChkAdvEffectBrightness = (CheckBox) findViewById(R.id.chkAdvEffectBrightness);
        mTvAdvEffectBrightnessValue = (TextView) findViewById(R.id.tvAdvEffectBrightnessValue);
        mSbAdvEffectBrightnessValue = (SeekBar) findViewById(R.id.sbAdvEffectBrightnessValue);
        mChkAdvEffectGamma = (CheckBox) findViewById(R.id.chkAdvEffectGamma);
        mTvAdvEffectGammaValue = (TextView) findViewById(R.id.tvAdvEffectGammaValue);
        mSbAdvEffectGammaValue = (SeekBar) findViewById(R.id.sbAdvEffectGammaValue);

        // Grayscale and sepia exclude each other: checking one unchecks the other. Unchecking
        // leaves the other alone.
        mChkAdvEffectGrayScale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChkAdvEffectSepia.setChecked(false);
                }
            }
        });
        mChkAdvEffectSepia.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChkAdvEffectGrayScale.setChecked(false);
                }
            }
        });
        // Each value slider is enabled only while its effect checkbox is checked. setViewEnabled
        // applies the same rule when settings are loaded.
        mChkAdvEffectGamma.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSbAdvEffectGammaValue.setEnabled(isChecked);
            }
        });
        mChkAdvEffectBrightness.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSbAdvEffectBrightnessValue.setEnabled(isChecked);
            }
        });
        // Progress 0..29 maps to gamma 0.1..3.0 in tenths through calcGammaValue. This listener
        // also runs when setSettingsToView calls setProgress.
        mSbAdvEffectGammaValue.setMax(29);
        mSbAdvEffectGammaValue.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calcGammaValue(progress);
                updateGammaValue();
            }
        });
        // Progress 0..254 is offset by BRIGHTNESS_VALUE_MIN in calcBrightnessValue. The 255
        // positions span MIN to MIN+254.
        mSbAdvEffectBrightnessValue.setMax(254);
        mSbAdvEffectBrightnessValue.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calcBrightnessValue(progress);
                updateBrightnessValue();
            }
        });

        // Every section starts collapsed, regardless of the loaded settings.
        initializeExpendables();

        // getPreferences(MODE_PRIVATE) is a file private to this activity, separate from the
        // default preferences used for the settings screen. A fresh start reads it, while a
        // recreation restores from the Bundle instead.
        final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (savedInstanceState == null) {
            readFromPreferences(activityPrefs);
        } else {
            readFromSavedInstanceState(savedInstanceState);
        }

        // Must follow the settings read above, because it switches on mWallpaperWidthType.
        overrideWallpaperSize(prefs);
        // Created before setSettingsToView, which uses it to map the rotation to a spinner index.
        mWallpaperCreator = new WallpaperCreatorOld(this);

        // Each failure records a message id and returns before any settings reach the views.
        // onResume then shows the toast and finishes.
        try {
            mCurrentParams.imageUri = ImageUtilOld.getImageUriFromIntent(getIntent());
            mCurrentParams.originalImageSize = ImageUtilOld.getImageSize(this, mCurrentParams.imageUri);
        } catch (OutOfMemoryError e) {
            mCreationError = R.string.msg_failed_out_of_memory_processing;
            return;
        } catch (IOException e) {
            mCreationError = R.string.msg_failed_get_preview;
            return;
        } catch (SecurityException e) {
            mCreationError = R.string.msg_failed_open_security;
            return;
        }
        // Needs originalImageSize from the step above, because the margins are checked against the
        // image's rotated dimensions.
        normalizeCropping(mParams, mCurrentParams);

        if (savedInstanceState == null) {
            // On a fresh start, margins saved for a different image (or none saved yet) are
            // zeroed. Margins for the same URI are kept if they still fit.
            final String lastImageUri = activityPrefs.getString(PREFS_LAST_IMAGE_URI, null);
            if (lastImageUri == null || !lastImageUri.equals(mCurrentParams.imageUri.toString())) {
                mParams.croppingTop = 0;
                mParams.croppingBottom = 0;
                mParams.croppingLeft = 0;
                mParams.croppingRight = 0;
            } else {
                normalizeCropping(mParams, mCurrentParams);
            }
        } else {
            normalizeCropping(mParams, mCurrentParams);
        }
        // Computes the preview area from the metrics that overrideWallpaperSize has just adjusted.
        mPreviewParams.preparePreviewMetrics(mCurrentParams.metrics);

        normalizeCropping(mParams, mCurrentParams);

        // Brackets setSettingsToView. Its border radio check runs onBorderColorChanged, which can
        // rewrite the border color value and clears any background image.
        mParams.saveBorderSettings();
        setSettingsToView();
        setHintsVisibility();
        mParams.restoreBorderSettings();
        showCurrentBorderSetting();

        // The default result, so leaving by Back or cancel reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        // Reached only when the image was read without error.
        mCreationError = 0;
    }

    /**
     * Wires the expand/collapse toggles for each EXPANDABLE_IDS_ARRAY row, plus the open-all and
     * close-all buttons that act on every row at once.
     */
    private void initializeExpendables() {
        final List<View> targetViews = new LinkedList<>();
        final List<ImageView> targetImageViews = new LinkedList<>();
        for (int[] ids : EXPANDABLE_IDS_ARRAY) {
            final View targetView = findViewById(ids[0]);
            final ImageView imageView = (ImageView) findViewById(ids[1]);
            final View headerView = findViewById(ids[2]);
            // Each listener captures its own row's views and flips between GONE with expand_min
            // and VISIBLE with expand_max.
            final OnClickListener onClickListener
                    = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (targetView.getVisibility() == View.VISIBLE) {
                        targetView.setVisibility(View.GONE);
                        imageView.setImageDrawable(ContextCompat.getDrawable(WallpaperToolAdvancedActivity.this, R.drawable.expand_min));
                    } else {
                        targetView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(ContextCompat.getDrawable(WallpaperToolAdvancedActivity.this, R.drawable.expand_max));
                    }
                }
            };
            imageView.setOnClickListener(onClickListener);
            headerView.setOnClickListener(onClickListener);
            targetView.setVisibility(View.GONE);
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.expand_min));
            targetViews.add(targetView);
            targetImageViews.add(imageView);
        }
        findViewById(R.id.btnAdvOpenAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (View view : targetViews) {
                    view.setVisibility(View.VISIBLE);
                }
                for (ImageView img : targetImageViews) {
                    img.setImageDrawable(ContextCompat.getDrawable(WallpaperToolAdvancedActivity.this, R.drawable.expand_max));
                }
            }
        });
        findViewById(R.id.btnAdvCloseAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (View view : targetViews) {
                    view.setVisibility(View.GONE);
                }
                for (ImageView img : targetImageViews) {
                    img.setImageDrawable(ContextCompat.getDrawable(WallpaperToolAdvancedActivity.this, R.drawable.expand_min));
                }
            }
        });
    }

    /**
     * Reads the persisted settings. An ordinal outside WallpaperWidthType's range falls back to
     * NORMAL; for example, a stored 5 indexes past the three constants.
     */
    private void readFromPreferences(SharedPreferences prefs) {
        mParams.readFromPreferences(prefs);

        try {
            mWallpaperWidthType = WallpaperWidthType.values()[prefs.getInt(PREFS_WALLPAPER_WIDTH_TYPE, WallpaperWidthType.NORMAL.ordinal())];
        } catch (ArrayIndexOutOfBoundsException e) {
            mWallpaperWidthType = WallpaperWidthType.NORMAL;
        }
        mHideHints = prefs.getBoolean(PREFS_HIDE_HINTS, false);
    }

    private void writeToPreferences(SharedPreferences prefs) {
        mParams.writeToPreferences(prefs);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREFS_WALLPAPER_WIDTH_TYPE, mWallpaperWidthType.ordinal());
        editor.putBoolean(PREFS_HIDE_HINTS, mHideHints);
        // The URI is saved so the next onCreate can keep the cropping only for the same image.
        // This runs only after a successful save or set.
        editor.putString(PREFS_LAST_IMAGE_URI, mCurrentParams.imageUri.toString());

        // apply() commits asynchronously, so this returns before the file is written.
        editor.apply();

    }

    /**
     * Mirrors readFromPreferences with the same keys and the same NORMAL fallback, reading from
     * the recreation Bundle.
     */
    private void readFromSavedInstanceState(Bundle state) {
        mParams.readFromSavedInstanceState(state);

        try {
            mWallpaperWidthType = WallpaperWidthType.values()[state.getInt(PREFS_WALLPAPER_WIDTH_TYPE, WallpaperWidthType.NORMAL.ordinal())];
        } catch (ArrayIndexOutOfBoundsException e) {
            mWallpaperWidthType = WallpaperWidthType.NORMAL;
        }
        mHideHints = state.getBoolean(PREFS_HIDE_HINTS, false);
    }

    /**
     * Writes the same keys readFromSavedInstanceState reads. The image URI is not stored, because
     * onCreate takes it from the launching Intent again.
     */
    private void writeToBundle(Bundle bundle) {
        mParams.writeToBundle(bundle);
        bundle.putInt(PREFS_WALLPAPER_WIDTH_TYPE, mWallpaperWidthType.ordinal());
        bundle.putBoolean(PREFS_HIDE_HINTS, mHideHints);
    }

    /**
     * Recomputes the metrics from the device on every call, then applies the width mode and, in
     * NORMAL mode only, the user's size override. For example, a display width of 1080 in DOUBLE
     * mode yields wpWidth 2160.
     */
    private void overrideWallpaperSize(SharedPreferences prefs) {
        DeviceUtilOld.setToMetrics(mCurrentParams.metrics, this);
        switch (mWallpaperWidthType) {
            case NORMAL:
                break;
            case DISPLAY:
                mCurrentParams.metrics.wpWidth = mCurrentParams.metrics.displayWidth;
                break;
            case DOUBLE:
                mCurrentParams.metrics.wpWidth = mCurrentParams.metrics.displayWidth * 2;
                break;
        }
        if (prefs.getBoolean(DEF_PREFS_OVERRIDE_SIZE, false)
                && (mWallpaperWidthType == WallpaperWidthType.NORMAL)) {
            // parseString yields -1 for a missing, empty or non-numeric value, which fails the
            // range test below. For example, "150" is rejected, while "1440" replaces the width.
            final int wallpaperSizeWidth = parseString(prefs.getString(DEF_PREFS_WALLPAPER_SIZE_WIDTH, null));
            final int wallpaperSizeHeight = parseString(prefs.getString(DEF_PREFS_WALLPAPER_SIZE_HEIGHT, null));
            if (wallpaperSizeWidth >= 0 && wallpaperSizeWidth >= WALLPAPER_OVERRIDE_SIZE_MIN && wallpaperSizeWidth <= WALLPAPER_OVERRIDE_SIZE_MAX) {
                mCurrentParams.metrics.wpWidth = wallpaperSizeWidth;
            }
            if (wallpaperSizeHeight >= 0 && wallpaperSizeHeight >= WALLPAPER_OVERRIDE_SIZE_MIN && wallpaperSizeHeight <= WALLPAPER_OVERRIDE_SIZE_MAX) {
                mCurrentParams.metrics.wpHeight = wallpaperSizeHeight;
            }

            // The display dimensions are capped at the wallpaper dimensions. For example, a 1080
            // display width with an 800 override becomes 800.
            if (mCurrentParams.metrics.displayWidth >= mCurrentParams.metrics.wpWidth) {
                mCurrentParams.metrics.displayWidth = mCurrentParams.metrics.wpWidth;
            }
            if (mCurrentParams.metrics.displayHeight >= mCurrentParams.metrics.wpHeight) {
                mCurrentParams.metrics.displayHeight = mCurrentParams.metrics.wpHeight;
            }
        }
    }

    // Drops the cropping when it would leave less than 10 pixels of the (rotated) image
    private void normalizeCropping(WallpaperParamsOld wp, CurrentParams cp) {
        // Starts from a copy, so the swap below leaves originalImageSize intact.
        final ImageSize croppedSize = new ImageSize(cp.originalImageSize);
        // Margins are stored in the rotated frame, so a quarter turn swaps width and height. For
        // example, a 3000x2000 image rotated LEFT is checked as 2000 wide and 3000 tall.
        if (wp.rotation.isLeftOrRight()) {
            croppedSize.swapWidthHeight();
        }
        final int croppingHorizontal = wp.croppingLeft + wp.croppingRight + CroppingActivityOld.MINIMUM_CROPPED_SIZE;
        final int croppingVertical = wp.croppingTop + wp.croppingBottom + CroppingActivityOld.MINIMUM_CROPPED_SIZE;
        // An overflow on either axis clears all four margins, not just the axis that failed.
        if (croppingVertical > croppedSize.height
                || croppingHorizontal > croppedSize.width) {
            wp.croppingTop = 0;
            wp.croppingBottom = 0;
            wp.croppingLeft = 0;
            wp.croppingRight = 0;
        }
    }

    /**
     * Maps progress p to (p+1)/10. For example, progress 9 gives gamma 1.0 and progress 29 gives
     * 3.0.
     */
    private void calcGammaValue(int progress) {
        mParams.gammaValue = (progress + 1) * 0.1;
    }

    private void updateGammaValue() {
        // Rounds to whole tenths before formatting, so floating error never shows. For example,
        // (2+1)*0.1 is 0.30000000000000004, which gives 3.50000… and then 3, displayed as "0.3".
        int g = (int) (mParams.gammaValue * 10 + 0.5);
        String sDsp = Integer.toString(g / 10) + "." + Integer.toString(g % 10);
        mTvAdvEffectGammaValue.setText(sDsp);
    }

    private void calcBrightnessValue(int progress) {
        mParams.brightnessValue = progress + WallpaperParamsOld.BRIGHTNESS_VALUE_MIN;
    }

    @SuppressLint("SetTextI18n")
    private void updateBrightnessValue() {
        // Only positive values get an explicit "+". Zero shows as "0", and negatives keep their
        // own minus sign from Integer.toString.
        String sDsp = (mParams.brightnessValue > 0) ? "+" : "";
        sDsp += Integer.toString(mParams.brightnessValue);
        mTvAdvEffectBrightnessValue.setText(sDsp);
    }

    /**
     * Returns -1 for null, empty or unparsable input. overrideWallpaperSize rejects anything below
     * 200, so that sentinel is never applied.
     */
    private int parseString(String s) {
        if (TextUtils.isEmpty(s)) {
            return -1;
        }
        int value;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
        return value;
    }

    /**
     * Pushes every value in mParams into its widget. Each check(), setChecked() and setProgress()
     * here fires the listeners registered in onCreate, which store the same values back. Unknown
     * enum values fall back to the first option of each group, or to RIGHT, BOTTOM or Other where
     * a case shares the default.
     */
    private void setSettingsToView() {
        int img;
        switch (mWallpaperWidthType) {
            case NORMAL:
                img = R.id.radAdvImageWidthNormal;
                break;
            case DISPLAY:
                img = R.id.radAdvImageWidthDisplay;
                break;
            case DOUBLE:
                img = R.id.radAdvImageWidthDouble;
                break;
            default:
                img = R.id.radAdvImageWidthNormal;
                break;
        }
        mRadgAdvImageWidth.check(img);

        int alignType;
        switch (mParams.alignType) {
            case PRESET:
                alignType = R.id.radAdvAlignmentPreset;
                break;
            case CUSTOM:
                alignType = R.id.radAdvAlignmentCustom;
                break;
            default:
                alignType = R.id.radAdvAlignmentPreset;
                break;
        }
        mRadgAdvAlignment.check(alignType);
        switch (mParams.customAlignType) {
            case BOTH:
                alignType = R.id.radAdvCustomBoth;
                break;
            case HORIZONTALLY:
                alignType = R.id.radAdvCustomHorizontally;
                break;
            case VERTICALLY:
                alignType = R.id.radAdvCustomVertically;
                break;
            default:
                alignType = R.id.radAdvCustomBoth;
                break;
        }
        mRadgAdvAlignmentCustom.check(alignType);

        int resizeTo;
        switch (mParams.resizeTo) {
            case WIDTH:
                resizeTo = R.id.radResizeToWidth;
                break;
            case DISPLAY_WIDTH:
                resizeTo = R.id.radResizeToDisplayWidth;
                break;
            case HEIGHT:
                resizeTo = R.id.radResizeToHeight;
                break;
            case CUSTOM:
                resizeTo = R.id.radAdvResizeCustom;
                break;
            case NONE:
                resizeTo = R.id.radResizeNone;
                break;
            default:
                resizeTo = R.id.radResizeToWidth;
                break;
        }
        mRadgResizeTo.check(resizeTo);

        // Setting the spinner to the current rotation's index makes onRotationChanged return
        // early, so the cropping is not rotated a second time.
        mSpnRotation.setSelection(mWallpaperCreator.getSpinnerIndexFromRotation(mParams.rotation));

        int radioChecked;
        switch (mParams.horizontalAlign) {
            case LEFT:
                radioChecked = R.id.radHorizontalAlignLeft;
                break;
            case CENTER:
                radioChecked = R.id.radHorizontalAlignCenter;
                break;
            case RIGHT:
            default:
                radioChecked = R.id.radHorizontalAlignRight;
                break;
        }
        mRadgHorizontalAlign.check(radioChecked);

        switch (mParams.verticalAlign) {
            case TOP:
                radioChecked = R.id.radVerticalAlignTop;
                break;
            case CENTER:
                radioChecked = R.id.radVerticalAlignCenter;
                break;
            case BOTTOM:
            default:
                radioChecked = R.id.radVerticalAlignBottom;
                break;
        }
        mRadgVerticalAlign.check(radioChecked);

        switch (mParams.borderColor) {
            case WHITE:
                radioChecked = R.id.radBorderColorWhite;
                break;
            case BLACK:
                radioChecked = R.id.radBorderColorBlack;
                break;
            case GRAY:
                radioChecked = R.id.radBorderColorGray;
                break;
            case CUSTOM:
            default:
                radioChecked = R.id.radBorderColorOther;
                break;
        }
        mRadgBorderColor.check(radioChecked);

        mChkAdvFlipHorizontally.setChecked(mParams.flipHorizontally);
        mChkAdvFlipVertically.setChecked(mParams.flipVertically);
        mChkAdvFlipAlternately.setChecked(mParams.flipAlternately);
        mChkExcludeStatusBar.setChecked(mParams.excludeStatusBar);
        mChkUseWallpaperHeight.setChecked(mParams.useWallpaperHeight);
        mChkAdvExcludeNavBar.setChecked(mParams.excludeNavBar);
        mChkAdvTilingHorizontally.setChecked(mParams.tilingHorizontally);
        mChkAdvTilingVertically.setChecked(mParams.tilingVertically);

        mChkMemoryColor.setChecked(mParams.reduceColor);
        mChkMemoryResolution.setChecked(mParams.reduceResolution);
        mChkAdvEffectGrayScale.setChecked(mParams.effects.contains(EffectorOld.EffectType.GRAY_SCALE));
        mChkAdvEffectSepia.setChecked(mParams.effects.contains(EffectorOld.EffectType.SEPIA));
        mChkAdvEffectAuto.setChecked(mParams.effects.contains(EffectorOld.EffectType.AUTO));
        mChkAdvEffectBrightness.setChecked(mParams.effects.contains(EffectorOld.EffectType.BRIGHTNESS));
        mChkAdvEffectGamma.setChecked(mParams.effects.contains(EffectorOld.EffectType.GAMMA));
        // The inverse of calcBrightnessValue, so the slider round-trips the stored value.
        final int brightnessValue = mParams.brightnessValue - WallpaperParamsOld.BRIGHTNESS_VALUE_MIN;
        mSbAdvEffectBrightnessValue.setProgress(brightnessValue);
        // Gamma is stored as a double but the slider works in tenths. 0.0 counts as unset and uses
        // the default, and the value is clamped to the allowed range. Progress is gamma-1 because
        // progress p means (p+1) tenths; for example, 1.0 gives 10, so progress is 9.
        int gamma = (mParams.gammaValue == 0.0)
                ? WallpaperParamsOld.GAMMA_VALUE_DEFAULT : (int) (mParams.gammaValue * 10 + 0.5);
        if (gamma < WallpaperParamsOld.GAMMA_VALUE_MIN) {
            gamma = WallpaperParamsOld.GAMMA_VALUE_MIN;
        } else if (gamma > WallpaperParamsOld.GAMMA_VALUE_MAX) {
            gamma = WallpaperParamsOld.GAMMA_VALUE_MAX;
        }
        mSbAdvEffectGammaValue.setProgress(gamma - 1);

        // Runs after all checkboxes are set, because it reads the brightness and gamma checkbox
        // states.
        setViewEnabled();
        showCurrentBorderSetting();
        updateBrightnessValue();
        updateGammaValue();
    }

    /**
     * Memory and effect checkboxes have no listener that writes into mParams, so this is the only
     * place they are read. It must run before rendering, applying effects or saving state.
     * Brightness and gamma values are refreshed only when their effect is enabled.
     */
    private void getSettingsFromView() {
        mParams.reduceColor = mChkMemoryColor.isChecked();
        mParams.reduceResolution = mChkMemoryResolution.isChecked();
        mParams.effects.clear();
        if (mChkAdvEffectGrayScale.isChecked()) {
            mParams.effects.add(EffectorOld.EffectType.GRAY_SCALE);
        }
        if (mChkAdvEffectSepia.isChecked()) {
            mParams.effects.add(EffectorOld.EffectType.SEPIA);
        }
        if (mChkAdvEffectAuto.isChecked()) {
            mParams.effects.add(EffectorOld.EffectType.AUTO);
        }
        if (mChkAdvEffectBrightness.isChecked()) {
            mParams.effects.add(EffectorOld.EffectType.BRIGHTNESS);
            calcBrightnessValue(mSbAdvEffectBrightnessValue.getProgress());
        }
        if (mChkAdvEffectGamma.isChecked()) {
            mParams.effects.add(EffectorOld.EffectType.GAMMA);
            calcGammaValue(mSbAdvEffectGammaValue.getProgress());
        }

        // A cached effector is kept only if it was made with exactly these effects and values.
        // Otherwise it is dropped so the next render builds a new one.
        if ((mCurrentParams.effectorOld != null)
                && !mCurrentParams.effectorOld.areParametersSame(mParams.effects, mParams.brightnessValue, mParams.gammaValue, !mParams.reduceColor)) {
            mCurrentParams.effectorOld = null;
        }
    }

    private void showCurrentBorderSetting() {
        if (mCurrentParams.bgImageUri == null) {
            // Shows the border color as six lowercase hex digits, for example 0x808080 as
            // "808080". A chosen background image takes precedence over the solid color.
            mTvBorderCurrentSetting.setText(getString(R.string.msg_border_current_solid, String.format("%06x", mParams.getBorderColorRgb())));
        } else {
            mTvBorderCurrentSetting.setText(getString(R.string.msg_border_current_bg));
        }
    }

    /**
     * Border helpers and background selection are enabled only for the CUSTOM border color. Preset
     * alignment radios depend on the resize target. For example, PRESET with resizeTo WIDTH
     * disables the horizontal radios and keeps the vertical ones enabled. The custom axis radios
     * are enabled only when alignment is custom.
     */
    private void setViewEnabled() {
        final boolean borderColorEnabled = mParams.borderColor == WallpaperParamsOld.BorderColor.CUSTOM;
        mBtnBorderAutoLight.setEnabled(borderColorEnabled);
        mBtnBorderAutoDark.setEnabled(borderColorEnabled);
        mBtnBorderAutoBG.setEnabled(borderColorEnabled);
        mBtnAdvSelectBgImage.setEnabled(borderColorEnabled);
        mBtnBorderCustom.setEnabled(borderColorEnabled);

        final boolean isAlignPreset = (mParams.alignType == AlignType.PRESET);
        final boolean isHorizontalAlignEnabled = isAlignPreset && (mParams.resizeTo != ResizeTo.WIDTH);
        final boolean isVerticalAlignEnabled = isAlignPreset && (mParams.resizeTo != ResizeTo.HEIGHT);

        mRadAdvCustomBoth.setEnabled(!isAlignPreset);
        mRadAdvCustomHorizontally.setEnabled(!isAlignPreset);
        mRadAdvCustomVertically.setEnabled(!isAlignPreset);

        mRadHorizontalAlignLeft.setEnabled(isHorizontalAlignEnabled);
        mRadHorizontalAlignCenter.setEnabled(isHorizontalAlignEnabled);
        mRadHorizontalAlignRight.setEnabled(isHorizontalAlignEnabled);

        mRadVerticalAlignTop.setEnabled(isVerticalAlignEnabled);
        mRadVerticalAlignCenter.setEnabled(isVerticalAlignEnabled);
        mRadVerticalAlignBottom.setEnabled(isVerticalAlignEnabled);

        mSbAdvEffectBrightnessValue.setEnabled(mChkAdvEffectBrightness.isChecked());
        mSbAdvEffectGammaValue.setEnabled(mChkAdvEffectGamma.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A failed onCreate left the views unset, so the activity reports the error and finishes
        // before rendering.
        if (mCreationError != 0) {
            Toast.makeText(this, mCreationError, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Must be set before displayPreview, which returns at once while mReady is false.
        mReady = true;
        displayPreview();

        mAdManager.handleAdOnResume();

        // A render still running in the background gets its progress dialog shown again, since
        // onPause dismissed it.
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                mDlgProgress.show();
            }
        }
    }

    @Override
    protected void onPause() {
        mAdManager.handleAdOnPause();

        super.onPause();
        // The dialog reference is kept after dismissal, so processInBackground still sees the
        // render as running and onPostExecute still clears it.
        mReady = false;
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                if (mDlgProgress.isShowing()) {
                    mDlgProgress.dismiss();
                }
            }
        }
    }

    /**
     * Redraws the preview from the current settings. A creation failure shows its message and
     * finishes the activity.
     */
    private void displayPreview() {
        if (!mReady) {
            return;
        }
        try {
            mWallpaperCreator.displayPreview(this, mIvPreview, mParams, mCurrentParams, mPreviewParams);
        } catch (WallpaperCreationFailedException e) {
            Toast.makeText(this, e.toastMessageId, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each pinch step is limited to a 0.9..1.1 factor, and the cumulative ratio stays within
     * 0.2..5.0. For example, a ratio of 4.8 times 1.1 gives 5.28, which is clamped to 5.0. A
     * factor of exactly 1.0 changes nothing and skips the redraw.
     */
    private void onScalePreview(float resizeRatio) {
        if (resizeRatio == 1.0f) {
            return;
        }
        if (resizeRatio < 0.9f) {
            resizeRatio = 0.9f;
        } else if (resizeRatio > 1.1f) {
            resizeRatio = 1.1f;
        }
        if (((mParams.resizeRatio < 0.2f) && (resizeRatio < 1.0f))
                || ((mParams.resizeRatio > 5.0f) && (resizeRatio > 1.0f))) {
            return;
        }
        mParams.resizeRatio *= resizeRatio;
        if (mParams.resizeRatio < 0.2f) {
            mParams.resizeRatio = 0.2f;
        } else if (mParams.resizeRatio > 5.0f) {
            mParams.resizeRatio = 5.0f;
        }
        normalizeCustomAlignAndDisplayPreview();
    }

    private void onDragPreview(float dragX, float dragY) {
        // Dragging moves the image only in custom alignment, and the chosen axis lock zeroes the
        // other component. The int casts drop fractions, so a 0.7-pixel step moves nothing.
        if (mParams.alignType == AlignType.CUSTOM) {
            if (mParams.customAlignType == CustomAlignType.HORIZONTALLY) {
                dragY = 0;
            } else if (mParams.customAlignType == CustomAlignType.VERTICALLY) {
                dragX = 0;
            }
            mParams.customAlignX += (int) dragX;
            mParams.customAlignY += (int) dragY;
        }

        normalizeCustomAlignAndDisplayPreview();
    }

    /**
     * Keeps at least one pixel of the image inside the preview area. X stays within
     * -(imageWidth-1)..areaWidth-1; for example, with a 400-wide area and a 300-wide image, X is
     * limited to -299..399. Before the image size is known, the lower bound is 0.
     */
    private void normalizeCustomAlignAndDisplayPreview() {
        if (mParams.customAlignX >= mPreviewParams.areaSize.width) {
            mParams.customAlignX = mPreviewParams.areaSize.width - 1;
        }
        if (mParams.customAlignY >= mPreviewParams.areaSize.height) {
            mParams.customAlignY = mPreviewParams.areaSize.height - 1;
        }

        if (mPreviewParams.imageSize == null) {
            if (mParams.customAlignX < 0) {
                mParams.customAlignX = 0;
            }
            if (mParams.customAlignY < 0) {
                mParams.customAlignY = 0;
            }
        } else {
            if (mParams.customAlignX <= -mPreviewParams.imageSize.width) {
                mParams.customAlignX = -mPreviewParams.imageSize.width + 1;
            }
            if (mParams.customAlignY <= -mPreviewParams.imageSize.height) {
                mParams.customAlignY = -mPreviewParams.imageSize.height + 1;
            }
        }

        displayPreview();
    }

    private void onResizeToChanged(int checkedId) {
        // Any id other than the four listed, including the no-resize radio, maps to NONE.
        switch (checkedId) {
            case R.id.radResizeToWidth:
                mParams.resizeTo = ResizeTo.WIDTH;
                break;
            case R.id.radResizeToDisplayWidth:
                mParams.resizeTo = ResizeTo.DISPLAY_WIDTH;
                break;
            case R.id.radResizeToHeight:
                mParams.resizeTo = ResizeTo.HEIGHT;
                break;
            case R.id.radAdvResizeCustom:
                mParams.resizeTo = ResizeTo.CUSTOM;
                break;
            default:
                mParams.resizeTo = ResizeTo.NONE;
                break;
        }

        // Refreshes the enabled states first, because preset alignment availability depends on the
        // resize target.
        setViewEnabled();
        displayPreview();
    }

    private void onHorizontalAlignChanged(int checkedId) {
        switch (checkedId) {
            case R.id.radHorizontalAlignLeft:
                mParams.horizontalAlign = HorizontalAlign.LEFT;
                break;
            case R.id.radHorizontalAlignCenter:
                mParams.horizontalAlign = HorizontalAlign.CENTER;
                break;
            case R.id.radHorizontalAlignRight:
            default:
                mParams.horizontalAlign = HorizontalAlign.RIGHT;
                break;
        }
        displayPreview();
    }

    private void onVerticalAlignChanged(int checkedId) {
        switch (checkedId) {
            case R.id.radVerticalAlignTop:
                mParams.verticalAlign = VerticalAlign.TOP;
                break;
            case R.id.radVerticalAlignCenter:
                mParams.verticalAlign = VerticalAlign.CENTER;
                break;
            case R.id.radVerticalAlignBottom:
            default:
                mParams.verticalAlign = VerticalAlign.BOTTOM;
                break;
        }
        displayPreview();
    }

    private void onRotationChanged(int index) {
        // The spinner reports its current selection on setup. An unchanged index returns here so
        // the margins are not rotated.
        if (mWallpaperCreator.getSpinnerIndexFromRotation(mParams.rotation) == index) {
            return;
        }
        // Undoes the current rotation with its inverse to bring the margins back to the unrotated
        // frame, then applies the new one. For example, 10/20/30/40 held under LEFT as 20/30/40/10
        // returns to 10/20/30/40 and becomes 30/40/10/20 for INVERSION.
        switch (mParams.rotation) {
            case LEFT:
                rotateCropping(WallpaperParamsOld.Rotation.RIGHT);
                break;
            case RIGHT:
                rotateCropping(WallpaperParamsOld.Rotation.LEFT);
                break;
            case INVERSION:
                rotateCropping(WallpaperParamsOld.Rotation.INVERSION);
                break;
            case NONE:
            default:
                break;
        }
        mParams.rotation = mWallpaperCreator.getRotationFromSpinnerIndex(index);
        rotateCropping(mParams.rotation);
        // The cached preview bitmap was built for the old orientation, so it is freed to force a
        // rebuild.
        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;
        }
        displayPreview();
    }

    /**
     * Cropping margins are kept in the rotated image's frame, and this rotates the four margins a
     * quarter or half turn. LEFT moves right→top, bottom→right, left→bottom and top→left, and
     * RIGHT is its exact inverse. For example, top=10, right=20, bottom=30, left=40 becomes
     * 20/30/40/10 after LEFT, and RIGHT brings it back to 10/20/30/40. NONE leaves the margins
     * unchanged.
     */
    private void rotateCropping(WallpaperParamsOld.Rotation rotation) {
        final int cropTmp;
        switch (rotation) {
            case LEFT:
                cropTmp = mParams.croppingTop;
                mParams.croppingTop = mParams.croppingRight;
                mParams.croppingRight = mParams.croppingBottom;
                mParams.croppingBottom = mParams.croppingLeft;
                mParams.croppingLeft = cropTmp;
                break;
            case RIGHT:
                cropTmp = mParams.croppingTop;
                mParams.croppingTop = mParams.croppingLeft;
                mParams.croppingLeft = mParams.croppingBottom;
                mParams.croppingBottom = mParams.croppingRight;
                mParams.croppingRight = cropTmp;
                break;
            // Swaps top with bottom and left with right, so applying it twice restores the
            // original.
            case INVERSION:
                cropTmp = mParams.croppingTop;
                mParams.croppingTop = mParams.croppingBottom;
                mParams.croppingBottom = cropTmp;
                final int cropTmp2 = mParams.croppingLeft;
                mParams.croppingLeft = mParams.croppingRight;
                mParams.croppingRight = cropTmp2;
                break;
        }
    }

    private void onExcludeStatusBarChanged(boolean isChecked) {
        mParams.excludeStatusBar = isChecked;
        displayPreview();
    }

    private void onUseWallpaperHeightChanged(boolean isChecked) {
        mParams.useWallpaperHeight = isChecked;
        displayPreview();
    }

    private void onTilingHorizontallyChanged(boolean isChecked) {
        mParams.tilingHorizontally = isChecked;
        displayPreview();
    }

    private void onTilingVerticallyChanged(boolean isChecked) {
        mParams.tilingVertically = isChecked;
        displayPreview();
    }


    private void onBorderColorChanged(int checkedId) {
        // The white, black and gray presets overwrite the color value. Other keeps the current
        // value for the custom tools to change.
        switch (checkedId) {
            case R.id.radBorderColorWhite:
                mParams.borderColor = BorderColor.WHITE;
                mParams.setBorderColorValueForPreset();
                break;
            case R.id.radBorderColorBlack:
                mParams.borderColor = BorderColor.BLACK;
                mParams.setBorderColorValueForPreset();
                break;
            case R.id.radBorderColorGray:
                mParams.borderColor = BorderColor.GRAY;
                mParams.setBorderColorValueForPreset();
                break;
            default:
                mParams.borderColor = BorderColor.CUSTOM;
                break;
        }
        // Any border change discards a chosen background image, so the solid color takes effect.
        clearBgImage();
        setViewEnabled();
        showCurrentBorderSetting();
        displayPreview();
    }

    /**
     * Clearing the URI makes the border a solid color again. The cached background bitmap is
     * recycled so it is not drawn and its memory is released.
     */
    private void clearBgImage() {
        mCurrentParams.bgImageUri = null;
        if (mPreviewParams.bgBitmap != null) {
            mPreviewParams.bgBitmap.recycle();
            mPreviewParams.bgBitmap = null;
        }
    }

    private void onImageWidthChanged(int checkedId) {
        switch (checkedId) {
            case R.id.radAdvImageWidthNormal:
                mWallpaperWidthType = WallpaperWidthType.NORMAL;
                break;
            case R.id.radAdvImageWidthDisplay:
                mWallpaperWidthType = WallpaperWidthType.DISPLAY;
                break;
            case R.id.radAdvImageWidthDouble:
                mWallpaperWidthType = WallpaperWidthType.DOUBLE;
                break;
            default:
                mWallpaperWidthType = WallpaperWidthType.NORMAL;
        }

        // A new width mode changes the wallpaper metrics, so the preview area is recomputed. A
        // custom offset is re-clamped against the new area before the redraw.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        overrideWallpaperSize(prefs);

        mPreviewParams.preparePreviewMetrics(mCurrentParams.metrics);

        if (mParams.alignType == AlignType.CUSTOM) {
            normalizeCustomAlignAndDisplayPreview();
        } else {
            displayPreview();
        }
    }

    private void onAlignmentChanged(int checkedId) {
        switch (checkedId) {
            case R.id.radAdvAlignmentPreset:
                mParams.alignType = AlignType.PRESET;
                break;
            case R.id.radAdvAlignmentCustom:
                mParams.alignType = AlignType.CUSTOM;
                break;
            default:
                mParams.alignType = AlignType.PRESET;
                break;
        }

        setViewEnabled();
        displayPreview();
    }

    /**
     * The axis lock affects only later drags, so no redraw is needed, only the enabled-state
     * refresh.
     */
    private void onAlignmentCustomChanged(int checkedId) {
        switch (checkedId) {
            case R.id.radAdvCustomHorizontally:
                mParams.customAlignType = CustomAlignType.HORIZONTALLY;
                break;
            case R.id.radAdvCustomVertically:
                mParams.customAlignType = CustomAlignType.VERTICALLY;
                break;
            case R.id.radAdvCustomBoth:
                mParams.customAlignType = CustomAlignType.BOTH;
                break;
            default:
                mParams.customAlignType = CustomAlignType.BOTH;
                break;
        }

        setViewEnabled();
    }

    private void onFlipChanged(FlipType type, boolean isChecked) {
        switch (type) {
            case HORIZONTALLY:
                mParams.flipHorizontally = isChecked;
                break;
            case VERTICALLY:
                mParams.flipVertically = isChecked;
                break;
            case ALTERNATELY:
                mParams.flipAlternately = isChecked;
                break;
        }
        displayPreview();
    }

    private void onExcludeNavBarChanged(boolean isChecked) {
        mParams.excludeNavBar = isChecked;
        displayPreview();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the listener-less checkbox states into mParams so the Bundle holds what the user
        // sees.
        getSettingsFromView();
        writeToBundle(outState);
    }

    @Override
    protected void onDestroy() {
        // Cached preview bitmaps are recycled here to free their pixel memory when the activity
        // goes away.
        mAdManager.handleAdOnDestroy();
        super.onDestroy();
        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;
        }
        if (mPreviewParams.bgBitmap != null) {
            mPreviewParams.bgBitmap.recycle();
            mPreviewParams.bgBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBorderAutoLight) {
            setAutomaticAverageBorderColor(true);
        } else if (v.getId() == R.id.btnBorderAutoDark) {
            setAutomaticAverageBorderColor(false);
        } else if (v.getId() == R.id.btnBorderAutoBG) {
            setAutomaticBGBorderColor();
        } else if (v.getId() == R.id.btnBorderCustom) {
            // Managed dialog: it is created once through onCreateDialog, and onPrepareDialog runs
            // before each show.
            showDialog(DIALOG_BORDER_COLOR);
        } else if (v.getId() == R.id.btnCancel) {
            cancel();
        } else if ((v.getId() == R.id.btnSaveImage)) {
            // Saving needs storage permission first. The set-wallpaper path goes straight to
            // confirmation.
            checkPermissionBeforeSaveImage();
        } else if (v.getId() == R.id.btnSetWallpaper) {
            showDialog(DIALOG_CONFIRM_SET);
        } else if (v.getId() == R.id.btnAdvApplyEffect) {
            applyEffect();
        } else if (v.getId() == R.id.btnAdvSelectBgImage) {
            selectFromGallery();
        } else if (v.getId() == R.id.btnAdvCroppingSet) {
            setCropping();
        } else if (v.getId() == R.id.btnAdvCroppingClear) {
            clearCropping();
        } else if (v.getId() == R.id.btnMenu) {
            showMenu();
        }
    }

    private void checkPermissionBeforeSaveImage() {
        // When the helper returns false, no confirmation is shown here. onRequestPermissionsResult
        // shows it after the permission is granted.
        if (!CommonUtil.handleStoragePermissionOldActivity(this, DIALOG_REQUIRE_PERMISSION)) {
            return;
        }
        showDialog(DIALOG_CONFIRM_SAVE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This is the permission request's code. Activity results use a separate code space, in
        // which the same value means the settings screen.
        if (requestCode == CommonUtil.REQUEST_CODE_STORAGE_PERMISSION
                && CommonUtil.isStoragePermissionGranted(this, grantResults)) {
            showDialog(DIALOG_CONFIRM_SAVE);
        }
    }

    /**
     * Ids for showDialog and onCreateDialog. The Android framework caches each managed dialog by
     * id after its first creation.
     */
    private static final int DIALOG_BORDER_COLOR = 1;
    private static final int DIALOG_CONFIRM_SET = 2;
    private static final int DIALOG_CONFIRM_SAVE = 3;
    private static final int DIALOG_INFO = 4;
    private static final int DIALOG_REQUIRE_PERMISSION = 5;

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_BORDER_COLOR) {
            return new ColorPickerDialog(this
                    , new ColorPickerDialog.OnColorChangedListener() {
                public void colorChanged(int color) {
                    // Only RGB is stored; the alpha byte is dropped, so 0xFF336699 becomes
                    // 0x336699. onPrepareDialog adds full alpha back when reopening the picker.
                    mParams.borderColorValue = color & 0x00FFFFFF;
                    clearBgImage();
                    showCurrentBorderSetting();
                    displayPreview();
                }
            }
                    , 0);
        } else if (id == DIALOG_CONFIRM_SET) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_confirm_set_title)
                    .setMessage(R.string.msg_dialog_confirm_set_body)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWallpaper();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        } else if (id == DIALOG_CONFIRM_SAVE) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_confirm_save_title)
                    .setMessage(R.string.msg_dialog_confirm_save_body)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveImage();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        } else if (id == DIALOG_INFO) {
            return WallpaperToolLaunchActivity.createInfoDialog(this);
        } else if (id == DIALOG_REQUIRE_PERMISSION) {
            return new AlertDialog.Builder(this).setMessage(R.string.msg_dlg_storage_permission_required)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.lbl_dlg_btn_open_app_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            CommonUtil.openAppSetting(WallpaperToolAdvancedActivity.this);
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_BORDER_COLOR) {
            ((ColorPickerDialog) dialog).initialize(0xFF000000 | mParams.borderColorValue);
        } else if (DIALOG_CONFIRM_SAVE == id) {
            // Updates the cached confirm-save dialog before each show.
            WallpaperToolMainActivity.setSavingMessage((AlertDialog) dialog);
        }
        super.onPrepareDialog(id, dialog);
    }

    private void showMenu() {
        openOptionsMenu();
    }

    @Override
    public void openOptionsMenu() {
        // Report at most a large screen layout while the options menu is being opened
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            // Restored right after the menu opens, so the rest of the activity sees the real
            // screen layout.
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_adv, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_hint:
                toggleHints();
                break;

            case R.id.menu_pref:
                // A RESULT_OK from the settings screen is handled in onActivityResult, which
                // reapplies the size override and preview preferences.
                startActivityForResult(new Intent(this, WallpaperToolPreferenceActivity.class),
                        WallpaperToolMainActivity.REQUEST_PREFS);
                break;

            case R.id.menu_info:
                showDialog(DIALOG_INFO);
                break;
        }
        return true;
    }

    private void toggleHints() {
        mHideHints = !mHideHints;
        setHintsVisibility();
    }

    /**
     * Applies mHideHints to every hint view. It runs at startup and on each toggle.
     */
    private void setHintsVisibility() {
        final int visibility = mHideHints ? View.GONE : View.VISIBLE;
        for (int id : HINT_VIEW_IDS) {
            findViewById(id).setVisibility(visibility);
        }
    }

    private void setAutomaticAverageBorderColor(boolean light) {
        // The color is derived from the cached preview bitmap, not from the full-size image.
        mParams.borderColorValue = ImageUtilOld.setAutomaticAverageBorderColor(mPreviewParams.imageBitmap, light);
        clearBgImage();
        showCurrentBorderSetting();
        displayPreview();
    }

    private void setAutomaticBGBorderColor() {
        mParams.borderColorValue = ImageUtilOld.setAutomaticBGBorderColor(mPreviewParams.imageBitmap);
        clearBgImage();
        showCurrentBorderSetting();
        displayPreview();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Effects change only when this button is pressed. It reads the checkboxes, then drops the
     * preview bitmap so the redraw applies the new effects.
     */
    private void applyEffect() {
        getSettingsFromView();
        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;
        }
        displayPreview();
    }

    private void setCropping() {
        // The extra keys and the rotation ordinal must match what CroppingActivityOld reads. Its
        // result comes back in onActivityResult under REQUEST_CROPPING.
        Intent intent = new Intent();
        intent.setClass(this, CroppingActivityOld.class);
        intent.setData(mCurrentParams.imageUri);
        intent.putExtra("rotation", mParams.rotation.ordinal());
        intent.putExtra("top", mParams.croppingTop);
        intent.putExtra("left", mParams.croppingLeft);
        intent.putExtra("right", mParams.croppingRight);
        intent.putExtra("bottom", mParams.croppingBottom);
        startActivityForResult(intent, REQUEST_CROPPING);
    }

    private void clearCropping() {
        // Already-cleared margins return early, so the preview is not rebuilt for nothing.
        if ((mParams.croppingTop == 0) && (mParams.croppingLeft == 0) && (mParams.croppingBottom == 0) && (mParams.croppingRight == 0)) {
            return;
        }
        mParams.croppingTop = 0;
        mParams.croppingLeft = 0;
        mParams.croppingBottom = 0;
        mParams.croppingRight = 0;
        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;
        }
        displayPreview();
    }

    /**
     * Renders the full wallpaper in the background and stores it as an image file. The format is
     * PNG unless the JPEG preference is set. Settings are persisted only after a rendered bitmap
     * was handed to the save call. The closing displayPreview rebuilds the preview bitmaps that
     * processInBackground recycled.
     */
    private void saveImage() {
        getSettingsFromView();
        processInBackground(new ProcessWallpaperBitmap() {
            @Override
            public void process(Bitmap bitmap, int toastMessageId) {
                if (bitmap == null) {
                    if (toastMessageId != 0) {
                        Toast.makeText(WallpaperToolAdvancedActivity.this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WallpaperToolAdvancedActivity.this, "Internal error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperToolAdvancedActivity.this);
                    final boolean pngFormat = !prefs.getBoolean("compress_format_jpeg", false);
                    final int quality = WallpaperToolPreferenceActivity.getJpegQuality(prefs);
                    final boolean useContentResolver = !prefs.getBoolean("dont_use_content_resolver", false);
                    ImageUtilOld.saveImage(WallpaperToolAdvancedActivity.this, bitmap, pngFormat, quality, useContentResolver);
                    writeToPreferences(getPreferences(MODE_PRIVATE));
                    bitmap.recycle();
                }
                displayPreview();
            }
        });
    }

    /**
     * Renders the full wallpaper and installs it with WallpaperManager. Each failure shows a
     * message, recycles the bitmap and restores the preview, and the activity stays open. On
     * success it persists the settings, removes cached image files, and returns RESULT_OK to the
     * caller.
     */
    private void setWallpaper() {
        getSettingsFromView();
        processInBackground(new ProcessWallpaperBitmap() {
            @Override
            public void process(Bitmap bitmap, int toastMessageId) {
                if (bitmap == null) {
                    if (toastMessageId != 0) {
                        Toast.makeText(WallpaperToolAdvancedActivity.this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WallpaperToolAdvancedActivity.this, "Internal error", Toast.LENGTH_LONG).show();
                    }
                    displayPreview();
                    return;
                }
                WallpaperManager wm = WallpaperManager.getInstance(WallpaperToolAdvancedActivity.this);
                try {
                    wm.setBitmap(bitmap);
                } catch (IOException e) {
                    Toast.makeText(WallpaperToolAdvancedActivity.this, R.string.msg_failed_set_wallpaper, Toast.LENGTH_LONG).show();
                    bitmap.recycle();
                    displayPreview();
                    return;
                } catch (SecurityException e) {
                    Toast.makeText(WallpaperToolAdvancedActivity.this, R.string.msg_failed_set_security, Toast.LENGTH_LONG).show();
                    bitmap.recycle();
                    displayPreview();
                    return;
                }
                bitmap.recycle();
                writeToPreferences(getPreferences(MODE_PRIVATE));
                Toast.makeText(WallpaperToolAdvancedActivity.this, R.string.msg_complete, Toast.LENGTH_SHORT).show();

                CommonUtil.removeImageCacheFiles(WallpaperToolAdvancedActivity.this);

                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Runs at most one render at a time; a call while mDlgProgress is non-null is ignored.
     * execute() calls onPreExecute synchronously on this UI thread, so the dialog is set before
     * any second click can be handled.
     */
    private void processInBackground(final ProcessWallpaperBitmap process) {
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                return;
            }
        }
        new AsyncTask<Void, Void, Bitmap>() {
            private int mToastMessageId = 0;

            @Override
            protected void onPreExecute() {
                synchronized (mLockObject) {
                    mDlgProgress = ProgressDialog.show(WallpaperToolAdvancedActivity.this, null, getResources().getString(R.string.msg_processing), true);
                }
                // The preview bitmaps are freed before the full-size render to lower peak memory.
                // The ImageView is cleared so it does not draw a recycled bitmap.
                if (mPreviewParams.imageBitmap != null) {
                    mPreviewParams.imageBitmap.recycle();
                    mPreviewParams.imageBitmap = null;
                }
                if (mPreviewParams.bgBitmap != null) {
                    mPreviewParams.bgBitmap.recycle();
                    mPreviewParams.bgBitmap = null;
                }
                if (mIvPreview != null) {
                    mIvPreview.setImageDrawable(null);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... v) {
                Bitmap bitmap;
                try {
                    // Runs on a worker thread with the shared settings objects. Callers run
                    // getSettingsFromView before this to fill mParams.
                    bitmap = mWallpaperCreator.createWallpaperBitmap(WallpaperToolAdvancedActivity.this, mParams, mCurrentParams, mPreviewParams);
                } catch (WallpaperCreationFailedException e) {
                    bitmap = null;
                    // The failure message id is carried to onPostExecute, where a null bitmap with
                    // this id selects the toast.
                    mToastMessageId = e.toastMessageId;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                synchronized (mLockObject) {
                    if (mDlgProgress != null) {
                        if (mDlgProgress.isShowing()) {
                            mDlgProgress.dismiss();
                        }
                        // Clearing the reference ends the busy state before the callback runs.
                        mDlgProgress = null;
                    }
                }
                process.process(bitmap, mToastMessageId);
            }
        }.execute();
    }

    private void selectFromGallery() {
        // Lets the user pick any image as the border background. The result arrives under
        // REQUEST_PICK_BG_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_BG_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // None of these branches redraws the preview. onResume runs after onActivityResult and
        // calls displayPreview.
        if (requestCode == REQUEST_PICK_BG_IMAGE) {
            if (resultCode == RESULT_OK) {
                mCurrentParams.bgImageUri = ImageUtilOld.getImageUriFromIntent(data);
                if (mCurrentParams.bgImageUri != null) {
                    try {
                        mCurrentParams.bgImageSize = ImageUtilOld.getImageSize(this, mCurrentParams.bgImageUri);
                    } catch (IOException | SecurityException e) {
                        Toast.makeText(this, R.string.msg_failed_get_image, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(this, R.string.msg_failed_out_of_memory_processing, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                // The old background bitmap is dropped so the next preview loads the newly chosen
                // image.
                if (mPreviewParams.bgBitmap != null) {
                    mPreviewParams.bgBitmap.recycle();
                    mPreviewParams.bgBitmap = null;
                }
                showCurrentBorderSetting();
            }
        } else if (requestCode == REQUEST_CROPPING) {
            if (resultCode == RESULT_OK) {
                mParams.croppingTop = data.getIntExtra("top", 0);
                mParams.croppingLeft = data.getIntExtra("left", 0);
                mParams.croppingBottom = data.getIntExtra("bottom", 0);
                mParams.croppingRight = data.getIntExtra("right", 0);
                // Margins from the cropping screen are checked against the rotated image like
                // stored ones. The preview bitmap is freed so it is rebuilt with the new cropping.
                normalizeCropping(mParams, mCurrentParams);
                if (mPreviewParams.imageBitmap != null) {
                    mPreviewParams.imageBitmap.recycle();
                    mPreviewParams.imageBitmap = null;
                }
            }
        } else if (requestCode == WallpaperToolMainActivity.REQUEST_PREFS) {
            if (resultCode == RESULT_OK) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The settings screen may have changed the size override or preview preferences,
                // so the metrics and preview area are recomputed.
                overrideWallpaperSize(prefs);
                mPreviewParams.getPreviewPrefs(prefs, this);
                mPreviewParams.preparePreviewMetrics(mCurrentParams.metrics);
            }
        }
    }

}
