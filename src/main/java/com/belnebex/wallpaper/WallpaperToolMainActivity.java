/*
 * Lets the user fit an incoming image into a wallpaper and shows a live preview, then either sets
 * the result as the system wallpaper or saves it as an image file. The fitting choices are resize
 * mode, rotation, alignment, border colour, status-bar exclusion and tiling. onCreate loads device
 * metrics and preferences into mCurrentParams and mPreviewParams, restores mParams from private
 * preferences or the saved bundle, and pushes mParams into the widgets. Each widget listener
 * writes its choice back into mParams and calls displayPreview, which does nothing until onResume
 * sets mReady. Both set and save go through processInBackground: it builds the full bitmap on an
 * AsyncTask behind a progress dialog whose field is guarded by mLockObject, then hands the bitmap
 * to a callback on the UI thread. Failures in onCreate are stored in mCreationError, and onResume
 * reports them and finishes.
 */
package com.belnebex.wallpaper;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.wallpaper.common.AdManager;
import com.belnebex.wallpaper.common.CommonUtil;
import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;

import dronjo.products.dronjonail.ColorPickerDialog;

import java.io.IOException;

public class WallpaperToolMainActivity extends Activity implements View.OnClickListener {
    /**
     * Ids for the deprecated showDialog API. onCreateDialog builds each dialog the first time it
     * is shown, and onPrepareDialog refreshes the colour picker and the save confirmation before
     * every showing.
     */
    static final int DIALOG_ID_COLOR_PICKER = 1;
    static final int DIALOG_ID_CONFIRMATION = 2;
    static final int DIALOG_ID_CONFIRMATION_SAVING = 3;
    static final int DIALOG_ID_INFO = 4;
    static final int DIALOG_ID_REQUEST_PERMISSION = 5;

    /**
     * Request code for the preference screen. onActivityResult reloads metrics and preview
     * preferences only when this code comes back with RESULT_OK.
     */
    public static final int REQUEST_PREFS = 1;

    private static final String TAG = "wps-main";

    /* preferences */
    static final String DEF_PREFS_COMPRESS_FORMAT_JPEG = "compress_format_jpeg";
    private static final String SHARED_PREFS_ALREADY_BOOTED = "already_booted";
    /**
     * When true, onCreate forwards straight to the advanced screen unless the intent carries
     * open_without_sharing.
     */
    private static final String DEF_PREFS_ADVANCED_BY_SHARING = "advanced_by_sharing";
    static final String DEF_PREFS_DONT_USE_CONTENT_RESOLVER = "dont_use_content_resolver";
    static final String DEF_PREFS_JPEG_QUALITY = "compress_jpeg_quality";
    private static final String DEF_PREFS_EXCLUDE_NAV_BAR = "exclude_nav_bar";
    /**
     * Applied in readParamsAndMetricsFromPrefs before DEF_PREFS_FORCE_DOUBLE, so the two together
     * give twice the display width.
     */
    private static final String DEF_PREFS_FORCE_DISPLAY_WIDTH = "force_display_width";
    private static final String DEF_PREFS_FORCE_DOUBLE = "force_double_width";


    /**
     * Stays null when onCreate forwards to the advanced screen, which is why every lifecycle
     * method checks it before use.
     */
    private AdManager mAdManager;

    private ImageView mIvPreview;

    /**
     * Non-null means a background job is running. processInBackground refuses to start a second
     * job, onResume re-shows the dialog and onPause dismisses it. Every access happens under
     * mLockObject.
     */
    private ProgressDialog mDlgProgress;
    /**
     * False until onResume and again after onPause, so displayPreview never builds a preview while
     * the activity is not in the foreground.
     */
    private boolean mReady = false;
    private final Object mLockObject = new Object();

    private RadioButton mRadHorizontalAlignLeft;
    private RadioButton mRadHorizontalAlignCenter;
    private RadioButton mRadHorizontalAlignRight;
    private RadioButton mRadVerticalAlignTop;
    private RadioButton mRadVerticalAlignCenter;
    private RadioButton mRadVerticalAlignBottom;
    private Spinner mSpnRotation;
    private RadioGroup mRadgResizeTo;
    private RadioGroup mRadgVerticalAlign;
    private RadioGroup mRadgHorizontalAlign;
    private Button mBtnBorderAutoLight;
    private Button mBtnBorderAutoDark;
    private Button mBtnBorderAutoBG;
    private Button mBtnBorderCustom;
    private CheckBox mChkExcludeStatusBar;
    private CheckBox mChkUseWallpaperHeight;
    private CheckBox mChkTiling;
    private CheckBox mChkMemoryColor;
    private CheckBox mChkMemoryResolution;
    private TextView mTvBorderCurrentSetting;
    private RadioGroup mRadgBorderColor;

