/*
 * Keeps the Edit page's controls and the activity's shared WallpaperParams in step.
 * addListenerToSubViews finds the rotation spinner, the flip and effect checkboxes, the seek bars,
 * their value labels and the cropping buttons, then attaches listeners. Each listener writes a
 * changed value into the params and calls the matching activity callback, but only when the new
 * value differs from the stored one. setToView goes the other way and loads the params into the
 * controls. Because setChecked and setProgress fire their listeners, those equality guards keep a
 * reload from notifying the activity again. addListenerToSubViews must run before setToView, since
 * it is what assigns every field.
 */
package com.belnebex.wallpaper.v2;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnebex.wallpaper.R;

// 「編集」
class EditPage extends I2WMainActivity.Page implements View.OnClickListener {
    /**
     * View references filled in by addListenerToSubViews. They stay null until it runs, so
     * setToView and the label helpers depend on that call having happened first.
     */
    private Spinner mSpnEditRotation;
    private CheckBox mChkEditFlipHorizontally;
    private CheckBox mChkEditFlipVertically;
    private CheckBox mChkEditFlipAlternately;
    private CheckBox mChkEditGrayScale;
    private CheckBox mChkEditSepia;
    private CheckBox mChkEditAuto;
    private CheckBox mChkEditBrightness;
    private CheckBox mChkEditContrast;
    private CheckBox mChkEditSaturation;
    private CheckBox mChkEditGamma;
    private CheckBox mChkEditBlur;
    private SeekBar mSbEditBrightnessValue;
    private SeekBar mSbEditContrastValue;
    private SeekBar mSbEditSaturationValue;
    private SeekBar mSbEditGammaValue;
    private SeekBar mSbEditBlurWidth;
    private TextView mTvEditBrightnessValue;
    private TextView mTvEditContrastValue;
    private TextView mTvEditSaturationValue;
    private TextView mTvEditGammaValue;
    private TextView mTvEditBlurWidth;

