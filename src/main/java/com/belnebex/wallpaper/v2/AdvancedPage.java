/*
 * Binds the advanced settings page of I2WMainActivity to the app preferences. A radio group picks
 * the wallpaper width mode, and a check box turns on a user-set wallpaper size. Five buttons open
 * activity dialogs or screens. addListenerToSubViews has to run first, because it looks up the
 * views that setToView and updateOverriddenWallpaperSize later write to. Each user change is
 * stored through I2WPreferences and then reported to the activity through the matching callback.
 */
package com.belnebex.wallpaper.v2;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belnebex.wallpaper.R;

class AdvancedPage extends I2WMainActivity.Page implements View.OnClickListener {

    private RadioGroup mRadgAdvnImageWidth;
    private RadioButton mRadAdvnImageWidthNormal;
    private RadioButton mRadAdvnImageWidthDisplay;
    private CheckBox mChkAdvnOverrideWallpaperSize;
    private Button mBtnAdvnOverrideWallpaperWidth;
    private TextView mTvAdvnOverriddenWallpaperSize;

    AdvancedPage(I2WMainActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void addListenerToSubViews() {
        // Views are looked up once here and kept in fields. setToView,
        // updateOverriddenWallpaperSize and the listeners use them without a null check.
        mRadgAdvnImageWidth = mView.findViewById(R.id.radgAdvnImageWidth);
        mRadAdvnImageWidthNormal = mView.findViewById(R.id.radAdvnImageWidthNormal);
        mRadAdvnImageWidthDisplay = mView.findViewById(R.id.radAdvnImageWidthDisplay);
        mChkAdvnOverrideWallpaperSize = mView.findViewById(R.id.chkAdvnOverrideWallpaperSize);
        mBtnAdvnOverrideWallpaperWidth = mView.findViewById(R.id.btnAdvnOverrideWallpaperSize);
        mTvAdvnOverriddenWallpaperSize = mView.findViewById(R.id.tvAdvnOverriddenWallpaperSize);

        mRadgAdvnImageWidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when its check is cleared, and that case leaves the stored
                // width as it was.
                if (checkedId == -1) {
                    return;
                }
                // Any checked id other than the normal button maps to DISPLAY, so a third button
                // added to the group would also select DISPLAY.
                WallpaperParams.WallpaperWidth width =
                        (checkedId == R.id.radAdvnImageWidthNormal)
                                ? WallpaperParams.WallpaperWidth.NORMAL
                                : WallpaperParams.WallpaperWidth.DISPLAY;
                // Comparing with the stored value first makes this a no-op when setToView checks
                // the button for the width already stored. Syncing the view therefore neither
                // rewrites the preference nor calls onWallpaperWidthChanged again.
                if (mActivity.getI2wPreferences().getWallpaperWidth() != width) {
                    mActivity.getI2wPreferences().setWallpaperWidth(mActivity, width);
                    mActivity.onWallpaperWidthChanged();
                }
            }
        });
        mChkAdvnOverrideWallpaperSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard as the radio group. On a real change, the width radios are disabled
                // and the size button and text enabled, or the reverse, before the activity is
                // told.
                if (mActivity.getI2wPreferences().isOverrideSize() != isChecked) {
                    mActivity.getI2wPreferences().setOverrideSize(mActivity, isChecked);
                    mRadAdvnImageWidthNormal.setEnabled(!isChecked);
                    mRadAdvnImageWidthDisplay.setEnabled(!isChecked);
                    mBtnAdvnOverrideWallpaperWidth.setEnabled(isChecked);
                    mTvAdvnOverriddenWallpaperSize.setEnabled(isChecked);
                    mActivity.onOverrideSizeChanged();
                }
            }
        });
        mBtnAdvnOverrideWallpaperWidth.setOnClickListener(this);
        mView.findViewById(R.id.btnAdvnSelectBgImage).setOnClickListener(this);
        mView.findViewById(R.id.btnAdvnSetImageSizeByWidth).setOnClickListener(this);
        mView.findViewById(R.id.btnAdvnSetImageSizeByHeight).setOnClickListener(this);
        mView.findViewById(R.id.btnAdvnSetImagePosition).setOnClickListener(this);
        findHintViews(new int[]{
                R.id.tvAdvnHintWallpaperSizeDisplay, R.id.tvAdvnHintWallpaperSizeNormal,
                R.id.tvAdvnHintSelectBgImage, R.id.tvAdvnHintOverrideWallpaperSize
        });
    }

    @Override
    public void setToView() {
        final I2WPreferences i2wPreferences = mActivity.getI2wPreferences();
        // Setting the check fires the radio group listener, but its equality guard stops it from
        // saving or notifying, since the preference already holds this width.
        mRadgAdvnImageWidth.check(i2wPreferences.getWallpaperWidth()==WallpaperParams.WallpaperWidth.NORMAL
                ? R.id.radAdvnImageWidthNormal : R.id.radAdvnImageWidthDisplay);
        boolean isChecked = i2wPreferences.isOverrideSize();
        mChkAdvnOverrideWallpaperSize.setChecked(isChecked);
        // The enabled states are set here too, because the check box listener skips them when the
        // preference already matches. For example, with isOverrideSize() true, setChecked(true)
        // finds no difference, so only these lines apply the states.
        mRadAdvnImageWidthNormal.setEnabled(!isChecked);
        mRadAdvnImageWidthDisplay.setEnabled(!isChecked);
        mBtnAdvnOverrideWallpaperWidth.setEnabled(isChecked);
        mTvAdvnOverriddenWallpaperSize.setEnabled(isChecked);
        updateOverriddenWallpaperSize();
    }

    public void updateOverriddenWallpaperSize() {
        final I2WPreferences i2wPreferences = mActivity.getI2wPreferences();
        // Fills the msg_overridden_wallpaper_size string with the stored overridden width and
        // height, in that argument order.
        mTvAdvnOverriddenWallpaperSize.setText(mActivity.getString(
                R.string.msg_overridden_wallpaper_size,
                i2wPreferences.getOverriddenWidth(),
                i2wPreferences.getOverriddenHeight()));
    }

    @Override
    public void onClick(View v) {
        // The override size button is matched by its layout id. The two image size buttons share
        // openImageSizeSetting, with true for by width and false for by height. Any other id does
        // nothing.
        if (R.id.btnAdvnOverrideWallpaperSize==v.getId()) {
            mActivity.openWallpaperSizeDialog();
        }
        else if (R.id.btnAdvnSelectBgImage==v.getId()) {
            mActivity.openBgImageSelection();
        }
        else if (R.id.btnAdvnSetImageSizeByWidth==v.getId()) {
            mActivity.openImageSizeSetting(true);
        }
        else if (R.id.btnAdvnSetImageSizeByHeight==v.getId()) {
            mActivity.openImageSizeSetting(false);
        }
        else if (R.id.btnAdvnSetImagePosition==v.getId()) {
            mActivity.openImagePositionSetting();
        }
    }
}