    /**
     * mParams holds the user's choices and is persisted. mCurrentParams holds the source image
     * uri, its size and the device metrics. mPreviewParams holds preview metrics and the cached
     * preview bitmaps.
     */
    private WallpaperParamsOld mParams;
    private WallpaperCreatorOld mWallpaperCreator;
    private WallpaperCreatorOld.CurrentParams mCurrentParams;
    private WallpaperCreatorOld.PreviewParams mPreviewParams;

    /**
     * String resource id for a failure detected in onCreate, or 0. onResume shows it as a toast
     * and finishes the activity.
     */
    private int mCreationError;

    // ==========================================================================================
    // initialize
    // ==========================================================================================
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default shared preferences, used for locale, preview, metrics and flag settings. The
        // per-activity private preferences are used only for mParams.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // check english locale
        DeviceUtilOld.setEnglishLocaleIfNeeded(this, prefs);

        mParams = new WallpaperParamsOld();
        mCurrentParams = new WallpaperCreatorOld.CurrentParams();
        mPreviewParams = new WallpaperCreatorOld.PreviewParams();

        // fill mCurrentParams.metrics before setContentView
        mCurrentParams.metrics = new WallpaperDeviceMetrics();
        // Metrics are filled from the device first so that readParamsAndMetricsFromPrefs can then
        // override wpWidth.
        DeviceUtilOld.setToMetrics(mCurrentParams.metrics, this);

        // get preview prefs before readParamsAndMetricsFromPrefs
        mPreviewParams.getPreviewPrefs(prefs, this);

        // read mParams and mCurrentParams.metrics from prefs
        readParamsAndMetricsFromPrefs(mParams, mCurrentParams.metrics, prefs);

        // hide title bar on devices smaller than large
        if (!mCurrentParams.metrics.isXLarge && !mCurrentParams.metrics.isLargeOrLarger) {
            // The title bar is hidden only when the screen is neither large nor xlarge.
            requestWindowFeature(Window.FEATURE_NO_TITLE); // requestFeature must be called before adding content
        }

        setContentView(R.layout.wp_setting);

        // go to advanced activity
        boolean openWithoutSharing = getIntent().getBooleanExtra("open_without_sharing", false);
        // moveToAdvanced finishes this activity, and the return skips all view and ad setup below,
        // so none of those fields are assigned in this case.
        if (!openWithoutSharing && prefs.getBoolean(DEF_PREFS_ADVANCED_BY_SHARING, false)) {
            moveToAdvanced();
            return;
        }

        mAdManager = new AdManager(this);
        mAdManager.handleAdOnCreate(R.id.llayHeader, AdManager.AdType.V1);

        findViewById(R.id.btnMenu).setOnClickListener(this);

        // preview

        mIvPreview = (ImageView) findViewById(R.id.ivPreview);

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

        // onRotationChanged ignores positions that map to the current rotation, so the
        // setSelection call in setSettingsToView does not throw away the cached preview bitmap.
        mSpnRotation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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

