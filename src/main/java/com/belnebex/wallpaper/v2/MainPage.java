/*
 * Binds the main page's controls to the activity's shared WallpaperParams and I2WPreferences.
 * addListenerToSubViews() must run first: it looks up the views into fields and attaches
 * listeners. After that, setToView() pushes the current state into the controls, and the listeners
 * push user changes back. Target, hint and advanced changes are forwarded to the activity, the
 * memory-saving checkboxes only write the params, and button clicks go to onClick, which
 * dispatches by view id.
 */
package com.belnebex.wallpaper.v2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.v2.util.DeviceUtil;

class MainPage extends I2WMainActivity.Page implements View.OnClickListener {

	private RadioGroup mRadgTarget;
	private CheckBox mChkMainShowHints;
	private CheckBox mChkMainShowAdvanced;
	private CheckBox mChkMainMemoryColor;
	private CheckBox mChkMainMemoryResolution;
	private View mBtnMainSetWallpaper;
	private View mBtnMainSaveImage;

	MainPage(I2WMainActivity activity, View view) {
		super(activity, view);
	}

	@Override
	public void addListenerToSubViews() {

		mRadgTarget = (RadioGroup) mView.findViewById(R.id.radgTarget);
		mChkMainShowHints = (CheckBox) mView.findViewById(R.id.chkMainShowHints);
		mChkMainShowAdvanced = (CheckBox) mView.findViewById(R.id.chkMainShowAdvanced);
		mChkMainMemoryColor = (CheckBox) mView.findViewById(R.id.chkMainMemoryColor);
		mChkMainMemoryResolution = (CheckBox) mView.findViewById(R.id.chkMainMemoryResolution);
		mBtnMainSetWallpaper = mView.findViewById(R.id.btnMainSetWallpaper);
		mBtnMainSaveImage = mView.findViewById(R.id.btnMainSaveImage);

		// On devices without lock-screen support, the target selector is hidden and gets no
		// listener, so the home-screen flag cannot be changed from this page.
		if (DeviceUtil.isLockScreenSupported()) {
			mRadgTarget.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The group reports -1 when its selection is cleared; that carries no target,
					// so it is ignored.
					if (checkedId == -1) {
						return;
					}

					boolean homeScreen = (checkedId == R.id.radTargetHomeScreen);
					// Unchanged values return early, so the check() call in setToView, which also
					// fires this listener, does not trigger onTargetChanged again.
					if (mActivity.getWallpaperParams().homeScreen == homeScreen) {
						return;
					}
					mActivity.getWallpaperParams().homeScreen = homeScreen;
					mActivity.onTargetChanged();
				}
			});

		} else {
			mRadgTarget.setVisibility(View.GONE);
		}

		mChkMainShowHints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same guard as the target selector: setChecked from setToView fires this
				// listener, and an equal value skips both the preference write and the callback.
				if (mActivity.getI2wPreferences().isShowHints() == isChecked) {
					return;
				}

				mActivity.getI2wPreferences().setShowHints(mActivity, isChecked);
				mActivity.onShowHintsChanged();
			}
		});

		mChkMainShowAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mActivity.getI2wPreferences().isAdvancedMode() == isChecked) {
					return;
				}

				mActivity.getI2wPreferences().setAdvancedMode(mActivity, isChecked);
				mActivity.onShowAdvancedChanged();
			}
		});

		mChkMainMemoryColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the in-memory params change; nothing is persisted and the activity is not
				// notified.
				mActivity.getWallpaperParams().reduceColor = isChecked;
			}
		});

		mChkMainMemoryResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mActivity.getWallpaperParams().reduceResolution = isChecked;
			}
		});

		mBtnMainSetWallpaper.setOnClickListener(this);
		mBtnMainSaveImage.setOnClickListener(this);
		mView.findViewById(R.id.btnMainSelectImage).setOnClickListener(this);
		mView.findViewById(R.id.btnMainBackToClassicUI).setOnClickListener(this);
		mView.findViewById(R.id.btnMainShowUsage).setOnClickListener(this);
		mView.findViewById(R.id.btnPrivacyPolicy).setOnClickListener(this);

		// ヒント
		findHintViews(new int[] {
				R.id.tvMainHintMemoryColor, R.id.tvMainHintMemoryReduce, R.id.tvMainHintMemoryResolution, });

	}

	@Override
	public void setToView() {

		// Each check() or setChecked below fires the matching listener when the state changes, and
		// the listeners' equality guards make that a no-op; the radio group is set even when it is
		// hidden.
		WallpaperParams params = mActivity.getWallpaperParams();
		I2WPreferences pref = mActivity.getI2wPreferences();

		// 対象画面
		mRadgTarget.check(params.homeScreen ?
				R.id.radTargetHomeScreen : R.id.radTargetLockScreen);

		// ヒント
		mChkMainShowHints.setChecked(pref.isShowHints());

		// 詳細表示
		mChkMainShowAdvanced.setChecked(pref.isAdvancedMode());

		// メモリ節約
		mChkMainMemoryColor.setChecked(params.reduceColor);
		mChkMainMemoryResolution.setChecked(params.reduceResolution);
	}

	@Override
	public void onClick(View v) {
		// Ids are compared in order, and an unmatched id falls through with no action.
		if (v.getId() == R.id.btnMainSetWallpaper) { // 壁紙を設定
			mActivity.confirmSetWallpaper();
			return;
		}
		if (v.getId() == R.id.btnMainSaveImage) { // ファイルに保存
			mActivity.confirmSaveImage();
			return;
		}
		if (v.getId() == R.id.btnMainSelectImage) { // 画像を選択
			mActivity.onSelectImageClick();
			return;
		}
		if (v.getId() == R.id.btnMainBackToClassicUI) { // 旧UIに変更
			mActivity.onBackToClassicUI();
			return;
		}
		if (v.getId() == R.id.btnPrivacyPolicy) { // プライバシーポリシー
			mActivity.showPrivacyPolicy();
			return;
		}
		if (v.getId() == R.id.btnMainShowUsage) {
			mActivity.showUsage();
			return;
		}
	}

	/** 壁紙設定・保存ボタンの有効・無効を設定する */
	public void setOperationButtonsEnabled(boolean enabled) {
		// These fields stay null until addListenerToSubViews() has run, so this must not be called
		// before it.
		mBtnMainSaveImage.setEnabled(enabled);
		mBtnMainSetWallpaper.setEnabled(enabled);
	}
}
