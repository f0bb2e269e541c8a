/*
 * Binds the preference page's widgets to the I2WPreferences held by the activity.
 * addListenerToSubViews must run first: it looks up every widget and attaches listeners that write
 * changed values back to the preferences and, for some settings, notify the activity. setToView
 * then pushes the stored values into the widgets and refreshes the dependent labels and enabled
 * states. Most listeners compare against the stored value before writing, so this push neither
 * writes back nor fires activity callbacks for values that already match. Three buttons route
 * through onClick to dialogs opened by the activity.
 */
package com.belnebex.wallpaper.v2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;

/**
 * Preferences.
 */
class PrefsPage extends I2WMainActivity.Page implements View.OnClickListener {
    private CheckBox mChkPrefsUseEnglish;
    private Spinner mSpnPrefsNavigationBarType;
    private TextView mTvPrefsNavigationBarDetection;
    private CheckBox mChkPrefsCompressFormatJpeg;
    private CheckBox mChkPrefsChangeDefaultPage;
    private Button mBtnPrefsJpegQuality;
    private Button mBtnPrefsPagesOfHome;
    private TextView mTvPrefsPagesOfHome;
    private TextView mTvPrefsJpegQuality;
    private CheckBox mChkPrefsDontUseContentResolver;
    private CheckBox mChkPrefsConfirmBeforeSetting;
	private Spinner mSpnPrefsPreviewSize;

