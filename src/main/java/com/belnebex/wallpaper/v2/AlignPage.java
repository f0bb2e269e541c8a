/*
 * Ties the alignment page of I2WMainActivity to the shared WallpaperParams. Two check boxes toggle
 * horizontal and vertical tiling, and six buttons ask the activity to align the image left, center
 * or right and upper, center or lower. The check boxes write straight into the object returned by
 * getWallpaperParams and then call the matching activity callback. setToView copies the same
 * fields back into the boxes, so addListenerToSubViews has to run before it to assign the fields.
 */
package com.belnebex.wallpaper.v2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belnebex.wallpaper.R;

class AlignPage extends I2WMainActivity.Page implements View.OnClickListener {
    private CheckBox mChkAlignTilingHorizontally;
    private CheckBox mChkAlignTilingVertically;

    public AlignPage(I2WMainActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void addListenerToSubViews() {
        mChkAlignTilingHorizontally = mView.findViewById(R.id.chkAlignTilingHorizontally);
        mChkAlignTilingVertically = mView.findViewById(R.id.chkAlignTilingVertically);

        mChkAlignTilingHorizontally.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a real change is written and reported. When setToView calls setChecked with
                // the current value, onTilingHorizontallyChanged is not called.
                if (mActivity.getWallpaperParams().tilingHorizontally != isChecked) {
                    mActivity.getWallpaperParams().tilingHorizontally = isChecked;
                    mActivity.onTilingHorizontallyChanged();
                }
            }
        });
        mChkAlignTilingVertically.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard for the vertical flag and onTilingVerticallyChanged.
                if (mActivity.getWallpaperParams().tilingVertically != isChecked) {
                    mActivity.getWallpaperParams().tilingVertically = isChecked;
                    mActivity.onTilingVerticallyChanged();
                }
            }
        });

        mView.findViewById(R.id.btnAlignLeft).setOnClickListener(this);
        mView.findViewById(R.id.btnAlignHorizontalCenter).setOnClickListener(this);
        mView.findViewById(R.id.btnAlignRight).setOnClickListener(this);
        mView.findViewById(R.id.btnAlignUpper).setOnClickListener(this);
        mView.findViewById(R.id.btnAlignVerticalCenter).setOnClickListener(this);
        mView.findViewById(R.id.btnAlignLower).setOnClickListener(this);
    }

    @Override
    void setToView() {
        final WallpaperParams params = mActivity.getWallpaperParams();
        mChkAlignTilingHorizontally.setChecked(params.tilingHorizontally);
        mChkAlignTilingVertically.setChecked(params.tilingVertically);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // A view with any other id falls through the switch without effect.
        switch (id) {
            case R.id.btnAlignLeft:
                mActivity.onAlignLeft();
                break;
            case R.id.btnAlignHorizontalCenter:
                mActivity.onAlignHorizontalCenter();
                break;
            case R.id.btnAlignRight:
                mActivity.onAlignRight();
                break;
            case R.id.btnAlignUpper:
                mActivity.onAlignUpper();
                break;
            case R.id.btnAlignVerticalCenter:
                mActivity.onAlignVerticalCenter();
                break;
            case R.id.btnAlignLower:
                mActivity.onAlignLower();
                break;
        }

    }
}