        // Each listener translates the checked id into an mParams value and refreshes the preview.
        // RadioGroup.check in setSettingsToView also triggers them, but only when the selection
        // actually changes.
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
        mChkExcludeStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                onExcludeStatusBarChanged(isChecked);
            }
        });

        mChkUseWallpaperHeight = (CheckBox) findViewById(R.id.chkUseWallpaperHeight);
        mChkUseWallpaperHeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                onUseWallpaperHeightChanged(isChecked);
            }
        });
        // When the wallpaper height equals the display height the option cannot change the output,
        // so the checkbox and its hint are shown disabled.
        if (mCurrentParams.metrics.displayHeight == mCurrentParams.metrics.wpHeight) {
            // wallpaper height is the same as display height
            mChkUseWallpaperHeight.setEnabled(false);
            findViewById(R.id.tvHintUseWallpaperHeight).setEnabled(false);
        }

        mChkTiling = (CheckBox) findViewById(R.id.chkTiling);
        mChkTiling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                onTilingChanged(isChecked);
            }
        });

        mChkMemoryColor = (CheckBox) findViewById(R.id.chkMemoryColor);
        mChkMemoryResolution = (CheckBox) findViewById(R.id.chkMemoryResolution);

        mTvBorderCurrentSetting = (TextView) findViewById(R.id.tvBorderCurrentSetting);

        // A fresh start loads the settings stored by a successful save or set. A recreation loads
        // the bundle written in onSaveInstanceState. excludeNavBar is assigned after
        // readFromPreferences so the value from the preference screen is the one used.
        if (savedInstanceState == null) {
            // first time
            mParams.readFromPreferences(getPreferences(MODE_PRIVATE));

            mParams.rollbackDefaultToNormalMode();
            mParams.excludeNavBar = prefs.getBoolean(DEF_PREFS_EXCLUDE_NAV_BAR, false);
        } else {
            mParams.readFromSavedInstanceState(savedInstanceState);
        }

        mWallpaperCreator = new WallpaperCreatorOld(this);

        // Any failure to resolve the image or read its size records a message id and returns,
        // which skips preview setup and the final assignment to 0. onResume then shows the toast
        // and finishes.
        try {
            mCurrentParams.imageUri = ImageUtilOld.getImageUriFromIntent(getIntent());

            // set mCurrentParams.originalImageSize
            mCurrentParams.originalImageSize = ImageUtilOld.getImageSize(
                    this, mCurrentParams.imageUri);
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

        // Needs the metrics already adjusted by readParamsAndMetricsFromPrefs.
        mPreviewParams.preparePreviewMetrics(mCurrentParams.metrics);

        mParams.saveBorderSettings();

        // setSettingsToView fires the widget listeners, and onBorderColorChanged can rewrite
        // border fields in mParams, so the border settings are saved before the call and restored
        // after it.
        setSettingsToView();
        // settings can be invalid after setSettingsToView,
        // but those settings should be calculated after onResume,
        // because preview image will not be created in onCreate.
        
        mParams.restoreBorderSettings();

        showCurrentBorderSetting();

        // Cancelled is the default result. Only a successful setWallpaper changes it to RESULT_OK.
        setResult(RESULT_CANCELED);

        mCreationError = 0;
    }

    /**
     * Applies the preference-driven overrides on top of device metrics. wpWidth is first replaced
     * by displayWidth if forced, then doubled if forced. Example: wpWidth 2160 and displayWidth
     * 1080 with both flags gives 1080 and then 2160, while doubling alone gives 4320. Callers
     * reset metrics with setToMetrics first, so repeated calls do not compound the doubling.
     */
    private void readParamsAndMetricsFromPrefs(
            WallpaperParamsOld params, WallpaperDeviceMetrics metrics,
            SharedPreferences prefs) {
        params.excludeNavBar = prefs.getBoolean(
                DEF_PREFS_EXCLUDE_NAV_BAR, false);

        if (prefs.getBoolean(DEF_PREFS_FORCE_DISPLAY_WIDTH, false)) {
            metrics.wpWidth = metrics.displayWidth;
        }

        if (prefs.getBoolean(DEF_PREFS_FORCE_DOUBLE, false)) {
            metrics.wpWidth *= 2;
        }
    }

    /**
     * Reflects mParams in every widget. Each switch has a fallback: WIDTH for resize, which is the
     * initial id, right, bottom, and the "other" border colour.
     */
    private void setSettingsToView() {
        int idResizeTo = R.id.radResizeToWidth;

        switch (mParams.resizeTo) {
        case DISPLAY_WIDTH:
            idResizeTo = R.id.radResizeToDisplayWidth;
            break;
        case HEIGHT:
            idResizeTo = R.id.radResizeToHeight;
            break;
        case NONE:
            idResizeTo = R.id.radResizeNone;
            break;
        default:
            break;
        }
        mRadgResizeTo.check(idResizeTo);

        // Uses the creator's index mapping, the inverse of getRotationFromSpinnerIndex used in
        // onRotationChanged.
        mSpnRotation.setSelection(mWallpaperCreator.getSpinnerIndexFromRotation(mParams.rotation));

        int idHorizontalAlign;

        switch (mParams.horizontalAlign) {
        case LEFT:
            idHorizontalAlign = R.id.radHorizontalAlignLeft;
            break;
        case CENTER:
            idHorizontalAlign = R.id.radHorizontalAlignCenter;
            break;
        case RIGHT:
        default:
            idHorizontalAlign = R.id.radHorizontalAlignRight;
        }
        mRadgHorizontalAlign.check(idHorizontalAlign);

        int idVerticalAlign;

        switch (mParams.verticalAlign) {
        case TOP:
            idVerticalAlign = R.id.radVerticalAlignTop;
            break;
        case CENTER:
            idVerticalAlign = R.id.radVerticalAlignCenter;
            break;
        case BOTTOM:
        default:
            idVerticalAlign = R.id.radVerticalAlignBottom;
        }
        mRadgVerticalAlign.check(idVerticalAlign);

        int idBorderColor;

        switch (mParams.borderColor) {
        case WHITE:
            idBorderColor = R.id.radBorderColorWhite;
            break;
        case BLACK:
            idBorderColor = R.id.radBorderColorBlack;
            break;
        case GRAY:
            idBorderColor = R.id.radBorderColorGray;
            break;
        case CUSTOM:
        default:
            idBorderColor = R.id.radBorderColorOther;
            break;
        }
        mRadgBorderColor.check(idBorderColor);

        mChkExcludeStatusBar.setChecked(mParams.excludeStatusBar);
        mChkUseWallpaperHeight.setChecked(mParams.useWallpaperHeight);
        mChkTiling.setChecked(mParams.tilingHorizontally);
        mChkMemoryColor.setChecked(mParams.reduceColor);
        mChkMemoryResolution.setChecked(mParams.reduceResolution);

        // Called directly because check() and setChecked() do not fire listeners when the state is
        // already the same, so the enabled states might otherwise stay stale.
        setViewEnabled();

        showCurrentBorderSetting();
    }

    private void getSettingsFromView() {
        // following settings are not restored from preference, so need to
        // be got from view at onSaveInstanceState and saveImage.
        mParams.reduceColor = mChkMemoryColor.isChecked();
        mParams.reduceResolution = mChkMemoryResolution.isChecked();
    }

    private void showCurrentBorderSetting() {
        // Formats the colour as at least six lowercase hex digits, for example 0x0a1b2c becomes
        // "0a1b2c".
        mTvBorderCurrentSetting.setText(getString(R.string.msg_border_current_solid,
                String.format("%06x", mParams.borderColorValue)));
    }

    /**
     * The automatic and custom border buttons work only with the "other" border colour. Horizontal
     * alignment is disabled when resizing to WIDTH and vertical alignment when resizing to HEIGHT.
     * DISPLAY_WIDTH and NONE leave both enabled.
     */
    private void setViewEnabled() {
        boolean customBorder = mParams.borderColor == WallpaperParamsOld.BorderColor.CUSTOM;
        mBtnBorderAutoLight.setEnabled(customBorder);
        mBtnBorderAutoDark.setEnabled(customBorder);
        mBtnBorderAutoBG.setEnabled(customBorder);
        mBtnBorderCustom.setEnabled(customBorder);

        boolean horizontalGroupEnabled = (mParams.resizeTo != WallpaperParamsOld.ResizeTo.WIDTH);
        boolean verticalGroupEnabled = (mParams.resizeTo != WallpaperParamsOld.ResizeTo.HEIGHT);

        mRadHorizontalAlignLeft.setEnabled(horizontalGroupEnabled);
        mRadHorizontalAlignCenter.setEnabled(horizontalGroupEnabled);
        mRadHorizontalAlignRight.setEnabled(horizontalGroupEnabled);
        mRadVerticalAlignTop.setEnabled(verticalGroupEnabled);
        mRadVerticalAlignCenter.setEnabled(verticalGroupEnabled);
        mRadVerticalAlignBottom.setEnabled(verticalGroupEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports an onCreate failure here, because a toast and finish from onCreate would run
        // before the activity is shown.
        if (mCreationError != 0) {
            Toast.makeText(this, mCreationError, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mReady = true;

        // display preview now
        displayPreview();

        toastIfFirstBoot();

        if (mAdManager != null) {
            mAdManager.handleAdOnResume();
        }

        // Re-shows a progress dialog that onPause dismissed while the job kept running. The field
        // stays non-null until onPostExecute clears it.
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                mDlgProgress.show();
            }
        }
    }

    @Override
    protected void onPause() {
        if (mAdManager != null) {
            mAdManager.handleAdOnPause();
        }

        super.onPause();

        // prevent preview from being created
        mReady = false;

        // The dialog is dismissed but the field is not cleared, so the running job is still
        // visible to processInBackground and onResume.
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                if (mDlgProgress.isShowing()) {
                    mDlgProgress.dismiss();
                }
            }
        }
    }

    /**
     * Every settings change ends here. A creation failure shows its toast and closes the activity,
     * rather than leaving a stale preview.
     */
    private void displayPreview() {
        if (!mReady) {
            return;
        }

        try {
            mWallpaperCreator.displayPreview(this, mIvPreview, mParams,
                    mCurrentParams, mPreviewParams);
        } catch (WallpaperCreationFailedException e) {
            Toast.makeText(this, e.toastMessageId, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // ==========================================================================================
    // preferences
    // ==========================================================================================

    private void onResizeToChanged(int checkedId) {
        switch (checkedId) {
        case R.id.radResizeToDisplayWidth:
            mParams.resizeTo = WallpaperParamsOld.ResizeTo.DISPLAY_WIDTH;
            break;
        case R.id.radResizeToWidth:
            mParams.resizeTo = WallpaperParamsOld.ResizeTo.WIDTH;
            break;
        case R.id.radResizeToHeight:
            mParams.resizeTo = WallpaperParamsOld.ResizeTo.HEIGHT;
            break;
        case R.id.radResizeNone:
        default:
            mParams.resizeTo = WallpaperParamsOld.ResizeTo.NONE;
        }

        setViewEnabled();

        displayPreview();
    }

    private void onHorizontalAlignChanged(int checkedId) {
        switch (checkedId) {
        case R.id.radHorizontalAlignLeft:
            mParams.horizontalAlign = WallpaperParamsOld.HorizontalAlign.LEFT;
            break;
        case R.id.radHorizontalAlignCenter:
            mParams.horizontalAlign = WallpaperParamsOld.HorizontalAlign.CENTER;
            break;
        case R.id.radHorizontalAlignRight:
        default:
            mParams.horizontalAlign = WallpaperParamsOld.HorizontalAlign.RIGHT;
        }

        displayPreview();
    }

    private void onVerticalAlignChanged(int checkedId) {
        switch (checkedId) {
        case R.id.radVerticalAlignTop:
            mParams.verticalAlign = WallpaperParamsOld.VerticalAlign.TOP;
            break;
        case R.id.radVerticalAlignCenter:
            mParams.verticalAlign = WallpaperParamsOld.VerticalAlign.CENTER;
            break;
        case R.id.radVerticalAlignBottom:
        default:
            mParams.verticalAlign = WallpaperParamsOld.VerticalAlign.BOTTOM;
        }

        displayPreview();
    }

    private void onRotationChanged(int index) {
        // The mapping is called twice, once for the comparison and once for the assignment.
        // Returning early avoids discarding the cached bitmap when the rotation does not change.
        if (mParams.rotation == mWallpaperCreator.getRotationFromSpinnerIndex(index)) {
            return;
        }

        mParams.rotation = mWallpaperCreator.getRotationFromSpinnerIndex(index);

        // recycle and null-clear rotated image
        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;

        }

        displayPreview();
    }

    private void onExcludeStatusBarChanged(boolean checked) {
        mParams.excludeStatusBar = checked;

        displayPreview();
    }

    private void onUseWallpaperHeightChanged(boolean checked) {
        mParams.useWallpaperHeight = checked;

        displayPreview();
    }

    /**
     * One checkbox drives tiling in both directions.
     */
    private void onTilingChanged(boolean checked) {
        mParams.tilingHorizontally = checked;
        mParams.tilingVertically = checked;

        displayPreview();
    }

    /**
     * Preset colours overwrite borderColorValue through setBorderColorValueForPreset. CUSTOM
     * leaves the value as it is, so a picked or automatic colour survives switching to "other".
     */
    private void onBorderColorChanged(int checkedId) {
        switch (checkedId) {
        case R.id.radBorderColorWhite:
            mParams.borderColor = WallpaperParamsOld.BorderColor.WHITE;
            mParams.setBorderColorValueForPreset();
            break;
        case R.id.radBorderColorBlack:
            mParams.borderColor = WallpaperParamsOld.BorderColor.BLACK;
            mParams.setBorderColorValueForPreset();
            break;
        case R.id.radBorderColorGray:
            mParams.borderColor = WallpaperParamsOld.BorderColor.GRAY;
            mParams.setBorderColorValueForPreset();
            break;
        case R.id.radBorderColorOther:
        default:
            mParams.borderColor = WallpaperParamsOld.BorderColor.CUSTOM;
            break;
        }

        setViewEnabled();

        showCurrentBorderSetting();

        displayPreview();
    }

    /**
     * The view-only checkboxes are pulled into mParams first. Only mParams goes into the bundle,
     * and onCreate rebuilds image and preview state from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getSettingsFromView();

        mParams.writeToBundle(outState);
    }

    /**
     * Ads are torn down before super.onDestroy. The preview bitmap is recycled to release its
     * memory immediately.
     */
    @Override
    protected void onDestroy() {
        if (mAdManager != null) {
            mAdManager.handleAdOnDestroy();
        }

        super.onDestroy();

        if (mPreviewParams.imageBitmap != null) {
            mPreviewParams.imageBitmap.recycle();
            mPreviewParams.imageBitmap = null;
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
            showDialog(DIALOG_ID_COLOR_PICKER);
        } else if (v.getId() == R.id.btnCancel) {
            cancel();
        } else if (v.getId() == R.id.btnSaveImage) {
            checkPermissionBeforeSaveImage();
        } else if (v.getId() == R.id.btnSetWallpaper) {
            showDialog(DIALOG_ID_CONFIRMATION);
        } else if (v.getId() == R.id.btnMenu) {
            showMenu();
        }
    }

    /**
     * When the storage helper returns false the save stops here. If permission is granted later,
     * onRequestPermissionsResult opens the confirmation instead.
     */
    private void checkPermissionBeforeSaveImage() {
        if (!CommonUtil.handleStoragePermissionOldActivity(this, DIALOG_ID_REQUEST_PERMISSION)) return;

        showDialog(DIALOG_ID_CONFIRMATION_SAVING);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults) {
        // Only the storage permission request is handled, and nothing happens on denial.
        if (requestCode != CommonUtil.REQUEST_CODE_STORAGE_PERMISSION) return;

        if (CommonUtil.isStoragePermissionGranted(this, grantResults)) {
            showDialog(DIALOG_ID_CONFIRMATION_SAVING);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_ID_COLOR_PICKER) {
            return new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void colorChanged(int color) {
                    // Alpha is stripped so borderColorValue stays 24-bit RGB, for example
                    // 0xFF336699 becomes 0x336699. onPrepareDialog adds full alpha back when
                    // seeding the picker.
                    mParams.borderColorValue = (color & 0x00FFFFFF);

                    showCurrentBorderSetting();

                    displayPreview();
                }
            }, 0);
        } else if (id == DIALOG_ID_CONFIRMATION) {
            // OK starts setWallpaper or saveImage. Cancel has a null listener and only dismisses
            // the dialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_confirm_set_title)
                    .setMessage(R.string.msg_dialog_confirm_set_body)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setWallpaper();
                        }

                    }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        } else if (id == DIALOG_ID_CONFIRMATION_SAVING) {
            return new AlertDialog.Builder(this)
            .setTitle(R.string.lbl_dialog_confirm_save_title)
            .setMessage(R.string.msg_dialog_confirm_save_body)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveImage();
                }

            }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        } else if (id == DIALOG_ID_INFO) {
            return WallpaperToolLaunchActivity.createInfoDialog(this);
        } else if (id == DIALOG_ID_REQUEST_PERMISSION) {
            // The neutral button opens this app's system settings page so the user can grant
            // storage access there.
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_dlg_storage_permission_required)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(
                            R.string.lbl_dlg_btn_open_app_setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CommonUtil.openAppSetting(WallpaperToolMainActivity.this);
                                }
                            })
                    .create();
        }

        // Unknown ids fall through to the framework default.
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_ID_COLOR_PICKER) {
            // set current border color
            ((ColorPickerDialog) dialog).initialize(0xff000000 | mParams.borderColorValue);
        }
        else if (id == DIALOG_ID_CONFIRMATION_SAVING) {
            setSavingMessage((AlertDialog) dialog);
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Fills the confirmation text with the output format. PNG is used unless the JPEG preference
     * is set, which is the same rule saveImage applies when writing the file.
     */
    static void setSavingMessage(AlertDialog dialog) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(dialog.getContext());
        boolean usePng = !sharedPrefs.getBoolean(DEF_PREFS_COMPRESS_FORMAT_JPEG, false);

        dialog.setMessage(dialog.getContext().getString(R.string.msg_dialog_confirm_save_body, (usePng) ? "PNG" : "JPEG"));
    }

    // ==========================================================================================
    // menu
    // ==========================================================================================

    private void showMenu() {
        openOptionsMenu();
    }

    @Override
    public void openOptionsMenu() {
        // On screens larger than large, screenLayout is temporarily replaced by
        // SCREENLAYOUT_SIZE_LARGE so the framework treats the screen as large while opening the
        // menu. The whole original value is restored right after.
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Returns true for every item, including ids not listed here.
        switch (item.getItemId()) {
        case R.id.menu_advanced:
            moveToAdvanced();
            break;
        case R.id.menu_info:
            showDialog(DIALOG_ID_INFO);
            break;
        case R.id.menu_pref:
            startActivityForResult(new Intent(this, WallpaperToolPreferenceActivity.class), REQUEST_PREFS);
            break;
        }
        return true;
    }

    /**
     * Passes on the same image uri and finishes this activity, so going back does not return here.
     */
    private void moveToAdvanced() {
        Intent advancedIntent = new Intent(this, WallpaperToolAdvancedActivity.class);
        advancedIntent.setData(ImageUtilOld.getImageUriFromIntent(getIntent()));
        startActivity(advancedIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Metrics are reset from the device before the preferences are applied again, so a forced
        // doubling is not applied twice. The preview is redrawn by the onResume that follows this
        // callback.
        if (requestCode == REQUEST_PREFS && resultCode == RESULT_OK) {
            DeviceUtilOld.setToMetrics(mCurrentParams.metrics, this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            readParamsAndMetricsFromPrefs(mParams, mCurrentParams.metrics, prefs);

            mPreviewParams.getPreviewPrefs(prefs, this);
            mPreviewParams.preparePreviewMetrics(mCurrentParams.metrics);
        }
    }

    
    // ==========================================================================================
    // setAutomaticAverageBorderColor
    // setAutomaticBGBorderColor
    // cancel
    // saveImage
    // setWallpaper
    // processInBackground
    // ==========================================================================================

    private void setAutomaticAverageBorderColor(boolean light) {
        // Border colours are derived from the cached preview bitmap, with true coming from the
        // light button and false from the dark one. The result replaces borderColorValue whatever
        // border mode is selected.
        mParams.borderColorValue = ImageUtilOld.setAutomaticAverageBorderColor(mPreviewParams.imageBitmap, light);

        showCurrentBorderSetting();

        displayPreview();
    }

    private void setAutomaticBGBorderColor() {
        mParams.borderColorValue = ImageUtilOld.setAutomaticBGBorderColor(mPreviewParams.imageBitmap);

        showCurrentBorderSetting();

        displayPreview();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);

        finish();
    }

    /**
     * The activity stays open after saving. Settings are persisted only when a bitmap was
     * produced. The preview is rebuilt in every case, because onPreExecute recycled the preview
     * bitmaps.
     */
    private void saveImage() {
        getSettingsFromView();

        processInBackground(new ProcessWallpaperBitmap() {
            @Override
            public void process(Bitmap bitmap, int toastMessageId) {
                if (bitmap == null) {
                    if (toastMessageId != 0) {
                        Toast.makeText(WallpaperToolMainActivity.this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        // A null bitmap with message id 0 has no specific reason attached, so a
                        // fixed text is shown.
                        Toast.makeText(WallpaperToolMainActivity.this, "Internal error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperToolMainActivity.this);

                    boolean usePng = !prefs.getBoolean(DEF_PREFS_COMPRESS_FORMAT_JPEG, false);
                    int jpegQuality = WallpaperToolPreferenceActivity.getJpegQuality(prefs);
                    boolean useContentResolver = !prefs.getBoolean(DEF_PREFS_DONT_USE_CONTENT_RESOLVER, false);

                    ImageUtilOld.saveImage(WallpaperToolMainActivity.this, bitmap, usePng, jpegQuality, useContentResolver);

                    mParams.writeToPreferences(getPreferences(MODE_PRIVATE));

                    bitmap.recycle();
                }

                // recreate preview (because recycled bitmap cannot be displayed)
                displayPreview();
            }
        });
    }

    /**
     * Any failure recycles the bitmap, rebuilds the preview and keeps the activity open. Success
     * persists the settings, deletes cached image files, returns RESULT_OK and finishes, so no
     * preview rebuild is needed.
     */
    private void setWallpaper() {
        getSettingsFromView();

        processInBackground(new ProcessWallpaperBitmap() {
            @Override
            public void process(Bitmap bitmap, int toastMessageId) {
                if (bitmap == null) {
                    if (toastMessageId != 0) {
                        Toast.makeText(WallpaperToolMainActivity.this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WallpaperToolMainActivity.this, "Internal error", Toast.LENGTH_LONG).show();
                    }

                    // recreate preview (because of recycled imageBitmap)
                    displayPreview();
                } else {
                    WallpaperManager manager = WallpaperManager.getInstance(WallpaperToolMainActivity.this);

                    try {
                        // The result bitmap is recycled on both error paths and on success,
                        // because it is used only for this call.
                        manager.setBitmap(bitmap);
                    } catch (IOException e) {
                        Toast.makeText(WallpaperToolMainActivity.this, R.string.msg_failed_set_wallpaper, Toast.LENGTH_LONG).show();

                        bitmap.recycle();

                        // recreate preview (because of recycled imageBitmap)
                        displayPreview();

                        return;
                    } catch (SecurityException e) {
                        Toast.makeText(WallpaperToolMainActivity.this, R.string.msg_failed_set_security, Toast.LENGTH_LONG).show();

                        bitmap.recycle();

                        // recreate preview (because of recycled imageBitmap)
                        displayPreview();

                        return;
                    }

                    bitmap.recycle();

                    mParams.writeToPreferences(getPreferences(MODE_PRIVATE));

                    Toast.makeText(WallpaperToolMainActivity.this, R.string.msg_complete, Toast.LENGTH_SHORT).show();

                    CommonUtil.removeImageCacheFiles(WallpaperToolMainActivity.this);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void processInBackground(final ProcessWallpaperBitmap process) {
        // The check and the assignment in onPreExecute both run on the UI thread, so a second tap
        // while a job is running is ignored.
        synchronized (mLockObject) {
            if (mDlgProgress != null) {
                // already in progress
                return;
            }
        }

        new AsyncTask<Void, Void, Bitmap>() {
            // Set in doInBackground and read in onPostExecute. A value of 0 means no specific
            // message, and the callbacks then show "Internal error".
            private int mToastMessageId = 0;

            @Override
            protected void onPreExecute() {
                synchronized (mLockObject) {
                    mDlgProgress = ProgressDialog.show(
                            WallpaperToolMainActivity.this,
                            null, getResources().getString(R.string.msg_processing),
                            true);
                }

                // recycle and null-clear because image will be processed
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
            protected Bitmap doInBackground(Void... unused) {
                try {
                    return mWallpaperCreator.createWallpaperBitmap(
                            WallpaperToolMainActivity.this, mParams,
                            mCurrentParams, mPreviewParams);
                } catch (WallpaperCreationFailedException e) {
                    mToastMessageId = e.toastMessageId;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The dialog is dismissed and the field cleared before the callback runs, so a new
                // job can start and onResume will not show a stale dialog.
                synchronized (mLockObject) {
                    if (mDlgProgress != null)
                    {
                        if (mDlgProgress.isShowing()) {
                            mDlgProgress.dismiss();
                        }
                        mDlgProgress = null;
                    }
                }

                process.process(bitmap, mToastMessageId);
            }
        }.execute();
    }

    // ==========================================================================================
    // toastIfFirstBoot
    // ==========================================================================================

    private void toastIfFirstBoot() {
        if (!isFirstBoot()) {
            return;
        }

        Toast.makeText(this, R.string.msg_first_boot, Toast.LENGTH_LONG).show();

        setBooted();
    }

    private boolean isFirstBoot() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(SHARED_PREFS_ALREADY_BOOTED, false) == false;
    }

    private void setBooted() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(SHARED_PREFS_ALREADY_BOOTED, true);
        // apply writes asynchronously and does not block the UI thread. The in-memory value
        // changes at once, so the next isFirstBoot already sees it.
        edit.apply();
    }
}
