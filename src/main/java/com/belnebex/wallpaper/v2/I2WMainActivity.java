/*
 * Lets the user pick a picture, then size, place, crop, rotate and tone it across a set of pager
 * pages while a preview follows each change, and finally sets it as wallpaper or saves it as a
 * file. All edits go into one WallpaperParams object plus a WallpaperContext that holds the image
 * and background URIs with their measured sizes. Pages, dialogs and the color picker call back
 * into this activity, which updates those two objects and redraws through displayPreview. Results
 * from the picker and cropping screens are only recorded in onActivityResult and acted on in
 * onResume. Setting or saving runs on a worker thread, and its outcome returns to the main thread
 * through a Handler.
 */
package com.belnebex.wallpaper.v2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.common.AdManager;
import com.belnebex.wallpaper.common.CommonUtil;
import com.belnebex.wallpaper.common.DragScaleGestureDetector;
import com.belnebex.wallpaper.common.WallpaperCreationFailedException;
import com.belnebex.wallpaper.common.WallpaperDeviceMetrics;
import com.belnebex.wallpaper.common.WallpaperToolLaunchActivity;
import com.belnebex.wallpaper.v2.util.AboutDialogFragment;
import com.belnebex.wallpaper.v2.util.AlertDialogFragment;
import com.belnebex.wallpaper.v2.util.ConfirmationDialogFragment;
import com.belnebex.wallpaper.v2.util.DeviceUtil;
import com.belnebex.wallpaper.v2.util.ImageUtil;
import com.belnebex.wallpaper.v2.util.NumbersInputDialogFragment;
import com.belnebex.wallpaper.v2.util.UsageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Receives numeric dialog results, confirmation answers and color picks as callbacks; each
 * callback tells its source apart by a dialog id, a confirmation tag or a picker tag defined
 * below.
 */