    public EditPage(I2WMainActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void addListenerToSubViews() {
        // Every lookup is done before any listener is attached, because several listeners touch
        // other controls through these fields (for example, the sepia checkbox and the brightness
        // seek bar).
        mSpnEditRotation = mView.findViewById(R.id.spnEditRotation);
        mChkEditFlipHorizontally = mView.findViewById(R.id.chkEditFlipHorizontally);
        mChkEditFlipVertically = mView.findViewById(R.id.chkEditFlipVertically);
        mChkEditFlipAlternately = mView.findViewById(R.id.chkEditFlipAlternately);
        mChkEditGrayScale = mView.findViewById(R.id.chkEditGrayScale);
        mChkEditSepia = mView.findViewById(R.id.chkEditSepia);
        mChkEditAuto = mView.findViewById(R.id.chkEditAuto);
        mChkEditBrightness = mView.findViewById(R.id.chkEditBrightness);
        mChkEditContrast = mView.findViewById(R.id.chkEditContrast);
        mChkEditSaturation = mView.findViewById(R.id.chkEditSaturation);
        mChkEditGamma = mView.findViewById(R.id.chkEditGamma);
        mChkEditBlur = mView.findViewById(R.id.chkEditBlur);
        mSbEditBrightnessValue = mView.findViewById(R.id.sbEditBrightnessValue);
        mSbEditContrastValue = mView.findViewById(R.id.sbEditContrastValue);
        mSbEditSaturationValue = mView.findViewById(R.id.sbEditSaturationValue);
        mSbEditGammaValue = mView.findViewById(R.id.sbEditGammaValue);
        mSbEditBlurWidth = mView.findViewById(R.id.sbEditBlurWidth);
        mTvEditBrightnessValue = mView.findViewById(R.id.tvEditBrightnessValue);
        mTvEditContrastValue = mView.findViewById(R.id.tvEditContrastValue);
        mTvEditSaturationValue = mView.findViewById(R.id.tvEditSaturationValue);
        mTvEditGammaValue = mView.findViewById(R.id.tvEditGammaValue);
        mTvEditBlurWidth = mView.findViewById(R.id.tvEditBlurWidth);

        // 画像の向き
        mSpnEditRotation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as an index into the Rotation enum. The
                // spinner entries must therefore be listed in the same order as Rotation.values();
                // setToView relies on the same mapping through ordinal().
                WallpaperParams.Rotation newRotation = WallpaperParams.Rotation.values()[position];
                // The activity is told only about a real change, and the new rotation is handed to
                // it rather than written here. A selection made by setToView that matches the
                // stored rotation triggers nothing.
                if (mActivity.getWallpaperParams().rotation != newRotation) {
                    mActivity.onChangingRotation(newRotation);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 鏡像
        mChkEditFlipHorizontally.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This guard turns a programmatic setChecked from setToView, where params already
                // hold the value, into a no-op. Each flip callback then fires only for a real
                // toggle.
                if (mActivity.getWallpaperParams().flipHorizontally != isChecked) {
                    mActivity.getWallpaperParams().flipHorizontally = isChecked;
                    mActivity.onFlipHorizontallyChanged();
                }
            }
        });
        mChkEditFlipVertically.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().flipVertically != isChecked) {
                    mActivity.getWallpaperParams().flipVertically = isChecked;
                    mActivity.onFlipVerticallyChanged();
                }
            }
        });
        mChkEditFlipAlternately.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().flipAlternately != isChecked) {
                    mActivity.getWallpaperParams().flipAlternately = isChecked;
                    mActivity.onFlipAlternatelyChanged();
                }
            }
        });

        // 画像効果色
        mChkEditGrayScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().grayScale != isChecked) {
                    mActivity.getWallpaperParams().grayScale = isChecked;
                    // Gray scale and sepia are mutually exclusive. sepiaToning is cleared in
                    // params before the sepia box is unchecked, so the sepia listener then finds
                    // false == false and returns. For example, checking gray while sepia is on
                    // leaves grayScale=true and sepiaToning=false, and
                    // onGrayScaleAndSepiaToningChanged runs exactly once.
                    if (isChecked) {
                        mActivity.getWallpaperParams().sepiaToning = false;
                        mChkEditSepia.setChecked(false);
                    }
                    mActivity.onGrayScaleAndSepiaToningChanged();
                }
            }
        });
        mChkEditSepia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().sepiaToning != isChecked) {
                    mActivity.getWallpaperParams().sepiaToning = isChecked;
                    // This mirrors the gray scale listener. Params are updated before the other
                    // checkbox, so only one combined callback is made.
                    if (isChecked) {
                        mActivity.getWallpaperParams().grayScale = false;
                        mChkEditGrayScale.setChecked(false);
                    }
                    mActivity.onGrayScaleAndSepiaToningChanged();
                }
            }
        });

        // 自動補正
        mChkEditAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().colorAutoAdjust != isChecked) {
                    mActivity.getWallpaperParams().colorAutoAdjust = isChecked;
                    mActivity.onColorAutoAdjustChanged();
                }
            }
        });
        mChkEditBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().brightness != isChecked) {
                    mActivity.getWallpaperParams().brightness = isChecked;
                    // The value slider is usable only while its effect is checked. setToView
                    // applies the same rule when it loads the params.
                    mSbEditBrightnessValue.setEnabled(isChecked);
                    mActivity.onBrightnessChanged();
                }
            }
        });
        mChkEditContrast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().contrast != isChecked) {
                    mActivity.getWallpaperParams().contrast = isChecked;
                    mSbEditContrastValue.setEnabled(isChecked);
                    mActivity.onContrastChanged();
                }
            }
        });
        mChkEditSaturation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().saturation != isChecked) {
                    mActivity.getWallpaperParams().saturation = isChecked;
                    mSbEditSaturationValue.setEnabled(isChecked);
                    mActivity.onSaturationChanged();
                }
            }
        });
        mChkEditGamma.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().gammaCollection != isChecked) {
                    mActivity.getWallpaperParams().gammaCollection = isChecked;
                    mSbEditGammaValue.setEnabled(isChecked);
                    mActivity.onGammaCollectionChanged();
                }
            }
        });
        mChkEditBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity.getWallpaperParams().blur != isChecked) {
                    mActivity.getWallpaperParams().blur = isChecked;
                    mSbEditBlurWidth.setEnabled(isChecked);
                    mActivity.onBlurChanged();
                }
            }
        });

        // Progress always starts at 0, so each maximum combined with the offset used in its
        // listener gives the parameter range. Brightness and contrast run from 0..254 minus 127,
        // which is -127..+127. Saturation runs from 0..200 minus 100, which is -100..+100. Gamma
        // runs from 0..29, stored as (p+1)*0.1, which is 0.1..3.0. Blur width runs from 0..8 plus
        // 1, which is 1..9.
        mSbEditBrightnessValue.setMax(254);
        mSbEditContrastValue.setMax(254);
        mSbEditSaturationValue.setMax(200);
        mSbEditGammaValue.setMax(29);
        mSbEditBlurWidth.setMax(8);
        mSbEditBrightnessValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb on every step, including programmatic changes from
                // setToView, but the params are left untouched here.
                setBrightnessValueToView(progress - 127);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is committed only when the user releases the thumb, so the activity
                // gets one brightness callback per drag instead of one per step. For example,
                // releasing at progress 140 stores +13.
                int newBrightnessValue = seekBar.getProgress() - 127;
                if (mActivity.getWallpaperParams().brightnessValue != newBrightnessValue) {
                    mActivity.getWallpaperParams().brightnessValue = newBrightnessValue;
                    // The label is redrawn from the stored params, so it shows the committed
                    // value.
                    updateBrightnessValue();
                    mActivity.onBrightnessValueChanged();
                }
            }
        });
        mSbEditContrastValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setContrastValueToView(progress - 127);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The same commit-on-release pattern as brightness. For example, progress 0 gives
                // a contrast of -127.
                int newContrastValue = seekBar.getProgress() - 127;
                if (mActivity.getWallpaperParams().contrastValue != newContrastValue) {
                    mActivity.getWallpaperParams().contrastValue = newContrastValue;
                    updateContrastValue();
                    mActivity.onContrastValueChanged();
                }
            }
        });
        mSbEditSaturationValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setSaturationValueToView(progress - 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The offset is 100 rather than 127, so progress 100 stores a saturation of 0 and
                // progress 200 stores +100.
                int newSaturationValue = seekBar.getProgress() - 100;
                if (mActivity.getWallpaperParams().saturationValue != newSaturationValue) {
                    mActivity.getWallpaperParams().saturationValue = newSaturationValue;
                    updateSaturationValue();
                    mActivity.onSaturationValueChanged();
                }
            }
        });
        mSbEditGammaValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Gamma is kept in tenths. For example, progress 9 gives (9+1)*0.1 = 1.0, and
                // progress 29 gives 3.0.
                setGammaValueToView((float) ((progress + 1) * 0.1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This is the same conversion used for the live label, so the stored gamma matches
                // what the user saw before releasing.
                float newGammaValue = (float) ((seekBar.getProgress() + 1) * 0.1);
                if (mActivity.getWallpaperParams().gammaValue != newGammaValue) {
                    mActivity.getWallpaperParams().gammaValue = newGammaValue;
                    updateGammaValue();
                    mActivity.onGammaCollectionValueChanged();
                }
            }
        });
        mSbEditBlurWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Width is shown 1-based, so the far-left position reads 1, never 0.
                setBlurWidthToView(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 4 stores a blurWidth of 5. Releasing on the current width
                // calls nothing.
                int newBlurWidth = seekBar.getProgress() + 1;
                if (mActivity.getWallpaperParams().blurWidth != newBlurWidth) {
                    mActivity.getWallpaperParams().blurWidth = newBlurWidth;
                    updateBlurWidth();
                    mActivity.onBlurWidthChanged();
                }
            }
        });

        // 切抜き
        mView.findViewById(R.id.btnEditCroppingSet).setOnClickListener(this);
        mView.findViewById(R.id.btnEditCroppingClear).setOnClickListener(this);

        // Passes the four hint text ids of this page to the base class helper.
        findHintViews(new int[]{
                R.id.tvEditHintEffectAuto,
                R.id.tvEditHintEffectCheckedApplied,
                R.id.tvEditHintEffectGammaValue,
                R.id.tvEditHintFlipAlternately
        });
    }

    @Override
    void setToView() {
        // All controls are loaded from this one params object, owned by the activity.
        WallpaperParams params = mActivity.getWallpaperParams();

        mSpnEditRotation.setSelection(params.rotation.ordinal());
        // The checkboxes are set before the sliders. Each resulting listener call finds params
        // already equal and returns, so loading makes no activity callbacks and no enable changes
        // from listeners. The explicit setEnabled calls below handle enabling instead.
        mChkEditFlipHorizontally.setChecked(params.flipHorizontally);
        mChkEditFlipVertically.setChecked(params.flipVertically);
        mChkEditFlipAlternately.setChecked(params.flipAlternately);
        mChkEditGrayScale.setChecked(params.grayScale);
        mChkEditSepia.setChecked(params.sepiaToning);
        mChkEditAuto.setChecked(params.colorAutoAdjust);
        mChkEditBrightness.setChecked(params.brightness);
        mChkEditContrast.setChecked(params.contrast);
        mChkEditSaturation.setChecked(params.saturation);
        mChkEditGamma.setChecked(params.gammaCollection);
        mChkEditBlur.setChecked(params.blur);
        // This is the inverse of the listener offset: brightnessValue -127..+127 becomes progress
        // 0..254. updateBrightnessValue follows because setProgress notifies only when the
        // progress actually changes, so an unchanged slider would otherwise leave a stale label.
        mSbEditBrightnessValue.setProgress(params.brightnessValue + 127);
        mSbEditBrightnessValue.setEnabled(params.brightness);
        updateBrightnessValue();
        mSbEditContrastValue.setProgress(params.contrastValue + 127);
        mSbEditContrastValue.setEnabled(params.contrast);
        updateContrastValue();
        // Saturation uses an offset of 100, matching its listener. A saturationValue of -40
        // becomes progress 60.
        mSbEditSaturationValue.setProgress(params.saturationValue + 100);
        mSbEditSaturationValue.setEnabled(params.saturation);
        updateSaturationValue();
        // This is the inverse of (p+1)*0.1, truncated to int. For example, a gammaValue of 1.0
        // becomes 10-1 = progress 9, and 0.1 becomes progress 0.
        mSbEditGammaValue.setProgress((int) (params.gammaValue * 10) - 1);
        mSbEditGammaValue.setEnabled(params.gammaCollection);
        updateGammaValue();
        // Blur width 1..9 becomes progress 0..8.
        mSbEditBlurWidth.setProgress(params.blurWidth - 1);
        mSbEditBlurWidth.setEnabled(params.blur);
        updateBlurWidth();
    }

    /**
     * Shows the committed gamma, as opposed to the in-drag value that onProgressChanged passes
     * straight to setGammaValueToView.
     */
    private void updateGammaValue() {
        float gammaValue = mActivity.getWallpaperParams().gammaValue;
        setGammaValueToView(gammaValue);
    }

    private void setGammaValueToView(float gammaValue) {
        // The value is scaled to tenths and rounded half up, so float error such as 0.69999 still
        // reads as 7. The integer and fraction parts are then split out. For example, 2.5 becomes
        // 25, which gives "2" and "5", shown as "2.5". 0.1 becomes 1, shown as "0.1".
        int value = (int)(gammaValue * 10 + 0.5);
        String integer = Integer.toString(value / 10);
        String fraction = Integer.toString(value % 10);
        mTvEditGammaValue.setText(integer + "." + fraction);
    }

    /**
     * Shows the committed brightness. onProgressChanged uses setBrightnessValueToView directly for
     * the live value.
     */
    private void updateBrightnessValue() {
        int brightnessValue = mActivity.getWallpaperParams().brightnessValue;
        setBrightnessValueToView(brightnessValue);
    }

    @SuppressLint("SetTextI18n")
    private void setBrightnessValueToView(int brightnessValue) {
        // Only positive values get an explicit plus sign. For example, 13 shows as "+13", 0 as
        // "0", and -20 as "-20" with the minus from toString.
        mTvEditBrightnessValue.setText((brightnessValue > 0 ? "+" : "") + Integer.toString(brightnessValue));
    }

    /**
     * Shows the committed contrast, like updateBrightnessValue.
     */
    private void updateContrastValue() {
        int contrastValue = mActivity.getWallpaperParams().contrastValue;
        setContrastValueToView(contrastValue);
    }

    @SuppressLint("SetTextI18n")
    private void setContrastValueToView(int contrastValue) {
        // Uses the same sign rule as brightness: "+" only above zero.
        mTvEditContrastValue.setText((contrastValue > 0 ? "+" : "") + Integer.toString(contrastValue));
    }

    /**
     * Shows the committed saturation value.
     */
    private void updateSaturationValue() {
        int saturationValue = mActivity.getWallpaperParams().saturationValue;
        setSaturationValueToView(saturationValue);
    }

    @SuppressLint("SetTextI18n")
    private void setSaturationValueToView(int saturationValue) {
        // Uses the same sign rule. With the -100..+100 range, this gives labels from "-100" to
        // "+100".
        mTvEditSaturationValue.setText((saturationValue > 0 ? "+" : "") + Integer.toString(saturationValue));
    }

    /**
     * Shows the committed blur width, already 1-based.
     */
    private void updateBlurWidth() {
        int blurWidth = mActivity.getWallpaperParams().blurWidth;
        setBlurWidthToView(blurWidth);
    }

    @SuppressLint("SetTextI18n")
    private void setBlurWidthToView(int blurWidth) {
        // No sign is added, since the width is always at least 1.
        mTvEditBlurWidth.setText(Integer.toString(blurWidth));
    }

    @Override
    public void onClick(View view) {
        // Shared click handler for the two cropping buttons registered above. Any other id is
        // ignored.
        if (view.getId() == R.id.btnEditCroppingSet) {
            // 切抜き範囲設定
            mActivity.openCroppingSetting();

        } else if (view.getId() == R.id.btnEditCroppingClear) {
            // 切抜き範囲クリア
            clearCroppingSetting();

        }
    }

    /**
     * All four bounds are set to zero, which is this page's cleared state. Then one callback is
     * made, so the activity sees the full reset at once rather than one edge at a time.
     */
    private void clearCroppingSetting() {
        WallpaperParams wallpaperParams = mActivity.getWallpaperParams();
        wallpaperParams.croppingBottom = 0;
        wallpaperParams.croppingLeft = 0;
        wallpaperParams.croppingTop = 0;
        wallpaperParams.croppingRight = 0;

        // Params are updated before the notification, so the activity reads the zeroed bounds.
        mActivity.onCroppingChanged();
    }
}
