/*
 * Drives the resize and border settings page. Its widgets edit the activity's WallpaperParams
 * directly, then call the matching activity callback. addListenerToSubViews looks up the widgets
 * and attaches listeners and must come before setToView, which copies the current params and
 * metrics into the checkboxes, the button visibility and the border label. onClick sorts clicks
 * into resize targets, automatic or custom border choices passed to the activity, and three solid
 * colours applied here.
 */
package com.belnebex.wallpaper.v2;

import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

/**
 * Resize & fill settings
 */
public class ResizePage extends I2WMainActivity.Page implements View.OnClickListener {
    private CheckBox mChkResizeExcludeStatusBar;
    private CheckBox mChkResizeExcludeNavigationBar;
    private TextView mTvResizeBorderCurrentSetting;
    private Button mBtnResizeDisplayWidth;
    private Button mBtnResizeDisplayHeight;
    private LinearLayout mLlayResizeExcludeNavigationBar;

    public ResizePage(I2WMainActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void addListenerToSubViews() {
        mChkResizeExcludeStatusBar = (CheckBox) mView.findViewById(R.id.chkResizeExcludeStatusBar);
        mChkResizeExcludeNavigationBar = (CheckBox) mView.findViewById(R.id.chkResizeExcludeNavigationBar);
        mTvResizeBorderCurrentSetting = (TextView) mView.findViewById(R.id.tvResizeBorderCurrentSetting);
        mBtnResizeDisplayWidth = (Button) mView.findViewById(R.id.btnResizeDisplayWidth);
        mBtnResizeDisplayHeight = (Button) mView.findViewById(R.id.btnResizeDisplayHeight);
        mLlayResizeExcludeNavigationBar = (LinearLayout) mView.findViewById(R.id.llayResizeExcludeNavigationBar);

        // first listen to specific things...
        mBtnResizeDisplayWidth.setOnClickListener(this);
        mBtnResizeDisplayHeight.setOnClickListener(this);
        mView.findViewById(R.id.btnResizeWallpaperWidth).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeWallpaperHeight).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeNone).setOnClickListener(this);
        mChkResizeExcludeStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comparison means a setChecked from setToView with the current value neither
                // changes params nor calls onExcludeStatusBarChanged.
                if (mActivity.getWallpaperParams().excludeStatusBar != isChecked) {
                    mActivity.getWallpaperParams().excludeStatusBar = isChecked;
                    mActivity.onExcludeStatusBarChanged();
                }
            }
        });
        mChkResizeExcludeNavigationBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard for the navigation bar flag and its callback.
                if (mActivity.getWallpaperParams().excludeNavigationBar != isChecked) {
                    mActivity.getWallpaperParams().excludeNavigationBar = isChecked;
                    mActivity.onExcludeNavigationBarChanged();
                }
            }
        });
        mView.findViewById(R.id.btnResizeBorderColorBlack).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderColorWhite).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderColorGray).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderAutoLight).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderAutoDark).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderAutoBG).setOnClickListener(this);
        mView.findViewById(R.id.btnResizeBorderCustom).setOnClickListener(this);
        findHintViews(new int[]{R.id.tvResizeHintExcludeNavigationBar});
    }

    @Override
    public void setToView() {
        // Refreshes the exclude-navigation-bar checkbox and its row's visibility before the other
        // settings.
        updateNavigationBarSettings();


        WallpaperParams params = mActivity.getWallpaperParams();
        mChkResizeExcludeStatusBar.setChecked(params.excludeStatusBar);

        updateResizeButtonsVisibility();

        updateBorderColor();
    }

    public void updateNavigationBarSettings() {
        WallpaperParams params = mActivity.getWallpaperParams();
        mChkResizeExcludeNavigationBar.setChecked(params.excludeNavigationBar);
        // The option is shown only when the metrics report a transparent navigation bar; the
        // checkbox is still set from params while its row is hidden.
        int visibility = mActivity.getMetrics().hasTransparentNavigationBar ? View.VISIBLE : View.GONE;
        mLlayResizeExcludeNavigationBar.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The switch sets at most one of the two; the solid colour buttons leave both null and are
        // handled by the second switch.
        WallpaperParams.ResizeTo resizeTo = null;
        I2WMainActivity.BorderSelection borderSelection = null;
        switch (id) {
            case R.id.btnResizeWallpaperWidth:
                resizeTo = WallpaperParams.ResizeTo.WALLPAPER_WIDTH;
                break;
            case R.id.btnResizeWallpaperHeight:
                resizeTo = WallpaperParams.ResizeTo.WALLPAPER_HEIGHT;
                break;
            case R.id.btnResizeDisplayWidth:
                resizeTo = WallpaperParams.ResizeTo.DISPLAY_WIDTH;
                break;
            case R.id.btnResizeDisplayHeight:
                resizeTo = WallpaperParams.ResizeTo.DISPLAY_HEIGHT;
                break;
            case R.id.btnResizeNone:
                resizeTo = WallpaperParams.ResizeTo.NONE;
                break;
            case R.id.btnResizeBorderAutoLight:
                borderSelection = I2WMainActivity.BorderSelection.LIGHT;
                break;
            case R.id.btnResizeBorderAutoDark:
                borderSelection = I2WMainActivity.BorderSelection.DARK;
                break;
            case R.id.btnResizeBorderAutoBG:
                borderSelection = I2WMainActivity.BorderSelection.BG;
                break;
            case R.id.btnResizeBorderCustom:
                borderSelection = I2WMainActivity.BorderSelection.CUSTOM;
                break;
        }

        // Automatic and custom border choices go straight to the activity; otherwise any resize
        // target is applied and the solid colour ids are checked.
        if (borderSelection != null) {
            mActivity.onBorderColorSelection(borderSelection);
        } else {
            if (resizeTo != null) {
                onResizeClick(resizeTo);
            }
            switch (v.getId()) {
                case R.id.btnResizeBorderColorBlack:
                    onBorderColorClick(WallpaperParams.BORDER_BLACK_RGB);
                    break;
                case R.id.btnResizeBorderColorWhite:
                    onBorderColorClick(WallpaperParams.BORDER_WHITE_RGB);
                    break;
                case R.id.btnResizeBorderColorGray:
                    onBorderColorClick(WallpaperParams.BORDER_GRAY_RGB);
                    break;
            }
        }
    }

    private void onBorderColorClick(int color) {
        WallpaperParams params = mActivity.getWallpaperParams();
        // Writes when either the mode or the value differs, so clicking black while the mode is
        // IMAGE still switches to SOLID, even if borderColorValue already holds black.
        if ((params.borderColor != WallpaperParams.BorderColor.SOLID) || (params.borderColorValue != color)) {
            params.borderColor = WallpaperParams.BorderColor.SOLID;
            params.borderColorValue = color;
            mActivity.onBorderColorChanged();
        }
    }

    private void onResizeClick(WallpaperParams.ResizeTo resizeTo) {
        // The callback fires only when the target changes; clicking the active resize button does
        // nothing.
        if (mActivity.getWallpaperParams().resizeTo != resizeTo) {
            mActivity.getWallpaperParams().resizeTo = resizeTo;
            mActivity.onResizeToChanged();
        }
    }

    public void updateBorderColor() {
        WallpaperParams params = mActivity.getWallpaperParams();
        // IMAGE shows the background message; every other mode shows the solid colour as six hex
        // digits.
        if (params.borderColor == WallpaperParams.BorderColor.IMAGE) {
            mTvResizeBorderCurrentSetting.setText(mActivity.getString(R.string.msg_border_current_bg));
        } else {
            // Masking keeps the low 24 bits, so the ARGB value 0xFF00FF00 prints as 00ff00, with
            // alpha dropped and zero padding kept.
            mTvResizeBorderCurrentSetting.setText(mActivity.getString(R.string.msg_border_current_solid, String.format("%06x", params.borderColorValue & 0xFFFFFF)));
        }
    }

    public void updateResizeButtonsVisibility() {
        // Hide the display width button if it equals the wallpaper width
        WallpaperParams params = mActivity.getWallpaperParams();
        WallpaperDeviceMetrics metrics = mActivity.getMetrics();
        // Both sizes are computed by params from the current device metrics.
        Point displaySize = params.getDisplaySize(metrics);
        Point wallpaperLogicalSize = params.getWallpaperSize(metrics);

        // True whenever the widths differ, wider or narrower: both 1080 gives GONE, while 1080
        // against 2160 gives VISIBLE.
        boolean displayHasMoreWidth = displaySize.x != wallpaperLogicalSize.x;
        mBtnResizeDisplayWidth.setVisibility(displayHasMoreWidth ? View.VISIBLE : View.GONE);
    }
}