public class I2WMainActivity extends FragmentActivity
        implements View.OnClickListener, NumbersInputDialogFragment.NumbersInputCallback,
        ConfirmationDialogFragment.OnConfirmationListener, ColorPickerDialogFragment.ColorSelectedCallback {
    private static final String TAG = "i2w-main";  // デバッグ用タグ

    /**
     * Passed to ConfirmationDialogFragment.show and compared in onConfirmationOk to tell a
     * set-wallpaper confirmation from a save-image one.
     */
    private static final int CONFIRMATION_TAG_SET = 1;
    private static final int CONFIRMATION_TAG_SAVE = 2;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and the two
     * picker codes both go through openImagePicker.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_CROPPING = 2;
    private static final int REQUEST_CODE_PICK_BG_IMAGE = 3;

    /**
     * Bundle key under which onSaveInstanceState stores the parcelable WallpaperContext and
     * onCreate reads it back.
     */
    private static final String STATE_WALLPAPER_CONTEXT = "wallpaper_context";

    /**
     * Ids carried by each NumbersInputDialogFragment and switched on in completeNumberInput; the
     * width and height ids share one branch there.
     */
    private static final int NUMBER_INPUT_DIALOG_ID_JPEG_QUALITY = 1;
    private static final int NUMBER_INPUT_DIALOG_ID_CHANGE_DEFAULT_PAGE = 2;
    private static final int NUMBER_INPUT_DIALOG_ID_WALLPAPER_SIZE = 3;
    private static final int NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_WIDTH = 4;
    private static final int NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_HEIGHT = 5;
    private static final int NUMBER_INPUT_DIALOG_ID_IMAGE_POSITION = 6;

    /**
     * Inclusive bounds in pixels for each side of an overridden wallpaper size typed into the
     * dialog.
     */
    private static final int OVERRIDDEN_WALLPAPER_SIZE_MIN = 200;
    private static final int OVERRIDDEN_WALLPAPER_SIZE_MAX = 8000;

    /**
     * Inclusive bounds in pixels for the width or height typed into the image size dialog.
     */
    private static final int IMAGE_SIZE_MIN = 100;
    private static final int IMAGE_SIZE_MAX = 2000;

    /**
     * Message codes the worker thread posts back to the Handler built in processAsBackground.
     */
    private static final int MSG_PROCESS_COMPLETED = 1;
    private static final int MSG_PROCESS_FAILED = 2;

    /**
     * Tag given to the color picker so colorSelected only applies results that were opened for the
     * border color.
     */
    private static final String TAG_COLOR_PICKER_BORDER_COLOR = "border_color";

    private I2WPreferences mI2wPreferences;
    /**
     * Replaced by a new object in onNavigationBarTypeChanged; size computations such as
     * getWallpaperSize read whatever object is current.
     */
    private WallpaperDeviceMetrics mMetrics;

    private ViewPager mViewPager;
    private MainPagerAdapter mPagerAdapter;

    /**
     * Current editing settings, read from preferences on a fresh start or from the saved Bundle,
     * and written back to preferences only after a wallpaper is set or an image saved.
     */
    private WallpaperParams mParams;
    /**
     * Image and background URIs plus their measured sizes and orientations; carried across
     * recreation as a Parcelable.
     */
    private WallpaperCreator.WallpaperContext mWallpaperContext;
    /**
     * Preview area setup and cached preview bitmaps; prepare is run again whenever the preview
     * size or the wallpaper size may have changed.
     */
    private WallpaperCreator.PreviewContext mPreviewContext;

    /**
     * Every page in the order onCreate builds them; onShowHintsChanged walks this list.
     */
    private List<Page> mPages;
    private MainPage mMainPage;
    private AdvancedPage mAdvancedPage;
    private ResizePage mResizePage;
    private AlignPage mAlignPage;
    private EditPage mEditPage;
    private PrefsPage mPrefsPage;

    private Button mBtnPickImage;
    private View mImgbSetWallpaper;

    private ImageView mIvPreview;

    private RelativeLayout mRlayLoadingPanel;

    private WallpaperCreator mWallpaperCreator;

    /**
     * Set in onActivityResult, consumed in onResume and then reset to UNKNOWN there; NEW marks the
     * first resume after onCreate.
     */
    private ResumeState mResumeState = ResumeState.NEW;
    /**
     * Raised in onCreate and cleared by the first onResume once it has shown the toast.
     */
    private boolean mNoticeAboutClassicUI = false;

    /**
     * Raised when storage permission is granted; onResume clears it and starts the save
     * confirmation again.
     */
    private boolean mConfirmSaveOnResume = false;

    private AdManager mAdManager;

    /**
     * Records what onActivityResult brought back, for onResume to act on. UNKNOWN means there is
     * nothing to do but redraw a preview that a cancelled task freed.
     */
    enum ResumeState {
        UNKNOWN,
        /**
         * First resume after onCreate; onResume handles it like IMAGE_SELECTED, so an image passed
         * in by the launching intent is loaded.
         */
        NEW,
        IMAGE_SELECTED,
        CROPPED,
        BG_IMAGE_SELECTED,
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // プリファレンスの読み込み
        mI2wPreferences = new I2WPreferences();
        mI2wPreferences.read(this, prefs);

        // Three stored values decide the classic-UI handling. Checked case by case, the
        // use-classic-UI preference is off after the second block: it is cleared when the boot
        // mark is missing or when it was on with the mark set, and otherwise it was already off.
        boolean isUIBootMarkSet = I2WPreferences.isClassicUiFlagSet(this, prefs);
        boolean willDisplayClassicUI = mI2wPreferences.isUseClassicUi() && isUIBootMarkSet;
        boolean isBootedInV1 = I2WPreferences.isBootedInV1(this, prefs);

        // The notice is queued when the classic UI was requested with the mark set, or when a v1
        // boot is recorded but no mark exists; onResume shows it once.
        if (willDisplayClassicUI || isBootedInV1 && !isUIBootMarkSet) {
            mNoticeAboutClassicUI = true;
        }

        // 古典的UIへの切り替え設定を解除
        if (willDisplayClassicUI || !isUIBootMarkSet) {
            mI2wPreferences.setUseClassicUi(this, false);
        }

        // 必要なら言語設定を英語に変更
        DeviceUtil.setEnglishLocaleIfNeeded(this, mI2wPreferences.isUseEnglish());

        // デバイス情報の初期化
        mMetrics = new WallpaperDeviceMetrics();
        // Metrics are filled before the title-bar check below and before any size is derived from
        // mParams.
        DeviceUtil.setToMetrics(mMetrics, mI2wPreferences.getNavigationBarType(), this);

        // 小型端末の場合には、タイトルバーを非表示に
        if (!mMetrics.isXLarge && !mMetrics.isLargeOrLarger) {
            // requestWindowFeature has to run before setContentView, which is why this check comes
            // ahead of the layout.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // レイアウトXMLからレイアウトを展開
        setContentView(R.layout.wp_setting_v2);

        // 壁紙設定値の初期化
        mParams = new WallpaperParams(mI2wPreferences);  // プリファレンスを参照

        // A saved Bundle wins over preferences, so a recreated activity keeps unsaved edits and
        // the chosen image; only a fresh start reads the launching intent's image and runs
        // first-boot setup.
        if (savedInstanceState != null) {
            // onSaveInstanceState()で退避した時点の情報を取り出す
            mParams.read(this, savedInstanceState);
            mWallpaperContext = savedInstanceState.getParcelable(STATE_WALLPAPER_CONTEXT);
        } else {
            // Fresh start: settings come from preferences, the image from the launching intent if
            // it carries one, and first-boot setup uses the metrics filled above.
            mParams.read(this, prefs);
            mWallpaperContext = new WallpaperCreator.WallpaperContext();
            mWallpaperContext.imageUri = ImageUtil.getImageUriFromIntent(getIntent());
            mI2wPreferences.initializeIfFirstBoot(this, mMetrics);
        }

        // An IMAGE border goes with a background URI, which onActivityResult sets together with
        // IMAGE; with no URI the border falls back to a solid color.
        if (mWallpaperContext.bgImageUri == null) {
            mParams.borderColor = WallpaperParams.BorderColor.SOLID;
        }

        // プレビューのコンテキストを初期化
        mPreviewContext = new WallpaperCreator.PreviewContext();

        // Sizes the preview area against the current wallpaper size; the same call is repeated by
        // every handler that changes either size.
        mPreviewContext.prepare(this, mI2wPreferences.getPreviewSize(), mParams.getWallpaperSize(mMetrics), mMetrics);

        // 広告の初期化
        mAdManager = new AdManager(this);
        mAdManager.handleAdOnCreate(R.id.llayHeader, AdManager.AdType.V2);

        // プレビューImageViewの取り出し
        mIvPreview = (ImageView) findViewById(R.id.ivPreview);

        // これから表示する各ページのインフレート
        mViewPager = (ViewPager) findViewById(R.id.vpMain);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View viewMain = inflater.inflate(R.layout.wp_setting_page_main, mViewPager, false);
        View viewAdvanced = inflater.inflate(R.layout.wp_setting_page_advanced, mViewPager, false);
        View viewPrefs = inflater.inflate(R.layout.wp_setting_page_prefs, mViewPager, false);
        View[] viewDetails = new View[]{
                inflater.inflate(R.layout.wp_setting_page_resize, mViewPager, false),
                inflater.inflate(R.layout.wp_setting_page_align, mViewPager, false),
                inflater.inflate(R.layout.wp_setting_page_edit, mViewPager, false),
        };

        // ViewPagerのアダプターに各ページの情報を渡す
        mPagerAdapter = new MainPagerAdapter(this, viewMain, viewAdvanced, viewPrefs, viewDetails,
                mI2wPreferences.isAdvancedMode(), mWallpaperContext.imageUri != null);
        // The adapter was given the advanced-mode preference and whether an image URI is already
        // known; onImageSelected later reports the image as available through setImageAvailable.
        mViewPager.setAdapter(mPagerAdapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.ptsMain);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.tab_text_size));

        mRlayLoadingPanel = (RelativeLayout) findViewById(R.id.rlayLoadingPanel);

        // 各タブのUIハンドラーを作成
        mMainPage = new MainPage(this, viewMain);
        // Each page controller wraps one inflated view; viewDetails holds the resize, align and
        // edit views in that order.
        mAdvancedPage = new AdvancedPage(this, viewAdvanced);
        mResizePage = new ResizePage(this, viewDetails[0]);
        mAlignPage = new AlignPage(this, viewDetails[1]);
        mEditPage = new EditPage(this, viewDetails[2]);
        mPrefsPage = new PrefsPage(this, viewPrefs);

        // The order here is the order in which listeners are attached and views filled, and the
        // order onShowHintsChanged visits pages.
        mPages = new ArrayList<>();
        mPages.add(mMainPage);
        mPages.add(mAdvancedPage);
        mPages.add(mResizePage);
        mPages.add(mAlignPage);
        mPages.add(mEditPage);
        mPages.add(mPrefsPage);

        // 各UIハンドラーのイベントリスナーを作成・登録
        for (Page page : mPages) {
            // Each page first wires its listeners, then copies the current settings into its
            // views.
            page.addListenerToSubViews();
            page.setToView();
        }

        // ジェスチャー検出
        final DragScaleGestureDetector gestureDetector = new DragScaleGestureDetector(this,
                new DragScaleGestureDetector.OnGestureListener() {
            // Pinch steps, pinch end and drags all go to the preview handlers below, each of which
            // ignores input until an image URI exists.
            @Override
            public void onScale(float factor) {
                onScalePreview(factor);
            }

            @Override
            public void onScaleEnd() {
                onScaleEndPreview();
            }

            @Override
            public void onDrag(float x, float y) {
                onDragPreview(x, y);
            }
        });

        // The listener sits on the main layout and returns true, so the detector receives every
        // event of a gesture rather than only its first.
        findViewById(R.id.rlayMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;  // イベント消費
            }
        });

        // ボタン群の作成
        mBtnPickImage = (Button) findViewById(R.id.btnPickImage);
        mImgbSetWallpaper = findViewById(R.id.imgbSetWallpaper);
        mBtnPickImage.setOnClickListener(this);
        mImgbSetWallpaper.setOnClickListener(this);

        // 操作ボタンを無効化（画像が選択されていないため）
        mMainPage.setOperationButtonsEnabled(false);
        // The operation buttons and the set-wallpaper button stay disabled until onImageSelected
        // enables them.
        mImgbSetWallpaper.setEnabled(false);

        // 壁紙画像作成クラス
        mWallpaperCreator = new WallpaperCreator(this);

        // NEW makes the first onResume load an image passed in by the launching intent.
        mResumeState = ResumeState.NEW;

        // 初期の戻り値はキャンセル
        setResult(RESULT_CANCELED);
    }

    /**
     * Accessors used by pages and background processes; they return the fields themselves, so
     * edits made through them change this activity's state directly.
     */
    WallpaperParams getWallpaperParams() {
        return mParams;
    }

    I2WPreferences getI2wPreferences() {
        return mI2wPreferences;
    }

    WallpaperDeviceMetrics getMetrics() {
        return mMetrics;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without an image the preview is still drawn so the empty layout appears; with one, the
        // switch acts on what onActivityResult recorded.
        if (mWallpaperContext.imageUri != null) {
            // 画像が選択された後ならば、プレビュー表示の更新
            switch (mResumeState) {
                // NEW covers an image from the launching intent on the first resume;
                // IMAGE_SELECTED covers a new pick.
                case NEW:
                case IMAGE_SELECTED:
                    onImageSelected();
                    break;

                case BG_IMAGE_SELECTED:
                    onBgImageSelectedAtOnResume();
                    break;

                // Cropping changes the image size, so the size data, the cached preview and the
                // resize ratio are all rebuilt; onResizeToChanged also redraws.
                case CROPPED:
                    // 画像がトリミングされていれば、必要なデータを更新
                    mParams.updateImage(mMetrics, mWallpaperContext);
                    // トリミングがあると拡大値も変化
                    mPreviewContext.clearImageBitmap();
                    onResizeToChanged();
                    break;

                default:
                    // A task cancelled in onPause leaves the preview freed.
                    if (mPreviewContext.imageBitmap == null) {
                        displayPreview();
                    }
                    break;
            }
        } else {
            // 画像が未選択でもプレビューを表示
            displayPreview();
        }

        // Reset here, so a later pause and resume with no new result only takes the default
        // branch.
        mResumeState = ResumeState.UNKNOWN;

        mAdManager.handleAdOnResume();

        if (mNoticeAboutClassicUI) {
            // 古典的UIに関する通知を表示
            Toast.makeText(this, R.string.msg_notice_back_to_classic_ui, Toast.LENGTH_LONG)
                    .show();
            mNoticeAboutClassicUI = false;
        }

        // The flag is cleared before confirmSaveImage, which may request permission again and
        // raise it anew.
        if (mConfirmSaveOnResume) {
            mConfirmSaveOnResume = false;
            confirmSaveImage();
        }
    }

    /**
     * イメージの選択時の処理
     */
    private void onImageSelected() {
        // Compared with lastImageUri kept in mParams; a different image drops the cropping
        // margins, which were measured on the previous one.
        String uriString = mWallpaperContext.imageUri.toString();

        boolean imageChanged = !TextUtils.equals(mParams.lastImageUri, uriString);
        if (imageChanged) {
            mParams.croppingTop = 0;
            mParams.croppingBottom = 0;
            mParams.croppingLeft = 0;
            mParams.croppingRight = 0;

            mParams.lastImageUri = uriString;
        }

        int errorStringResId = 0;

        // The file is probed only when no size is known yet or the image changed, so a resume with
        // the same image reuses the stored size and orientation.
        if (mWallpaperContext.originalImageSize == null || imageChanged) {
            // 画像サイズと方向の取得
            try {
                ImageUtil.SizeAndOrientation sizeAndOrientation =
                        ImageUtil.getImageSizeAndOrientation(this, mWallpaperContext.imageUri);

                mWallpaperContext.originalImageSize = sizeAndOrientation.size;
                mWallpaperContext.imageOrientation = sizeAndOrientation.orientation;

            } catch (OutOfMemoryError e) {
                errorStringResId = R.string.msg_failed_out_of_memory_processing;
            } catch (IOException e) {
                errorStringResId = R.string.msg_failed_get_preview;
            } catch (SecurityException e) {
                errorStringResId = R.string.msg_failed_open_security;
            }

            // Any of the three failures shows its toast and ends the activity rather than
            // continuing without a size.
            if (errorStringResId != 0) {
                // 取得に失敗したためアクティビティ終了
                Toast.makeText(this, errorStringResId, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // Margins restored from preferences or saved state may not fit this image;
        // normalizeCropping zeroes them if they leave too little.
        normalizeCropping();

        // Loading an image resets resizeRatio to 1.0 before updateImage recomputes sizes from the
        // context.
        mParams.resizeRatio = 1.0f;

        mParams.updateImage(mMetrics, mWallpaperContext);

        // 拡大値が変化するためキャッシュをクリア
        mPreviewContext.clearImageBitmap();

        // GUIの更新
        mPagerAdapter.setImageAvailable(mViewPager, true);
        displayPreview();
        // Once an image is loaded the pick button is removed and the controls disabled in onCreate
        // become usable.
        mBtnPickImage.setVisibility(View.GONE);
        mImgbSetWallpaper.setEnabled(true);
        mMainPage.setOperationButtonsEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes what onCreate reads back from savedInstanceState: the params through their own
        // write method and the context as a Parcelable.
        mParams.write(this, outState);
        outState.putParcelable(STATE_WALLPAPER_CONTEXT, mWallpaperContext);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        mAdManager.handleAdOnPause();

        super.onPause();

        // Cancelling marks the runnable destroyed so it posts no result, and aborts the process so
        // its mAborted check can stop early; join then blocks the main thread until process()
        // returns. No postprocess runs, so the preview bitmaps freed by processAsBackground stay
        // null for onResume to redraw.
        if (mProcessRunnable != null && !mProcessRunnable.isDestroyed()) {
            // 実行中の処理を中止
            mProcessRunnable.destroy();
            mProcessRunnable = null;
            Toast.makeText(this, R.string.msg_process_cancelled, Toast.LENGTH_LONG)
                    .show();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {}
            // Hidden here because the Handler callback that normally hides the panel never runs
            // for a destroyed task.
            mRlayLoadingPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        mAdManager.handleAdOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the storage request is handled: a grant sets a flag that onResume turns into a new
        // save confirmation, and a denial leaves things as they are.
        switch (requestCode) {
            case CommonUtil.REQUEST_CODE_STORAGE_PERMISSION:
                // ストレージ権限の要求結果
                if (CommonUtil.isStoragePermissionGranted(this, grantResults)) {
                    // 権限が許可されたので、画像保存の確認から始める
                    mConfirmSaveOnResume = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * プレビュー画像の表示
     */
    private void displayPreview() {
        // Builds the preview from every current setting through WallpaperCreator and shows it; a
        // creation failure shows its message and closes the activity.
        try {
            Bitmap bitmap = mWallpaperCreator.createPreviewBitmap(this, mI2wPreferences, mParams, mPreviewContext,
                    mWallpaperContext, mMetrics);
            mIvPreview.setImageBitmap(bitmap);

        } catch (WallpaperCreationFailedException e) {
            Toast.makeText(this, e.toastMessageId, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void onScalePreview(float scale) {
        if (mWallpaperContext.imageUri == null) {
            // まだ画像が選択されていなければ処理しない
            return;
        }

        // A factor of exactly 1.0 is no change and skips the redraw.
        if (scale == 1.0f) {
            return;
        }

        // One gesture step changes the size by at most 10 percent either way; a factor of 1.3 is
        // treated as 1.1.
        if (scale < 0.9f) {
            scale = 0.9f;
        } else if (scale > 1.1f) {
            scale = 1.1f;
        }

        // 最小20%, 最大500%に制限
        if (mParams.resizeRatio < 0.2f && scale < 1.0f || mParams.resizeRatio > 5.0f && scale > 1.0f) {
            // Growing is still allowed below 0.2 and shrinking above 5.0; only moving further past
            // a limit is refused.
            return;
        }

        // A pinch switches resizing and both aligns to CUSTOM, so resizeRatio, alignX and alignY
        // are used as set here.
        mParams.resizeTo = WallpaperParams.ResizeTo.CUSTOM;
        mParams.resizeRatio *= scale;

        // Clamped after multiplying: a ratio of 0.21 times 0.9 gives 0.189, stored as 0.2.
        if (mParams.resizeRatio < 0.2f) {
            mParams.resizeRatio = 0.2f;
        } else if (mParams.resizeRatio > 5.0f) {
            mParams.resizeRatio = 5.0f;
        }

        mParams.horizontalAlign = WallpaperParams.Align.CUSTOM;
        mParams.verticalAlign = WallpaperParams.Align.CUSTOM;

        // Copies the preview image size from before this step so the growth can be measured
        // against it.
        Point scaledSize = new Point(mPreviewContext.imageSize);

        // The origin moves back by half of the growth in mPreviewContext.imageSize, converted from
        // preview to wallpaper pixels as in onDragPreview, so the image's centre stays put. For
        // 400x300 at factor 1.1 and a preview ratio of 0.5 the growth is 40x30 on the preview, so
        // alignX drops by 40 and alignY by 30.
        float previewRatio = (float) mPreviewContext.areaSize.x / mParams.getWallpaperSize(mMetrics).x;
        float dx = scaledSize.x * scale - scaledSize.x;
        float dy = scaledSize.y * scale - scaledSize.y;

        mParams.alignX -= dx * 0.5f / previewRatio;
        mParams.alignY -= dy * 0.5f / previewRatio;

        // 変更後の値を有効範囲にクランプ
        normalizeCustomAlign();

        // プレビュー更新
        displayPreview();
    }

    private void onScaleEndPreview() {
        if (mWallpaperContext.imageUri == null) {
            // まだ画像が選択されていなければ処理しない
            return;
        }

        // Runs once when the pinch ends rather than on each step, passing the rotated and cropped
        // image size so mParams can refresh its align positions for the final ratio.
        Point scaledSize = mWallpaperContext.getRotatedCroppedImageSize(mParams);
        mParams.updateAlignPositions(mMetrics, scaledSize);
    }

    private void onDragPreview(float x, float y) {
        if (mWallpaperContext.imageUri == null) {
            // まだ画像が選択されていなければ処理しない
            return;
        }

        if (x == 0 && y == 0) {
            return; // 移動量ゼロの場合
        }

        // A drag switches both aligns to CUSTOM, so the preset positions no longer apply until an
        // align button is pressed.
        mParams.horizontalAlign = WallpaperParams.Align.CUSTOM;
        mParams.verticalAlign = WallpaperParams.Align.CUSTOM;

        // プレビュー上の1pxが壁紙上の何pxに当たるか
        float scale = (float) mPreviewContext.areaSize.x / mParams.getWallpaperSize(mMetrics).x;

        // Preview movement is divided by the preview-to-wallpaper ratio: with a 540-px preview
        // area for a 1080-px wallpaper the ratio is 0.5, so a 10-px drag moves alignX by 20
        // wallpaper pixels.
        mParams.alignX += x / scale;
        mParams.alignY += y / scale;

        normalizeCustomAlign();

        displayPreview();
    }

    /**
     * 自由配置の配置位置を正規化
     */
    private void normalizeCustomAlign() {
        // Keeps at least one pixel of the image on the wallpaper, holding alignX inside (-image
        // width, wallpaper width). With a 1080-px wallpaper and a 300-px image, 1200 becomes 1079
        // and -400 becomes -299.
        Point wpSize = mParams.getWallpaperSize(mMetrics);

        if (mParams.alignX >= wpSize.x) {
            mParams.alignX = wpSize.x - 1;
        }
        if (mParams.alignY >= wpSize.y) {
            mParams.alignY = wpSize.y - 1;
        }

        // With no image size known there is no width to allow for, so the origin is held at zero
        // or above.
        if (mWallpaperContext.originalImageSize == null) {
            if (mParams.alignX < 0)
                mParams.alignX = 0;
            if (mParams.alignY < 0)
                mParams.alignY = 0;
        } else {
            Point imageSize = mWallpaperContext.getResizedCroppedRotatedImageSize(mParams);

            if (mParams.alignX <= -imageSize.x) {
                mParams.alignX = -imageSize.x + 1;
            }
            if (mParams.alignY <= -imageSize.y) {
                mParams.alignY = -imageSize.y + 1;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset first, so a cancelled or failed result leaves onResume on its default branch.
        mResumeState = ResumeState.UNKNOWN;

        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // イメージ選択画面から戻ってきた場合
                    Uri uri = data.getData();
                    // Only a non-null URI replaces the image; onImageSelected later compares it
                    // with lastImageUri.
                    if (uri != null) {
                        mWallpaperContext.imageUri = uri;
                        mResumeState = ResumeState.IMAGE_SELECTED;
                    }
                }
                break;

            case REQUEST_CODE_PICK_BG_IMAGE:
                if (resultCode == RESULT_OK) {
                    // 背景画像選択画面から戻ってきた場合
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The background is measured before its URI is stored; on failure the URI
                        // is cleared and the method returns with the state still UNKNOWN.
                        try {
                            ImageUtil.SizeAndOrientation sizeAndOrientation =
                                    ImageUtil.getImageSizeAndOrientation(this, uri);

                            mWallpaperContext.bgImageSize = sizeAndOrientation.size;
                            mWallpaperContext.bgImageOrientation = sizeAndOrientation.orientation;

                        } catch (IOException | SecurityException e) {
                            mWallpaperContext.bgImageUri = null;
                            Toast.makeText(this, R.string.msg_failed_get_image, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // URI and IMAGE border are set together; onCreate forces SOLID when the
                        // URI is missing, and onBorderColorChanged drops the URI.
                        mWallpaperContext.bgImageUri = uri;
                        mParams.borderColor = WallpaperParams.BorderColor.IMAGE;

                        // GUIの更新
                        mResizePage.updateBorderColor();

                        // The preview is not redrawn here; onResume frees the old background
                        // preview and redraws.
                        mResumeState = ResumeState.BG_IMAGE_SELECTED;
                    }
                }
                break;

            case REQUEST_CODE_CROPPING:
                if (resultCode == RESULT_OK) {
                    // トリミング画面から戻ってきた場合
                    mParams.croppingTop = data.getIntExtra("top", 0);
                    // Keys match those sent by openCroppingSetting; a missing key reads as no
                    // cropping on that side.
                    mParams.croppingLeft = data.getIntExtra("left", 0);
                    mParams.croppingBottom = data.getIntExtra("bottom", 0);
                    mParams.croppingRight = data.getIntExtra("right", 0);

                    // 不正な値を正規化
                    normalizeCropping();

                    // ここでは取り急ぎプレビュー表示更新せず、onResume時の処理に任せる
                    mResumeState = ResumeState.CROPPED;
                }
                break;
        }
    }

    private void normalizeCropping() {
        // Margins are measured on the rotated image, which is why onChangingRotation turns them
        // with the image. If they leave less than MINIMUM_CROPPED_SIZE in either direction, all
        // four are dropped: on a 500-px-high image, top 300 plus bottom 250 already exceeds the
        // height and resets every side.
        Point imageSize = mWallpaperContext.getRotatedImageSize(mParams);
        // 最低10px残っているかチェック
        if (mParams.croppingTop + mParams.croppingBottom + CroppingActivity.MINIMUM_CROPPED_SIZE > imageSize.y ||
                mParams.croppingLeft + mParams.croppingRight + CroppingActivity.MINIMUM_CROPPED_SIZE > imageSize.x) {
            // 不正な値ならゼロクリア
            mParams.croppingTop = 0;
            mParams.croppingBottom = 0;
            mParams.croppingLeft = 0;
            mParams.croppingRight = 0;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons registered in onCreate point here; any other id falls through
        // without effect.
        if (view.getId() == R.id.btnPickImage) {
            // イメージ選択ボタン押下
            onSelectImageClick();
        } else if (view.getId() == R.id.imgbSetWallpaper) {
            // 壁紙設定ボタン押下
            confirmSetWallpaper();
        }
    }

    /**
     * 「詳細設定を掲載」設定変更時に呼ばれる
     */
    public void onShowAdvancedChanged() {
        mPagerAdapter.setAdvancedPageEnabled(mViewPager, mI2wPreferences.isAdvancedMode());
    }

    /**
     * 「設定ヒントの表示」設定変更時に呼ばれる
     */
    public void onShowHintsChanged() {
        for (Page page : mPages) {
            page.toggleHint(mI2wPreferences.isShowHints());
        }
    }

    /**
     * イメージ選択押下時の処理
     */
    public void onSelectImageClick() {
        openImagePicker(REQUEST_CODE_PICK_IMAGE);
    }

    private void openImagePicker(int requestCode) {
        // イメージ取得アプリを起動
        try {
            // GET_CONTENT with the openable category asks for images that can be opened as
            // streams; the request code tells onActivityResult whether the main or the background
            // image came back. With no app to handle it, a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_no_image_picker, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 壁紙設定処理の前の確認処理
     */
    public void confirmSetWallpaper() {
        // With confirmation turned off the wallpaper is set at once; otherwise onConfirmationOk
        // sets it after the dialog.
        if (!mI2wPreferences.doesConfirmBeforeSetting()) {
            setWallpaper();
            return;
        }

        ConfirmationDialogFragment.show(this,
                R.string.lbl_dialog_confirm_set_title, R.string.msg_dialog_confirm_set_body,
                CONFIRMATION_TAG_SET, 0);
    }

    public void confirmSaveImage() {
        // When handleStoragePermission returns false nothing is shown; a grant reported to
        // onRequestPermissionsResult leads onResume to call this method again.
        if (!CommonUtil.handleStoragePermission(this))
            return;

        // The name of the chosen format is inserted into the confirmation text.
        String formatStr = getString(mI2wPreferences.isUseJpegFormat()
                ? R.string.res_format_jpeg : R.string.res_format_png);

        ConfirmationDialogFragment.show(this,
                getString(R.string.lbl_dialog_confirm_save_title),
                getString(R.string.msg_dialog_confirm_save_body, formatStr),
                CONFIRMATION_TAG_SAVE, 0);
    }

    @Override
    public void onConfirmationOk(int requestCode, int tag, int extra, Bundle args) {
        // Cancel does nothing, and the neutral button is used only for the storage permission
        // dialog.
        if (tag == CONFIRMATION_TAG_SET) {
            setWallpaper();
        } else if (tag == CONFIRMATION_TAG_SAVE) {
            saveImage();
        }
    }

    @Override
    public void onConfirmationCancel(int requestCode, int tag, int extra, Bundle args) {
    }

    @Override
    public void onConfirmationNeutral(int requestCode, int tag, int extra, Bundle args) {
        // 権限許可のためアプリ設定を開く
        if (tag == CommonUtil.CONFIRMATION_TAG_STORAGE_PERMISSION) {
            CommonUtil.openAppSetting(this);
        }
    }

    /**
     * 壁紙設定の処理
     */
    private void setWallpaper() {
        // process runs on the worker thread and postprocess on the main thread through the Handler
        // built in processAsBackground.
        processAsBackground(new BackgroundProcess() {
            @Override
            public boolean process() {
                // 壁紙画像を作成
                Bitmap bitmap;
                try {
                    bitmap = mWallpaperCreator.createWallpaperBitmap(I2WMainActivity.this, getWallpaperParams(),
                            mWallpaperContext, getMetrics());
                } catch (WallpaperCreationFailedException e) {
                    setMessageStringId(e.toastMessageId);
                    return false;
                }

                // An abort from onPause is checked after the slow creation step, so a cancelled
                // task returns before the system wallpaper is touched.
                if (mAborted) {
                    return false;
                }

                if (bitmap == null) {
                    setMessageStringId(R.string.msg_internal_error);
                    return false;
                }

                WallpaperManager wpManager = WallpaperManager.getInstance(I2WMainActivity.this);

                try {
                    // Where lock-screen support exists the homeScreen setting picks the system or
                    // the lock wallpaper; elsewhere the single-argument setBitmap is used.
                    if (DeviceUtil.isLockScreenSupported()) {
                        setBitmapHomeOrLock(wpManager, getWallpaperParams(), bitmap);
                    } else {
                        wpManager.setBitmap(bitmap);
                    }
                    setMessageStringId(R.string.msg_complete);
                    return true;

                } catch (IOException e) {
                    setMessageStringId(R.string.msg_failed_set_wallpaper);
                    return false;
                } catch (SecurityException e) {
                    setMessageStringId(R.string.msg_failed_set_security);
                    return false;
                } finally {
                    // The full-size bitmap is recycled whether setting succeeded or failed.
                    bitmap.recycle();
                }
            }

            // setBitmap with a crop hint, backup flag and target exists from API 24; the null hint
            // uses the whole bitmap and true allows backup.
            @TargetApi(24)
            private void setBitmapHomeOrLock(WallpaperManager wpManager, WallpaperParams params, Bitmap bitmap)
                    throws IOException {
                if (params.homeScreen) {
                    wpManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                } else {
                    wpManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                }
            }

            @Override
            public void postprocess(boolean isSucceeded) {
                // On success the settings are persisted, cached image files removed and RESULT_OK
                // returned before closing; on failure the activity stays and redraws the preview
                // that processAsBackground released.
                if (isSucceeded) {
                    // 最後に設定された壁紙設定値を保存
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(I2WMainActivity.this);
                    getWallpaperParams().write(I2WMainActivity.this, prefs);

                    CommonUtil.removeImageCacheFiles(I2WMainActivity.this);

                    setResult(RESULT_OK);
                    finish();

                } else {
                    // プレビュー表示を復元
                    displayPreview();
                }
            }
        });
    }

    private void saveImage() {
        // Same flow as setWallpaper, except that the activity stays open afterwards.
        processAsBackground(new BackgroundProcess() {
            @Override
            public boolean process() {
                // 壁紙画像を作成
                Bitmap bitmap;
                try {
                    bitmap = mWallpaperCreator.createWallpaperBitmap(I2WMainActivity.this, getWallpaperParams(),
                            mWallpaperContext, getMetrics());
                } catch (WallpaperCreationFailedException e) {
                    setMessageStringId(e.toastMessageId);
                    return false;
                }

                if (mAborted) {
                    return false;
                }

                if (bitmap == null) {
                    setMessageStringId(R.string.msg_internal_error);
                    return false;
                }

                // 画像を保存
                int errorStringId = ImageUtil.saveImage(
                        I2WMainActivity.this,
                        bitmap,
                        !getI2wPreferences().isUseJpegFormat(),
                        getI2wPreferences().getJpegQuality(),
                        !getI2wPreferences().dontUseContentResolver());

                // saveImage returns 0 on success and otherwise the message id to show; PNG is
                // chosen when JPEG is off, and the content resolver is used unless the preference
                // turns it off.
                boolean success = errorStringId == 0;
                setMessageStringId(success ? R.string.msg_save_complete : errorStringId);

                return success;
            }

            @Override
            public void postprocess(boolean isSucceeded) {
                // Settings are persisted only when the file was written, but the preview is
                // redrawn either way because processAsBackground released its bitmaps.
                if (isSucceeded) {
                    // 最後に設定された壁紙設定値を保存
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(I2WMainActivity.this);
                    getWallpaperParams().write(I2WMainActivity.this, prefs);
                }

                displayPreview();
            }
        });
    }

    /**
     * 古典的UIに遷移
     */
    public void onBackToClassicUI() {
        // 古典的UIで起動するように設定
        mI2wPreferences.setUseClassicUi(this, true);

        // Relaunches the classic entry point: with an image URI in the launching intent it opens
        // IntentReceivingActivity carrying that URI, otherwise the tool's launcher activity, and
        // this activity then closes.
        Intent intent = getIntent();
        Uri imageUri = intent != null ? ImageUtil.getImageUriFromIntent(intent) : null;
        Intent intentBackToClassic;

        if (imageUri != null) {
            // 共有からの起動をレシーブするアクティビティを起動
            intentBackToClassic = new Intent(this, IntentReceivingActivity.class);
            intentBackToClassic.setData(imageUri);
        } else {
            // メインメニューとして起動されたのと同じ状態でアクティビティを開始
            intentBackToClassic = new Intent(this, WallpaperToolLaunchActivity.class);
        }

        startActivity(intentBackToClassic);
        finish();
    }

    /**
     * 数値入力の完了
     *
     * 数値入力が完了したときに呼び出される
     */
    @Override
    public String completeNumberInput(int dialogId, int first, int second) {
        // Returns the message for the first rule an entry breaks, or null once the values are
        // stored and the affected views refreshed.
        switch (dialogId) {
            case NUMBER_INPUT_DIALOG_ID_JPEG_QUALITY:
                // Quality is accepted from 0 to 100 inclusive.
                if (first < 0 || first > 100) {
                    return getString(R.string.msg_dlg_jpeg_quality_illegal);
                }
                mI2wPreferences.setJpegQuality(this, first);
                mPrefsPage.updateJpegQuality();
                break;

            case NUMBER_INPUT_DIALOG_ID_CHANGE_DEFAULT_PAGE:
                // The page count must be 1 to 100 and the default page 1 to that count, so 5 pages
                // with default page 6 is refused.
                if (first < 1 || first > 100) {
                    return getString(R.string.msg_dlg_number_of_pages_illegal);
                }
                if (second < 1 || second > first) {
                    return getString(R.string.msg_dlg_default_page_illegal);
                }
                mI2wPreferences.setPageNumber(this, first, second);
                mPrefsPage.updatePageNumber();
                onChangeDefaultPageChanged();
                break;

            case NUMBER_INPUT_DIALOG_ID_WALLPAPER_SIZE:
                // Both sides must lie within 200 to 8000 inclusive; 199 for either is refused.
                if (first < OVERRIDDEN_WALLPAPER_SIZE_MIN || first > OVERRIDDEN_WALLPAPER_SIZE_MAX) {
                    return getString(R.string.msg_dlg_wallpaper_size_illegal);
                }
                if (second < OVERRIDDEN_WALLPAPER_SIZE_MIN || second > OVERRIDDEN_WALLPAPER_SIZE_MAX) {
                    return getString(R.string.msg_dlg_wallpaper_size_illegal);
                }
                mI2wPreferences.setOverriddenSize(this, first, second);
                mAdvancedPage.updateOverriddenWallpaperSize();
                onOverrideSizeChanged();
                break;

            case NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_WIDTH:
            case NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_HEIGHT:
                if (first < IMAGE_SIZE_MIN || first > IMAGE_SIZE_MAX) {
                    return getString(R.string.msg_dlg_image_size_illegal);
                }
                // The entered width or height becomes a ratio against the rotated, cropped size:
                // 500 typed for a 2000-px-wide image gives 0.25. This ratio is not clamped to the
                // 0.2 to 5.0 range used when pinching.
                Point rotatedCroppedImageSize = mWallpaperContext.getRotatedCroppedImageSize(mParams);
                float resizeRatio;
                if (dialogId == NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_WIDTH) {
                    resizeRatio = (float) first / rotatedCroppedImageSize.x;
                } else {
                    resizeRatio = (float) first / rotatedCroppedImageSize.y;
                }
                mParams.resizeTo = WallpaperParams.ResizeTo.CUSTOM;
                mParams.resizeRatio = resizeRatio;
                onResizeToChanged();
                break;

            case NUMBER_INPUT_DIALOG_ID_IMAGE_POSITION:
                Point wpSize = mParams.getWallpaperSize(mMetrics);
                Point imgSize = mWallpaperContext.getResizedCroppedRotatedImageSize(mParams);

                // Bounds are exclusive and match normalizeCustomAlign: for a 300-px-wide image on
                // a 1080-px wallpaper x may be -299 to 1079.
                int minX = -imgSize.x;
                int maxX = wpSize.x;
                int minY = -imgSize.y;
                int maxY = wpSize.y;

                if (first <= minX || first >= maxX || second <= minY || second >= maxY) {
                    return getString(R.string.msg_dlg_image_position_illegal);
                }
                mParams.horizontalAlign = WallpaperParams.Align.CUSTOM;
                mParams.verticalAlign = WallpaperParams.Align.CUSTOM;
                mParams.alignX = first;
                mParams.alignY = second;
                normalizeCustomAlign();
                displayPreview();
                break;

            default:
                break;
        }

        return null;
    }

    public void showUsage() {
        (new UsageDialogFragment()).show(getSupportFragmentManager());
    }

    public void showPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.res_url_privacy_policy)));
        startActivity(intent);
    }

    /**
     * リサイズ方法などの設定変更時に呼ばれる
     */
    public void onResizeToChanged() {
        // Shared refresh after anything that changes image or wallpaper size: the ratio is
        // recomputed first, then align positions from the same rotated, cropped size, then preset
        // aligns take their new positions while CUSTOM keeps the current alignX and alignY.
        Point rearranged = mWallpaperContext.getRotatedCroppedImageSize(mParams);
        mParams.updateResizeRatio(mMetrics, rearranged);
        mParams.updateAlignPositions(mMetrics, rearranged);
        if (mParams.horizontalAlign != WallpaperParams.Align.CUSTOM) {
            mParams.alignX = mParams.getAlignXPosition(mParams.horizontalAlign);
        }
        if (mParams.verticalAlign != WallpaperParams.Align.CUSTOM) {
            mParams.alignY = mParams.getAlignYPosition(mParams.verticalAlign);
        }
        displayPreview();
    }

    /**
     * Walks the keys in the map's iteration order, reversed when left is false, and returns the
     * align of the first key curPos has passed whose following key it has not. With keys iterated
     * as 0, 100, 200 and curPos 150, left gives the align at 100 and right gives the one at 200;
     * curPos exactly 100 with left gives the one at 0, and curPos 0 with left gives null.
     */
    private WallpaperParams.Align getNewAlign(Map<Float, WallpaperParams.Align> alignedPositions, boolean left,
            float curPos) {
        List<Float> alignedKeys = new ArrayList<>(alignedPositions.keySet());
        if (!left) {
            Collections.reverse(alignedKeys);
        }

        for (int i = 0; i < alignedKeys.size(); i++) {
            Float curKey = alignedKeys.get(i);
            Float nextKey = (i < alignedKeys.size() - 1) ? alignedKeys.get(i + 1) : null;

            boolean beyondCurKey = left ? curPos > curKey : curPos < curKey;
            boolean beyondNextKey = nextKey != null ? (left ? curPos > nextKey : curPos < nextKey) : false;

            if (beyondCurKey && !beyondNextKey) {
                return alignedPositions.get(curKey);
            }
        }
        return null;
    }

    /**
     * 配置ボタン(水平方向)押下時の処理
     */
    private void onAlignHorizontally(boolean left) {
        // A null result leaves the align untouched and skips the redraw.
        Map<Float, WallpaperParams.Align> alignedPositions = mParams.getAlignedXPositions();

        WallpaperParams.Align newAlign = getNewAlign(alignedPositions, left, mParams.alignX);

        if (newAlign != null) {
            mParams.horizontalAlign = newAlign;
            mParams.alignX = mParams.getAlignXPosition(newAlign);
            displayPreview();
        }
    }

    /**
     * 配置ボタン(垂直方向)押下時の処理
     */
    private void onAlignVertically(boolean upper) {
        Map<Float, WallpaperParams.Align> alignedPositions = mParams.getAlignedYPositions();

        WallpaperParams.Align newAlign = getNewAlign(alignedPositions, upper, mParams.alignY);

        if (newAlign != null) {
            mParams.verticalAlign = newAlign;
            mParams.alignY = mParams.getAlignYPosition(newAlign);
            displayPreview();
        }
    }

    public void onAlignHorizontalCenter() {
        // Center is set directly, without the stepping used by the other align buttons.
        mParams.horizontalAlign = WallpaperParams.Align.CENTER;
        mParams.alignX = mParams.getAlignXPosition(WallpaperParams.Align.CENTER);
        displayPreview();
    }

    public void onAlignVerticalCenter() {
        mParams.verticalAlign = WallpaperParams.Align.CENTER;
        mParams.alignY = mParams.getAlignYPosition(WallpaperParams.Align.CENTER);
        displayPreview();
    }

    public void onAlignLeft() {
        onAlignHorizontally(true);
    }

    public void onAlignRight() {
        onAlignHorizontally(false);
    }

    public void onAlignUpper() {
        onAlignVertically(true);
    }

    public void onAlignLower() {
        onAlignVertically(false);
    }

    /**
     * 「ステータスバーを除外」を切り替えた場合に呼ばれる
     */
    public void onExcludeStatusBarChanged() {
        // Both bar exclusion switches reuse the full resize refresh.
        onResizeToChanged();
    }

    /**
     * 「ナビゲーションバーを除外」設定変更時に呼ばれる
     */
    public void onExcludeNavigationBarChanged() {
        onResizeToChanged();
    }

    /**
     * 「縮小余白の背景色」設定の変更時に呼ばれる
     */
    public void onBorderColorChanged() {
        // 背景画像の指定を解除
        mWallpaperContext.bgImageUri = null;
        // GUIを更新
        mResizePage.updateBorderColor();
        // プレビュー表示
        displayPreview();
    }

    /**
     * 「縮小余白の背景色」の選択時に呼ばれる
     */
    public void onBorderColorSelection(BorderSelection selection) {
        // Automatic colors are sampled from the cached preview image, so nothing happens while it
        // is missing or recycled, as it is during a background task.
        if (mPreviewContext.imageBitmap == null || mPreviewContext.imageBitmap.isRecycled()) {
            return;
        }

        int borderColorValue = mParams.borderColorValue;
        switch (selection) {
            case LIGHT:
                // 画像から明るい色を設定
                borderColorValue = ImageUtil.setAutomaticAverageBorderColor(mPreviewContext.imageBitmap, true);
                break;

            case DARK:
                // 画像から暗い色を設定
                borderColorValue = ImageUtil.setAutomaticAverageBorderColor(mPreviewContext.imageBitmap, false);
                break;

            case BG:
                // 画像の背景色を設定
                borderColorValue = ImageUtil.setAutomaticBGBorderColor(mPreviewContext.imageBitmap);
                break;

            // CUSTOM is finished later in colorSelected, with the picker opened at the current
            // color.
            case CUSTOM:
                selectBackgroundColorWithColorPicker();
                return;
        }

        // Each automatic choice switches to a solid border, which also drops any background image
        // through onBorderColorChanged.
        mParams.borderColor = WallpaperParams.BorderColor.SOLID;
        mParams.borderColorValue = borderColorValue;
        onBorderColorChanged();
    }

    private void selectBackgroundColorWithColorPicker() {
        ColorPickerDialogFragment.show(this, TAG_COLOR_PICKER_BORDER_COLOR, mParams.borderColorValue);
    }

    @Override
    public void colorSelected(int color, String tag) {
        // Picks for other tags are ignored; a border pick is applied the same way as the automatic
        // choices.
        if (TAG_COLOR_PICKER_BORDER_COLOR.equals(tag)) {
            mParams.borderColor = WallpaperParams.BorderColor.SOLID;
            mParams.borderColorValue = color;
            onBorderColorChanged();
        }
    }

    /**
     * 「タイル表示（水平方向）」設定が変更された場合に呼ばれる
     */
    public void onTilingHorizontallyChanged() {
        // Tiling and flipping only redraw and keep the cached preview image, while the tone and
        // blur handlers below clear it first so it is rebuilt with the new values.
        displayPreview();
    }

    /**
     * 「タイル表示（垂直方向）」設定が変更された場合に呼ばれる
     */
    public void onTilingVerticallyChanged() {
        displayPreview();
    }

    public void onFlipHorizontallyChanged() {
        displayPreview();
    }

    public void onFlipVerticallyChanged() {
        displayPreview();
    }

    public void onFlipAlternatelyChanged() {
        displayPreview();
    }

    /**
     * 回転を変更する
     *
     * @param rotation 変更後の回転
     */
    public void onChangingRotation(WallpaperParams.Rotation rotation) {
        // Counts in right turns: going from 1 to 0 gives (4 + 0 - 1) % 4 = 3 passes, and adding 4
        // keeps the result non-negative. A null old rotation counts as 0.
        int beforeRotation =
                mParams.rotation == null ? 0 : mParams.rotation.getRightTurnCount();
        int rotationRepeat = (4 + rotation.getRightTurnCount() - beforeRotation) % 4;

        // トリミング量を回転に合わせて入れ替え
        for (int i = 0; i < rotationRepeat; i++) {
            // Each pass turns the margins by one right turn: the old left margin becomes the top,
            // bottom becomes left, right becomes bottom and top becomes right.
            int top = mParams.croppingTop;
            mParams.croppingTop = mParams.croppingLeft;
            mParams.croppingLeft = mParams.croppingBottom;
            mParams.croppingBottom = mParams.croppingRight;
            mParams.croppingRight = top;
        }

        mParams.rotation = rotation;

        // プレビュー表示
        mPreviewContext.clearImageBitmap();

        // The cache was dropped above; the ratio and aligns are now recomputed for the turned
        // size, which also redraws.
        onResizeToChanged();
    }

    /**
     * 「グレースケール・セピア調」設定変更時に呼ばれる
     */
    public void onGrayScaleAndSepiaToningChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    /**
     * 「色調の自動調整」設定変更時に呼ばれる
     */
    public void onColorAutoAdjustChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    /**
     * 「明るさ」設定の変更時に呼び出される
     */
    public void onBrightnessChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    /**
     * 「コントラスト」設定の変更時に呼び出される
     */
    public void onContrastChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    /**
     * 「彩度」設定の変更時に呼び出される
     */
    public void onSaturationChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onGammaCollectionChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onBlurChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onBrightnessValueChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onGammaCollectionValueChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onContrastValueChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onSaturationValueChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onBlurWidthChanged() {
        mPreviewContext.clearImageBitmap();
        displayPreview();
    }

    public void onCroppingChanged() {
        // Sizes are updated from the new margins before the cache is cleared and the resize
        // refresh runs.
        mParams.updateImage(mMetrics, mWallpaperContext);

        mPreviewContext.clearImageBitmap();
        onResizeToChanged();
        displayPreview();
    }

    public void openCroppingSetting() {
        // Sends the rotation as its ordinal and the four margins under the keys onActivityResult
        // reads back for REQUEST_CODE_CROPPING.
        Intent intent = new Intent();
        intent.setClass(this, CroppingActivity.class);

        intent.setData(mWallpaperContext.imageUri);
        intent.putExtra("rotation", mParams.rotation.ordinal());
        intent.putExtra("top", mParams.croppingTop);
        intent.putExtra("left", mParams.croppingLeft);
        intent.putExtra("right", mParams.croppingRight);
        intent.putExtra("bottom", mParams.croppingBottom);

        startActivityForResult(intent, REQUEST_CODE_CROPPING);
    }

    public void onPreviewSizeChanged() {
        // Re-prepares the preview area at the new preview size; the image settings are left as
        // they are.
        mPreviewContext.prepare(this, mI2wPreferences.getPreviewSize(), mParams.getWallpaperSize(mMetrics), mMetrics);
        displayPreview();
    }

    public void onChangeDefaultPageChanged() {
        // Re-prepares with the current wallpaper size after the page settings change; with an
        // image, ratio and aligns are refreshed as well.
        mPreviewContext.prepare(this, mI2wPreferences.getPreviewSize(), mParams.getWallpaperSize(mMetrics), mMetrics);
        if (mWallpaperContext.imageUri != null) {
            onResizeToChanged();
        }
        displayPreview();
    }

    public void openJpegQualityDialog() {
        // Builds a one-field dialog: setFirst receives decorator.args() with the dialog id and
        // starting value, and that id comes back in completeNumberInput.
        NumbersInputDialogFragment dialog = new NumbersInputDialogFragment();

        AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator
                .setCancelable(true)
                .setTitle(R.string.pref_compress_jpeg_quality_dialog_title)
                .setPositiveText(0)
                .setNegativeText(0)
                .decorate(dialog);

        dialog.setFirst(decorator.args(),
                NUMBER_INPUT_DIALOG_ID_JPEG_QUALITY, getString(R.string.lbl_dlg_label_jpeg_quality),
                mI2wPreferences.getJpegQuality());

        dialog.show(getSupportFragmentManager());
    }

    public void openPagesOfHomeDialog() {
        NumbersInputDialogFragment dialog = new NumbersInputDialogFragment();

        AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator
                .setCancelable(true)
                .setPositiveText(0)
                .setNegativeText(0)
                .decorate(dialog);

        dialog.setFirst(decorator.args(),
                NUMBER_INPUT_DIALOG_ID_CHANGE_DEFAULT_PAGE, getString(R.string.lbl_dlg_label_number_of_pages),
                mI2wPreferences.getNumberOfPages());

        // The second field carries the default page; both numbers return together as first and
        // second.
        dialog.setSecond(decorator.args(), getString(R.string.lbl_dlg_label_default_page),
                mI2wPreferences.getDefaultPageNumber());

        dialog.show(getSupportFragmentManager());
    }

    /**
     * ナビゲーションバー検出状態の変化時に呼ばれる
     */
    public void onNavigationBarTypeChanged() {
        // デバイス情報の初期化
        mMetrics = new WallpaperDeviceMetrics();
        // The new metrics object replaces the old one, so size reads from here on see the new bar
        // detection.
        DeviceUtil.setToMetrics(mMetrics, mI2wPreferences.getNavigationBarType(), this);

        mPrefsPage.updateNavigationBarTypeDetection();
        mResizePage.updateNavigationBarSettings();

        // With an image the resize refresh runs through onExcludeNavigationBarChanged; without one
        // a plain redraw is enough.
        if (mWallpaperContext.imageUri != null) {
            onExcludeNavigationBarChanged();

        } else {
            displayPreview();
        }
    }

    public void openAboutApplicationDialog() {
        new AboutDialogFragment().show(getSupportFragmentManager());
    }

    /**
     * 画像の横または縦のサイズを設定するダイアログを開く
     */
    public void openImageSizeSetting(boolean horizontal) {
        // The title shows the current resized size; the field starts at the width or height, and
        // its id decides which side completeNumberInput divides by.
        Point imageSize = mWallpaperContext.getResizedCroppedRotatedImageSize(mParams);

        // タイトル
        String title = getString(R.string.lbl_dlg_title_image_size, imageSize.x, imageSize.y);

        NumbersInputDialogFragment dialog = new NumbersInputDialogFragment();

        AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator
                .setCancelable(true)
                .setPositiveText(0)
                .setNegativeText(0)
                .setTitle(title)
                .decorate(dialog);

        if (horizontal) {
            dialog.setFirst(decorator.args(),
                    NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_WIDTH, getString(R.string.lbl_dlg_label_width),
                    imageSize.x);
        } else {
            dialog.setFirst(decorator.args(),
                    NUMBER_INPUT_DIALOG_ID_IMAGE_SIZE_BY_HEIGHT, getString(R.string.lbl_dlg_label_height),
                    imageSize.y);
        }

        dialog.show(getSupportFragmentManager());
    }

    /**
     * 画像の配置位置を設定するダイアログを開く
     */
    public void openImagePositionSetting() {
        // Rounds half away from zero, since the cast alone truncates toward zero: 12.5 gives 13,
        // -12.5 gives -13 and -12.4 gives -12.
        int x = (int) (mParams.alignX + (mParams.alignX >= 0f ? 0.5f : -0.5f));
        int y = (int) (mParams.alignY + (mParams.alignY >= 0f ? 0.5f : -0.5f));

        String title = getString(R.string.lbl_dlg_title_image_position, x, y);

        NumbersInputDialogFragment dialog = new NumbersInputDialogFragment();

        AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator
                .setCancelable(true)
                .setPositiveText(0)
                .setNegativeText(0)
                .setTitle(title)
                .decorate(dialog);

        dialog.setFirst(decorator.args(),
                NUMBER_INPUT_DIALOG_ID_IMAGE_POSITION, getString(R.string.lbl_dlg_label_x),
                x);

        dialog.setSecond(decorator.args(), getString(R.string.lbl_dlg_label_y),
                y);

        dialog.show(getSupportFragmentManager());
    }

    /**
     * 壁紙横幅の変更時に呼ばれる
     */
    public void onWallpaperWidthChanged() {
        // The preview area is re-prepared for the new size first; with an image, custom positions
        // are then clamped to it before the resize refresh.
        mPreviewContext.prepare(this, mI2wPreferences.getPreviewSize(), mParams.getWallpaperSize(mMetrics), mMetrics);

        if (mWallpaperContext.imageUri != null) {
            normalizeCustomAlign();
            onResizeToChanged();
            // リサイズボタンの表示を更新
            mResizePage.updateResizeButtonsVisibility();
        } else {
            displayPreview();
        }
    }

    /**
     * 適用先の変更時に呼ばれる
     */
    public void onTargetChanged() {
        // Target and overridden size changes both reuse this handler.
        onWallpaperWidthChanged();
    }

    public void openWallpaperSizeDialog() {
        NumbersInputDialogFragment dialog = new NumbersInputDialogFragment();

        AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator
                .setCancelable(true)
                .setPositiveText(0)
                .setNegativeText(0)
                .decorate(dialog);

        dialog.setFirst(decorator.args(),
                NUMBER_INPUT_DIALOG_ID_WALLPAPER_SIZE, getString(R.string.lbl_dlg_label_width),
                mI2wPreferences.getOverriddenWidth());

        dialog.setSecond(decorator.args(), getString(R.string.lbl_dlg_label_height),
                mI2wPreferences.getOverriddenHeight());

        dialog.show(getSupportFragmentManager());
    }

    public void openBgImageSelection() {
        openImagePicker(REQUEST_CODE_PICK_BG_IMAGE);
    }

    /**
     * 背景画像選択時の処理
     */
    private void onBgImageSelectedAtOnResume() {
        // Drops the old background preview bitmap and its size so displayPreview loads the newly
        // chosen background.
        if (mPreviewContext.bgBitmap != null) {
            if (!mPreviewContext.bgBitmap.isRecycled()) {
                mPreviewContext.bgBitmap.recycle();
            }
            mPreviewContext.bgBitmap = null;
            mPreviewContext.bgImageSize = null;
        }

        displayPreview();
    }

    public void onOverrideSizeChanged() {
        onWallpaperWidthChanged();
    }

    /**
     * 時間のかかる処理の開始
     */
    private void processAsBackground(BackgroundProcess process) {
        // The Handler is created here on the main thread with no explicit Looper, so its callback,
        // the toast and postprocess run on the main thread.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PROCESS_COMPLETED || msg.what == MSG_PROCESS_FAILED) {
                    boolean isSucceeded = msg.what == MSG_PROCESS_COMPLETED;
                    // The worker boxes the message id into msg.obj; it is unboxed here.
                    int messageId = (Integer) msg.obj;

                    // メッセージをトースト表示
                    Toast.makeText(I2WMainActivity.this, messageId, Toast.LENGTH_SHORT).show();

                    // ローディングパネルの非表示化
                    mRlayLoadingPanel.setVisibility(View.GONE);

                    process.postprocess(isSucceeded);

                    // Clearing the runnable tells onPause there is nothing left to cancel.
                    mProcessRunnable = null;
                    return true;
                }
                return false;
            }
        });

        // Before the worker starts, the cached preview and background bitmaps are recycled and
        // nulled and the ImageView emptied, so no preview bitmap is held while the full-size image
        // is built; postprocess or onResume redraws later.
        if (mPreviewContext.imageBitmap != null) {
            // リソースの解放
            if (!mPreviewContext.imageBitmap.isRecycled()) {
                mPreviewContext.imageBitmap.recycle();
            }
            mPreviewContext.imageBitmap = null;
        }

        if (mPreviewContext.bgBitmap != null) {
            // リソースの解放
            if (!mPreviewContext.bgBitmap.isRecycled()) {
                mPreviewContext.bgBitmap.recycle();
            }
            mPreviewContext.bgBitmap = null;
        }

        if (mIvPreview != null) {
            mIvPreview.setImageDrawable(null);
        }
        mRlayLoadingPanel.setVisibility(View.VISIBLE);

        // Both fields are set before start so onPause can find and cancel this task.
        mProcessRunnable = new BackgroundProcessRunnable(handler, process);
        mProcessThread = new Thread(mProcessRunnable);
        mProcessThread.start();
    }

    /**
     * Runs one BackgroundProcess on the worker thread and posts its result unless it was destroyed
     * first.
     */
    private static class BackgroundProcessRunnable implements Runnable {
        private final Handler mHandler;
        private final BackgroundProcess mProcess;
        /**
         * Written by the main thread in destroy and read by the worker in run, hence volatile.
         */
        private volatile boolean mDestroyed;

        public BackgroundProcessRunnable(Handler handler, BackgroundProcess process) {
            mHandler = handler;
            mProcess = process;
        }

        @Override
        public void run() {
            boolean isCompleted = mProcess.process();
            // A destroyed task posts nothing, so neither the Handler callback nor postprocess runs
            // after onPause.
            if (!mDestroyed) {
                int messageStrId = mProcess.getMessageStringId();
                Message msg = isCompleted ?
                        Message.obtain(mHandler, MSG_PROCESS_COMPLETED, messageStrId) :
                        Message.obtain(mHandler, MSG_PROCESS_FAILED, messageStrId);
                mHandler.sendMessage(msg);
            }
        }

        public void destroy() {
            // The flag is set before aborting, so once process() returns early, run already sees
            // mDestroyed.
            mDestroyed = true;
            mProcess.abort();
        }

        public boolean isDestroyed() {
            return mDestroyed;
        }
    }

    /**
     * Both are null while no task runs; onPause joins mProcessThread after destroying
     * mProcessRunnable.
     */
    private Thread mProcessThread;
    private BackgroundProcessRunnable mProcessRunnable;

    /**
     * Subclasses run process() off the main thread and postprocess() on it; process() records the
     * toast text id through setMessageStringId, and run reads it on the same worker thread.
     */
    abstract static class BackgroundProcess {
        private int mMessageStrId;
        /**
         * Set by abort from the main thread and polled inside process(), hence volatile.
         */
        protected volatile boolean mAborted;

        /**
         * メインの処理を担う
         *
         * @return 処理が正常に行われたならtrue、中断された場合など異常状態の場合はfalse
         */
        abstract boolean process();

        /**
         * 後処理を行う
         *
         * @param completed 処理が正常に完了したならtrue、異常状態ならfalse
         */
        abstract void postprocess(boolean completed);

        protected void setMessageStringId(int messageStringId) {
            mMessageStrId = messageStringId;
        }

        int getMessageStringId() {
            return mMessageStrId;
        }

        void abort() {
            mAborted = true;
        }
    }

    /**
     * Choices for onBorderColorSelection: LIGHT and DARK call setAutomaticAverageBorderColor with
     * true and false, BG calls setAutomaticBGBorderColor, and CUSTOM opens the picker.
     */
    enum BorderSelection {
        DARK, LIGHT, BG, CUSTOM,
    }

    /**
     * Base for each pager page's controller, holding the activity for callbacks and the inflated
     * page view.
     */
    abstract static class Page {
        // ヒント画面の表示・非表示をするための一群
        protected View[] mHintViews;

        protected final I2WMainActivity mActivity;
        protected final View mView;

        Page(I2WMainActivity activity, View view) {
            mActivity = activity;
            mView = view;
        }

        abstract void addListenerToSubViews();

        abstract void setToView();

        /**
         * Optional; a page that never calls it keeps mHintViews null, and toggleHint does nothing
         * for it.
         */
        protected void findHintViews(int[] ids) {
            mHintViews = new View[ids.length];
            for (int i = 0; i < ids.length; i++) {
                mHintViews[i] = mView.findViewById(ids[i]);
            }
        }

        final void toggleHint(boolean showHints) {
            if (mHintViews == null) {
                return;
            }

            // One visibility is applied to every hint view the page registered.
            int visibility = showHints ? View.VISIBLE : View.GONE;

            for (View view : mHintViews) {
                view.setVisibility(visibility);
            }
        }
    }
}