    public PrefsPage(I2WMainActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void addListenerToSubViews() {
        // Every widget field is assigned here, so setToView and the update methods work only after
        // this call.
        mChkPrefsUseEnglish = (CheckBox) mView.findViewById(R.id.chkPrefsUseEnglish);
        mSpnPrefsNavigationBarType = (Spinner) mView.findViewById(R.id.spnPrefsNavigationBarType);
        mTvPrefsNavigationBarDetection = (TextView) mView.findViewById(R.id.tvPrefsNavigationBarDetection);
        mChkPrefsCompressFormatJpeg = (CheckBox) mView.findViewById(R.id.chkPrefsCompressFormatJpeg);
        mChkPrefsChangeDefaultPage = (CheckBox) mView.findViewById(R.id.chkPrefsChangeDefaultPage);
        mBtnPrefsJpegQuality = (Button) mView.findViewById(R.id.btnPrefsJpegQuality);
        mBtnPrefsPagesOfHome = (Button) mView.findViewById(R.id.btnPrefsPagesOfHome);
        mSpnPrefsPreviewSize = (Spinner) mView.findViewById(R.id.spnPrefsPreviewSize);
        mTvPrefsPagesOfHome = (TextView) mView.findViewById(R.id.tvPrefsPagesOfHome);
        mTvPrefsJpegQuality = (TextView) mView.findViewById(R.id.tvPrefsJpegQuality);
        mChkPrefsDontUseContentResolver = (CheckBox) mView.findViewById(R.id.chkPrefsDontUseContentResolver);
        mChkPrefsConfirmBeforeSetting = (CheckBox) mView.findViewById(R.id.chkPrefsConfirmBeforeSetting);

        mChkPrefsUseEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Comparing with the stored value first keeps a setChecked from setToView from
                // rewriting an unchanged preference.
                if (mActivity.getI2wPreferences().isUseEnglish() != isChecked) {
                    mActivity.getI2wPreferences().setUseEnglish(mActivity, isChecked);
                }
            }
        });
        mSpnPrefsNavigationBarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The spinner position becomes an enum constant by ordinal, the inverse of
                // setToView's ordinal() selection, so the spinner entries must follow the enum's
                // declaration order. A position beyond the enum length throws
                // ArrayIndexOutOfBoundsException.
                I2WPreferences.NavigationBarType newType = I2WPreferences.NavigationBarType.values()[position];
                if (mActivity.getI2wPreferences().getNavigationBarType() != newType) {
                    mActivity.getI2wPreferences().setNavigationBarType(mActivity, newType);
                    // The activity is notified only on an actual change, after the new type has
                    // been stored.
                    mActivity.onNavigationBarTypeChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
		mSpnPrefsPreviewSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Same ordinal mapping and change check as the navigation bar spinner, here for
                // PreviewSize.
                I2WPreferences.PreviewSize newPreviewSize = I2WPreferences.PreviewSize.values()[position];
                if (mActivity.getI2wPreferences().getPreviewSize() != newPreviewSize) {
                    mActivity.getI2wPreferences().setPreviewSize(mActivity, newPreviewSize);
                    mActivity.onPreviewSizeChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
		});
        mChkPrefsCompressFormatJpeg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other checkboxes, this writes without comparing to the stored value,
                // then enables or disables the JPEG quality label and button to match.
                mActivity.getI2wPreferences().setUseJpegFormat(mActivity, isChecked);
                setJpegEnabled();
            }
        });
        mChkPrefsChangeDefaultPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getI2wPreferences().isChangeDefaultPage() != isChecked) {
                    mActivity.getI2wPreferences().setChangeDefaultPage(mActivity, isChecked);
                    // Refreshes the pages-of-home label and button from the value just saved, then
                    // notifies the activity.
                    setDefaultPageEnabled();
                    mActivity.onChangeDefaultPageChanged();
                }
            }
        });
        mChkPrefsDontUseContentResolver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getI2wPreferences().dontUseContentResolver() != isChecked) {
                    mActivity.getI2wPreferences().setDontUseContentResolver(mActivity, isChecked);
                }
            }
        });
        mChkPrefsConfirmBeforeSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getI2wPreferences().doesConfirmBeforeSetting() != isChecked) {
                    mActivity.getI2wPreferences().setConfirmBeforeSetting(mActivity, isChecked);
                }
            }
        });

        // then listen to all buttons...
        mBtnPrefsJpegQuality.setOnClickListener(this);
        mBtnPrefsPagesOfHome.setOnClickListener(this);
        // The about button is looked up only here, since no field holds it.
        mView.findViewById(R.id.btnPrefsAboutApplication).setOnClickListener(this);
    }

    @Override
    void setToView() {
        I2WPreferences p = mActivity.getI2wPreferences();
        mChkPrefsUseEnglish.setChecked(p.isUseEnglish());
        mChkPrefsCompressFormatJpeg.setChecked(p.isUseJpegFormat());
        mChkPrefsChangeDefaultPage.setChecked(p.isChangeDefaultPage());
        mChkPrefsDontUseContentResolver.setChecked(p.dontUseContentResolver());
        mChkPrefsConfirmBeforeSetting.setChecked(p.doesConfirmBeforeSetting());
        // Selection is by ordinal; the resulting onItemSelected call finds the value equal and
        // stores nothing.
        mSpnPrefsNavigationBarType.setSelection(p.getNavigationBarType().ordinal());
		mSpnPrefsPreviewSize.setSelection(p.getPreviewSize().ordinal());

        updateNavigationBarTypeDetection();

        updatePageNumber();
        updateJpegQuality();
        // Called directly because setChecked fires no listener when the checkbox already has that
        // state, so the enabled states would otherwise stay stale.
        setJpegEnabled();
        setDefaultPageEnabled();
    }

    /**
     * The detection line is shown only in AUTO_DETECT mode. It reports no bar, transparent bar or
     * normal bar from the activity's metrics, checked in that order. Any other type hides the line
     * with GONE, so it takes no space.
     */
    public void updateNavigationBarTypeDetection() {
        I2WPreferences p = mActivity.getI2wPreferences();
        WallpaperDeviceMetrics m = mActivity.getMetrics();
        if (p.getNavigationBarType() == I2WPreferences.NavigationBarType.AUTO_DETECT) {
            String detectionResult;

            if (!m.hasNavigationBar) {
                detectionResult = mActivity.getString(R.string.res_pref_navigation_bar_detection_no_bar);
            } else if (m.hasTransparentNavigationBar) {
                detectionResult = mActivity.getString(R.string.res_pref_navigation_bar_detection_transparent);
            } else {
                detectionResult = mActivity.getString(R.string.res_pref_navigation_bar_detection_normal);
            }
            mTvPrefsNavigationBarDetection.setText(mActivity.getString(R.string.lbl_pref_navigation_bar_detection, detectionResult));
            mTvPrefsNavigationBarDetection.setVisibility(View.VISIBLE);
        } else {
            mTvPrefsNavigationBarDetection.setVisibility(View.GONE);
        }
    }

    public void updateJpegQuality() {
        I2WPreferences p = mActivity.getI2wPreferences();
        // Rereads the quality on each call, so the label shows the value stored at the time of the
        // call.
        mTvPrefsJpegQuality.setText(mActivity.getString(R.string.lbl_jpeg_quality, p.getJpegQuality()));
    }

    public void updatePageNumber() {
        I2WPreferences p = mActivity.getI2wPreferences();
        // The number of pages and the default page number are formatted into one label, in that
        // argument order.
        mTvPrefsPagesOfHome.setText(mActivity.getString(R.string.msg_pages_of_home, p.getNumberOfPages(), p.getDefaultPageNumber()));
    }

    private void setDefaultPageEnabled() {
        I2WPreferences p = mActivity.getI2wPreferences();
        // The label and button follow the change-default-page preference together.
        mTvPrefsPagesOfHome.setEnabled(p.isChangeDefaultPage());
        mBtnPrefsPagesOfHome.setEnabled(p.isChangeDefaultPage());
    }

    private void setJpegEnabled() {
        I2WPreferences p = mActivity.getI2wPreferences();
        mTvPrefsJpegQuality.setEnabled(p.isUseJpegFormat());
        mBtnPrefsJpegQuality.setEnabled(p.isUseJpegFormat());
    }

    @Override
    public void onClick(View v) {
        // Matches by view id; clicks from any other view are ignored.
        if (v.getId() == R.id.btnPrefsJpegQuality) {
            mActivity.openJpegQualityDialog();
        } else if (v.getId() == R.id.btnPrefsPagesOfHome) {
            mActivity.openPagesOfHomeDialog();
        } else if (v.getId() == R.id.btnPrefsAboutApplication) {
            mActivity.openAboutApplicationDialog();
        }
    }
}
