/*
 * Applies colour and blur effects to one source bitmap and returns the result. with() stores the
 * source, the quality choice and the blur scale. applyEffect() copies that source into a mutable
 * bitmap and recycles the source. It then builds or reuses per-channel 256-entry lookup tables for
 * auto levels, gamma and contrast, runs a per-pixel PixelEffect chain for brightness, saturation,
 * gray or sepia, and ends with a two-pass blur. The tables hold 16-bit values with 0xff00 as full
 * scale and are cached in fields between calls; after any call that ran an effect, with() must
 * supply a new source before applyEffect() runs again.
 */
package com.belnebex.wallpaper.v2;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 画像エフェクタ
 */
public class Effector {
    private static final String TAG = "effector";
    /**
     * Gray weights as fractions of 65536; they sum to 65535, so white (255,255,255) plus the 1 <<
     * 15 rounding term gives 16744193, which shifts right by 16 to 255.
     */
    private static final int GRAY_SCALE_R_FACTOR = 19589;
    private static final int GRAY_SCALE_G_FACTOR = 38444;
    private static final int GRAY_SCALE_B_FACTOR = 7502;
    /**
     * Sepia divisors applied to the gray sum while it is still scaled by 65536; for white that
     * sum, 16744193, divides to 242, 199 and 145, and black's 32768 gives 0 in every channel.
     */
    private static final int SEPIA_R_FACTOR = 68985;
    private static final int SEPIA_G_FACTOR = 84020;
    private static final int SEPIA_B_FACTOR = 114975;

    /**
     * デバイス密度
     */
    private final float mDensity;
    /**
     * 元画像
     */
    private Bitmap mOrgBitmap;
    /**
     * 色変換時に作成したルックアップテーブル（R）
     * 変換しない場合はnull
     */
    private short[] mLutR;
    /**
     * 色変換時に作成したルックアップテーブル（G）
     * 変換しない場合はnull
     */
    private short[] mLutG;
    /**
     * 色変換時に作成したルックアップテーブル（B）
     * 変換しない場合はnull
     */
    private short[] mLutB;
    /**
     * True selects ARGB_8888 for the working copy, otherwise RGB_565, which stores no alpha
     * channel.
     */
    private boolean mHighQuality;
    /**
     * Density times the effectBlur factor from with(); blur() multiplies blurWidth by it to get a
     * radius in pixels.
     */
    private float mDpToPixel;
    /**
     * Effect summary recorded at the start of the latest applyEffect(), even when no effect runs;
     * null before the first call.
     */
    private String mLastEffectValues;
    /**
     * Share of all pixels clipped at each end of a channel histogram by auto levels; 1,000,000
     * pixels give a count threshold of 1000.
     */
    private final double LEVEL_ADJUST_RATE = 0.001;
    
    /**
     * エフェクト適用前の設定値
     */
    private boolean mLastColorAutoAdjust;
    /**
     * Together with mLastColorAutoAdjust these form the key compared with the new parameters to
     * decide whether the tables are rebuilt; they are written only inside the rebuild branch.
     */
    private boolean mLastGammaCollection;
    private float mLastGammaValue;
    private boolean mLastContrast;
    private int mLastContrastValue;
    
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public Effector(Context context) {
        // Only the display density is read here; the context itself is not kept.
        mDensity = context.getResources().getDisplayMetrics().density;
    }
    
    /**
     * Hands over the input for the next applyEffect(), which recycles it when any effect is
     * enabled, so the caller must not use it afterwards in that case.
     */
    public void with(Bitmap src, boolean highQuality, float effectBlur) {
        mOrgBitmap = src;
        mHighQuality = highQuality;
        mDpToPixel = mDensity * effectBlur;
    }
    
    /**
     * Wallpaperの設定にエフェクトが必要か判定する
     */
    public static boolean hasEffect(WallpaperParams params) {
        // Only the eight switches are checked, not their values, so a switch left at a neutral
        // value such as gamma 1.0 or contrast 0 still counts and still triggers the copy.
        return params.grayScale ||
                params.sepiaToning ||
                params.colorAutoAdjust ||
                params.gammaCollection ||
                params.brightness ||
                params.contrast ||
                params.saturation ||
                params.blur;
    }
    
    public String getLastEffectValues() {
        return mLastEffectValues;
    }
    
    /**
     * 画像エフェクト処理実行
     *
     * @param params エフェクト設定
     * @return エフェクト処理済みのBitmap
     */
    public Bitmap applyEffect(WallpaperParams params) {
        // Recorded before the early return, so it reflects this call even when the original bitmap
        // comes back unchanged.
        mLastEffectValues = params.getEffectValues();
        
        // エフェクトが無い場合は処理無し
        if (!hasEffect(params)) {
            // Returned as is and not recycled, so the caller still owns it and mOrgBitmap stays
            // set for a later call.
            return mOrgBitmap;
        }
        
        // 元画像のコピーを取得
        Bitmap dest = mOrgBitmap.copy(mHighQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, true);
        // Once the source is recycled and cleared, a second applyEffect() without a new with()
        // throws a NullPointerException at the copy step.
        mOrgBitmap.recycle();
        mOrgBitmap = null;
        
        // The cache key holds only the LUT settings. Auto level correction always rebuilds, because
        // its tables come from the histogram of the image given to with(). A null mLutR also
        // forces a rebuild, including the case where the last settings produced no red table.
        // Brightness, saturation, gray, sepia and blur are applied per pixel and are not part of
        // the key.
        if (mLutR == null || params.colorAutoAdjust ||
            // 色変換系の設定が変化した場合は
            // ルックアップテーブル作成しなおし
            mLastColorAutoAdjust != params.colorAutoAdjust ||
            mLastGammaCollection != params.gammaCollection ||
            mLastGammaValue != params.gammaValue ||
            mLastContrast != params.contrast ||
            mLastContrastValue != params.contrastValue) {
            
            // 色変換ルックアップテーブルをnullにして再作成
            mLutR = null;
            mLutG = null;
            mLutB = null;
            
            // 色変換の設定がある場合はルックアップテーブル作成
            if (params.colorAutoAdjust) {
                // Runs first because it reads histograms from dest, which still holds the
                // unmodified pixels here.
                createAutoAdjustLookUpTable(dest);
            }
            
            // 「ガンマ」が有効な場合は色変換ルックアップテーブル更新
            if (params.gammaCollection) {
                // Gamma composes onto any auto-level tables and contrast onto both, so the order
                // of these three calls fixes the order in which the curves apply.
                createGammaLookUpTable(params);
            }
            
            // 「コントラスト」が設定されている場合は色変換ルックアップテーブル更新
            if (params.contrast) {
                createContrastLookUpTable(params);
            }
            
            mLastColorAutoAdjust = params.colorAutoAdjust;
            mLastGammaCollection = params.gammaCollection;
            mLastGammaValue = params.gammaValue;
            mLastContrast = params.contrast;
            mLastContrastValue = params.contrastValue;
        }
        
        // With none of the three table switches on, the rebuild above has left every table null,
        // so the pass without lookups is used; otherwise each pixel goes through the tables first
        // and then through the pixel effect.
        if (!params.colorAutoAdjust &&
                !params.gammaCollection &&
                !params.contrast) {
            // ルックアップテーブルの変換が無い場合は直接bitmapをエフェクト処理
            applyBitmap(dest, params);
        } else {
            applyBitmapLookUpTable(dest, params);
        }
        
        // Blur runs last on the colour-corrected pixels and writes back into dest, returning the
        // same object.
        if (params.blur) {
            dest = blur(dest, params);
        }
        
        return dest;
    }
    
    /**
     * レベル補正（自動）ルックアップテーブル作成
     *
     * @param bitmap 画像
     */
    private void createAutoAdjustLookUpTable(Bitmap bitmap) {
        // Counts each channel's values over the whole image, one row at a time so the buffer is
        // only one row wide, then turns each histogram into a linear stretch table.
        int[] rHist = new int[256];
        int[] gHist = new int[256];
        int[] bHist = new int[256];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] buf = new int[w];
        
        // 画素値ヒストグラムを作成
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(buf, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Alpha is ignored; only the three 8-bit channels of each ARGB int are counted.
                int r = (buf[x] & 0xff0000) >> 16;
                int g = (buf[x] & 0x00ff00) >> 8;
                int b = buf[x] & 0x0000ff;
                
                rHist[r]++;
                gHist[g]++;
                bHist[b]++;
            }
        }
        
        int pixels = w * h;
        // Truncates toward zero, so an image under 1000 pixels gives 0; every channel then finds
        // shadow 0 and highlight 255, and no table is built.
        int sh = (int) (LEVEL_ADJUST_RATE * pixels);
        
        // できるだけ黒つぶれ・しろとびのないように補正するためのテーブルを作成
        int[] rShadowHighlight = calculateShadowHighlight(rHist, sh);
        int[] gShadowHighlight = calculateShadowHighlight(gHist, sh);
        int[] bShadowHighlight = calculateShadowHighlight(bHist, sh);
        
        mLutR = createAutoAdjustColLut(rShadowHighlight[0], rShadowHighlight[1]);
        mLutG = createAutoAdjustColLut(gShadowHighlight[0], gShadowHighlight[1]);
        mLutB = createAutoAdjustColLut(bShadowHighlight[0], bShadowHighlight[1]);
    }
    
    /**
     * Returns {shadow, highlight}: the first value from the dark end, then from the bright end, at
     * which the running count reaches sh. With sh 1000, a channel whose 1000th darkest pixel is 12
     * and whose 1000th brightest is 240 gives {12, 240}.
     */
    private int[] calculateShadowHighlight(int[] hist, int sh) {
        int c = 0;
        int[] shadowHighlight = new int[2];
        
        // しきい値に達するまでの明るさを計算
        for (int i = 0; i < 256; i++) {
            c += hist[i];
            if (c >= sh) {
                shadowHighlight[0] = i;
                break;
            }
        }
        
        c = 0;
        
        // しきい値に達するまでの暗さを計算
        for (int i = 255; i >= 0; i--) {
            c += hist[i];
            if (c >= sh) {
                shadowHighlight[1] = i;
                break;
            }
        }
        
        return shadowHighlight;
    }
    
    /**
     * Maps shadow and below to 0 and highlight and above to 0xff00, and stretches the values
     * between linearly. It returns null in the identity case, so later steps treat the channel as
     * untouched.
     */
    private short[] createAutoAdjustColLut(int shadow, int highlight) {
        // 変換しない場合
        if (shadow == 0 && highlight == 255) {
            return null;
        }
        
        // 変換テーブル作成
        short[] table = new short[256];
        
        // 最低値以下の場合
        for (int i = 0; i <= shadow; i++) {
            table[i] = 0x0000;
        }
        
        // しきい値の範囲で補正
        for (int i = shadow + 1; i < highlight; i++) {
            // For shadow 20, highlight 220 and i 120 this gives 100*0xff00/200 = 32640, whose high
            // byte is 127. The loop runs only when highlight exceeds shadow by at least 2, so the
            // divisor is never zero; when the two are equal, the last loop overwrites that entry
            // with 0xff00.
            table[i] = (short) ((((i - shadow) * 0xff00)) / (highlight - shadow));
        }
        
        // 最大値以上の場合
        for (int i = highlight; i < 256; i++) {
            // As a short, 0xff00 is negative, which is why readers either mask entries with 0xffff
            // or keep only the high byte.
            table[i] = (short) 0xff00;
        }
        
        return table;
    }
    
    /**
     * ガンマ補正ルックアップテーブル作成
     * 変換テーブルは作成されたものを変換して設定する
     *
     * @param params エフェクトパラメータ
     */
    private void createGammaLookUpTable(WallpaperParams params) {
        // ガンマ値が1.0の場合は変換無し
        if (params.gammaValue == 1.0f) {
            // Leaves any existing tables in place, and a null table stays the identity.
            return;
        }
        
        mLutR = createGammaColLut(mLutR, params.gammaValue);
        mLutG = createGammaColLut(mLutG, params.gammaValue);
        mLutB = createGammaColLut(mLutB, params.gammaValue);
    }
    
    /**
     * Builds out = in^(1/gamma) on the 0..0xff00 scale. Without a prior table the input is i/255;
     * with one, each earlier output is normalised by 65280 before the curve, so gamma acts after
     * that table. For gamma 2.2 and i 64, (64/255)^0.4545 is about 0.534, giving 34850, high byte
     * 136.
     */
    private short[] createGammaColLut(short[] rLut, float gamma) {
        // ガンマ変換
        double gdiv = 1.0 / gamma;
        // 変換テーブル
        short[] gLut = new short[256];
        
        // ガンマカーブによるルックアップテーブル作成
        // 先にルックアップテーブルが作成されている場合は、さらにそのルックアップテーブルでガンマ変換を行う
        if (rLut == null) {
            for (int i = 0; i < 256; i++) {
                gLut[i] = (short) (Math.pow((double) i / 255, gdiv) * 65280.0);
            }
        } else {
            for (int i = 0; i < 256; i++) {
                // The mask undoes sign extension so entries at or above 0x8000 read as positive.
                gLut[i] = (short) (Math.pow((double) (rLut[i] & 0xffff) / 65280.0, gdiv) * 65280.0);
            }
        }
        
        return gLut;
    }
    
    /**
     * コントラストルックアップテーブル作成
     * 変換テーブルは作成されたものを変換して設定する
     *
     * @param params エフェクトパラメータ
     */
    private void createContrastLookUpTable(WallpaperParams params) {
        // A value of zero leaves the tables unchanged.
        if (params.contrastValue == 0) {
            return;
        }
        
        mLutR = createContrastColLut(mLutR, params.contrastValue);
        mLutG = createContrastColLut(mLutG, params.contrastValue);
        mLutB = createContrastColLut(mLutB, params.contrastValue);
    }
    
    /**
     * Parameter i is the contrast value. Positive values clip inputs at or below i and at or above
     * 255-i and stretch the rest over the full range, while negative values squeeze the output
     * toward the middle. Earlier tables are used as input when present.
     */
    private short[] createContrastColLut(short[] rLut, int i) {
        short[] contrastLut = new short[256];
        
        // jj and kk are the slopes for negative and positive i, and ii is i on the 0xff00 scale.
        int jj = 255 + 2 * i;
        int kk = 255 - 2 * i;
        int ii = i * 256;
        for (int k = 0; k < 256; k++) {
            // 標準化
            int val;
            if (rLut == null) {
                val = k << 8; // 0xff00 の範囲
            } else {
                val = rLut[k] & 0xffff; // 0xff00 の範囲
            }
            // For i 20, ii is 5120 and kk 215, so input 128 (val 32768) becomes
            // (32768-5120)*255/215 = 32791 with high byte 128; inputs up to 20 give 0 and from 235
            // give 0xff00. For i -20, jj is 215 and ii -5120, so input 0 gives 5120 (20) and input
            // 255 gives 60160 (235).
            val = i > 0 ? val < ii ? 0 : val > (0xff00 - ii) ? 0xff00 : ((val - ii) * 255 / kk) : (val * jj) / 255 - ii;
            
            contrastLut[k] = (short) val;
        }
        
        return contrastLut;
    }
    
    /**
     * 色変換ルックアップテーブルを利用してエフェクト適用する
     *
     * @param dest   適用bitmap
     * @param params エフェクトパラメータ
     */
    private void applyBitmapLookUpTable(Bitmap dest, WallpaperParams params) {
        // 画素値を変換するエフェクトを取得
        PixelEffect pixelEffect = selectPixelEffect(params);
        
        // 適用済み色変換ルックアップテーブルをバイトに戻す
        byte[] rLut = convertLut(mLutR);
        byte[] gLut = convertLut(mLutG);
        byte[] bLut = convertLut(mLutB);
        
        int w = dest.getWidth();
        int h = dest.getHeight();
        int[] buf = new int[w];
        
        for (int y = 0; y < h; y++) {
            // 画素値取得
            dest.getPixels(buf, 0, w, 0, y, w, 1);
            
            for (int x = 0; x < w; x++) {
                // Alpha stays in its top byte and is passed through to the effect unchanged.
                int a = buf[x] & 0xff000000;
                
                int r = (buf[x] & 0x00ff0000) >> 16;
                int g = (buf[x] & 0x0000ff00) >> 8;
                int b = buf[x] & 0x000000ff;
                
                // ルックアップテーブルによる画素値の置き換え
                r = rLut[r] & 0xff;
                g = gLut[g] & 0xff;
                b = bLut[b] & 0xff;
                
                // 画素値の再設定
                buf[x] = pixelEffect.apply(a, r, g, b);
            }
            dest.setPixels(buf, 0, w, 0, y, w, 1);
        }
    }
    
    /**
     * カラーフィルタインターフェース
     * このインターフェースを継承しフィルタ変換結果を返す。
     * apply()はaarrggbb形式で変換後の色を返す。
     */
    private interface PixelEffect {
        /**
         * a arrives already in bits 24..31, so implementations OR it in without shifting.
         */
        int apply(int a, int r, int g, int b);
    }
    
    /**
     * カラーフィルタインターフェースのnull実装
     */
    private static class PixelEffectNone implements PixelEffect {
        PixelEffectNone() {}
        
        @Override
        public int apply(int a, int r, int g, int b) {
            return a | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Lifts the dark end: each channel maps linearly from 0..255 to brightness..255. For example,
     * brightness 64 turns 0 into 64 and 255 into 64 + (255*192 >> 8) = 255.
     */
    private static class PixelEffectBrightnessPlus implements PixelEffect {
        private final int mBrightness;
        private final int mRatio;
        
        PixelEffectBrightnessPlus(int brightness) {
            mBrightness = brightness;
            mRatio = 256 - brightness;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            r = mBrightness + (r * mRatio >> 8);
            g = mBrightness + (g * mRatio >> 8);
            b = mBrightness + (b * mRatio >> 8);
            return a | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Scales each channel by (256 + brightness)/256, with brightness negative; -64 gives ratio
     * 192, so 255 becomes 191 and 0 stays 0.
     */
    private static class PixelEffectBrightnessMinus implements PixelEffect {
        private final int mRatio;
        
        PixelEffectBrightnessMinus(int brightness) {
            mRatio = 256 + brightness;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            r = (r * mRatio >> 8);
            g = (g * mRatio >> 8);
            b = (b * mRatio >> 8);
            return a | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Converts to integer HSV, scales saturation by (100 + saturation)/100 with a cap of 256, and
     * converts back. Hue uses 256 units per degree, so a full turn is 92160 and each 60-degree
     * sector 15360.
     */
    private static class PixelEffectSaturation implements PixelEffect {
        private final int mSaturation;
        
        PixelEffectSaturation(int saturation) {
            mSaturation = saturation;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            // 単位は0..92160
            int hue;
            // 単位は0..256
            int saturation;
            // 単位は0..255
            int value;
            
            // RGBの最大値、最小値を取得する
            int maxValue = Math.max(r, Math.max(g, b));
            int minValue = Math.min(r, Math.min(g, b));
            
            // Hueを取得(0..92160)
            if (maxValue == minValue) {
                // 色情報がない場合はHue0に設定
                hue = 0;
            } else if (maxValue == r) {
                // Adding 92160 before the modulo keeps hue non-negative when g < b; (255,0,128)
                // gives (0-128)*15360/255 = -7710 and hue 84450.
                hue = (92160 + (g - b) * 15360 / (maxValue - minValue)) % 92160;
            } else if (maxValue == g) {
                hue = 30720 + (b - r) * 15360 / (maxValue - minValue);
            } else {
                hue = 61440 + (r - g) * 15360 / (maxValue - minValue);
            }
            
            // Valueを取得
            value = maxValue;
            
            // Saturationを取得(0..256)
            if (value != 0) {
                saturation = maxValue - minValue;
                // Saturation runs 0..256 rather than 0..255, so a fully saturated colour scales to
                // exactly 256.
                saturation = (saturation * 256 / maxValue);
            } else {
                // 明度0は無条件で彩度0
                saturation = 0;
            }
            
            // 彩度を調節
            saturation = saturation * (100 + mSaturation) / 100;
            // The cap keeps 256 - saturation and both 65536 terms below from going negative. +50
            // turns 128 into 192, and -100 gives 0, which sets all three channels to value.
            saturation = Math.min(saturation, 256);
            
            // hue2 is the sector 0..5 and f is the position inside it in 1/256 steps; hue 84450
            // gives sector 5 and f 127.
            int hue2 = (hue / 256 / 60) % 6;
            // 0..256の範囲
            int f = (hue % 15360) / 60;
            // 1-s
            int p = value * (256 - saturation) / 256;
            // 1-(f*s)
            int w = f * saturation;
            w = 65536 - w;
            w = value * w / 65536;
            // 1-((1-f)*s)
            int q = saturation * (256 - f);
            q = 65536 - q;
            q = value * q / 65536;

            // Continuing (255,0,128) with no change: saturation is 256, p is 0 and w =
            // 255*(65536-127*256)/65536 = 128, so sector 5 gives back (255,0,128).
            switch (hue2) {
                case 0: {
                    r = value;
                    g = q;
                    b = p;
                    break;
                }
                case 1: {
                    r = w;
                    g = value;
                    b = p;
                    break;
                }
                case 2: {
                    r = p;
                    g = value;
                    b = q;
                    break;
                }
                case 3: {
                    r = p;
                    g = w;
                    b = value;
                    break;
                }
                case 4: {
                    r = q;
                    g = p;
                    b = value;
                    break;
                }
                case 5: {
                    r = value;
                    g = p;
                    b = w;
                    break;
                }
                default: {
                    // 範囲外の場合は元の色のまま
                    break;
                }
            }
            
            return a | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Brightness runs before saturation, which then sees the brightened channels.
     */
    private static class PixelEffectBrightnessPlusSaturation extends PixelEffectSaturation {
        private final int mBrightness;
        private final int mRatio;
        
        PixelEffectBrightnessPlusSaturation(int brightness, int saturation) {
            super(saturation);
            mBrightness = brightness;
            mRatio = 256 - brightness;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            r = mBrightness + (r * mRatio >> 8);
            g = mBrightness + (g * mRatio >> 8);
            b = mBrightness + (b * mRatio >> 8);
            return super.apply(a, r, g, b);
        }
    }
    
    /**
     * Darkening runs before saturation, as in the plus variant.
     */
    private static class PixelEffectBrightnessMinusSaturation extends PixelEffectSaturation {
        private final int mRatio;
        
        PixelEffectBrightnessMinusSaturation(int brightness, int saturation) {
            super(saturation);
            mRatio = 256 + brightness;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            r = (r * mRatio >> 8);
            g = (g * mRatio >> 8);
            b = (b * mRatio >> 8);
            return super.apply(a, r, g, b);
        }
    }
    
    /**
     * Runs the wrapped effect first, then replaces all three channels with one weighted gray
     * value; alpha comes from the wrapped result.
     */
    private static class PixelEffectGray implements PixelEffect {
        private final PixelEffect mChain;
        
        PixelEffectGray(PixelEffect chain) {
            mChain = chain;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            // 他のフィルタを適用
            int col = mChain.apply(a, r, g, b);
            r = (col & 0x00ff0000) >> 16;
            g = (col & 0x0000ff00) >> 8;
            b = col & 0x000000ff;
            
            // グレースケールに変換
            int gray = GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + (1 << 15);
            
            r = gray >> 16;
            g = gray >> 16;
            b = gray >> 16;
            
            return (col & 0xff000000) | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Uses the same gray sum as PixelEffectGray, but divides it by a different constant per
     * channel, which tints the result.
     */
    private static class PixelEffectSepia implements PixelEffect {
        private final PixelEffect mChain;
        
        PixelEffectSepia(PixelEffect chain) {
            mChain = chain;
        }
        
        @Override
        public int apply(int a, int r, int g, int b) {
            int col = mChain.apply(a, r, g, b);
            r = (col & 0x00ff0000) >> 16;
            g = (col & 0x0000ff00) >> 8;
            b = col & 0x000000ff;
            
            int gray = GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + (1 << 15);
            
            r = gray / SEPIA_R_FACTOR;
            g = gray / SEPIA_G_FACTOR;
            b = gray / SEPIA_B_FACTOR;
            
            return (col & 0xff000000) | (r << 16) | (g << 8) | b;
        }
    }
    
    /**
     * Picks one brightness/saturation effect from the switches and the sign of brightnessValue,
     * where zero takes the plus branch and acts as identity, then wraps it in gray or sepia. Gray
     * wins when both are set, so sepia is then ignored.
     */
    private PixelEffect selectPixelEffect(WallpaperParams params) {
        PixelEffect pixelEffect;
        
        if (params.brightness) {
            if (params.saturation) {
                if (params.brightnessValue >= 0) {
                    pixelEffect = new PixelEffectBrightnessPlusSaturation(params.brightnessValue, params.saturationValue);
                } else {
                    pixelEffect = new PixelEffectBrightnessMinusSaturation(params.brightnessValue, params.saturationValue);
                }
            } else {
                if (params.brightnessValue >= 0) {
                    pixelEffect = new PixelEffectBrightnessPlus(params.brightnessValue);
                } else {
                    pixelEffect = new PixelEffectBrightnessMinus(params.brightnessValue);
                }
            }
        } else if (params.saturation) {
            pixelEffect = new PixelEffectSaturation(params.saturationValue);
        } else {
            pixelEffect = new PixelEffectNone();
        }
        
        if (params.grayScale) {
            pixelEffect = new PixelEffectGray(pixelEffect);
        } else if (params.sepiaToning) {
            pixelEffect = new PixelEffectSepia(pixelEffect);
        }
        
        return pixelEffect;
    }
    
    /**
     * Shifting the signed short right by 8 turns 0xff00 into -1, which casts to byte 0xff, so full
     * scale still reads as 255.
     */
    private byte[] convertLut(short[] src) {
        byte[] result = new byte[256];
        
        if (src == null) {
            for (int i = 0; i < 256; i++) {
                result[i] = (byte) i;
            }
        } else {
            for (int i = 0; i < 256; i++) {
                result[i] = (byte) (src[i] >> 8);
            }
        }
        
        return result;
    }
    
    private void applyBitmap(Bitmap dest, WallpaperParams params) {
        PixelEffect pixelEffect = selectPixelEffect(params);
        // Nothing changes per pixel here, as when blur is the only switch on, so the pass is
        // skipped.
        if (pixelEffect instanceof PixelEffectNone) {
            return;
        }
        
        int w = dest.getWidth();
        int h = dest.getHeight();
        int[] buf = new int[w];
        
        for (int y = 0; y < h; y++) {
            // ピクセル取得
            dest.getPixels(buf, 0, w, 0, y, w, 1);
            
            for (int x = 0; x < w; x++) {
                // 透過値取得
                int a = buf[x] & 0xff000000;
                
                // ピクセルの色情報を個別のRGBに分ける
                int r = (buf[x] & 0x00ff0000) >> 16;
                int g = (buf[x] & 0x0000ff00) >> 8;
                int b = buf[x] & 0x000000ff;
                
                buf[x] = pixelEffect.apply(a, r, g, b);
            }
            dest.setPixels(buf, 0, w, 0, y, w, 1);
        }
    }
    
    /**
     * Maps pixel radius to sigma piecewise: fixed values for 1 to 3, then 0.5 steps from 1.5 at 4
     * to 4.5 at 10, then 0.3 steps to 7.5 at 20, then 6.5 plus the square root of the excess,
     * which also gives 7.5 at 21.
     */
    private double calculateSigma(int val) {
        if (val == 1) {
            return 0.8;
        } else if (val == 2) {
            return 1.0;
        } else if (val == 3) {
            return 1.3;
        } else if (val <= 10) {
            return 1.5 + 0.5 * (val - 4);
        } else if (val <= 20) {
            return 4.5 + 0.3 * (val - 10);
        } else {
            return 6.5 + Math.sqrt(val - 20);
        }
    }
    
    private Bitmap blur(Bitmap dest, WallpaperParams params) {
        double x;
        float r = 0;
        
        // Rounds blurWidth times density times effectBlur to the nearest pixel, at least 1; width
        // 4 at density 2.0 and factor 1.0 gives radius 8, a 17-tap kernel.
        int radius = (int) ((params.blurWidth * mDpToPixel) + 0.5f);
        if (radius < 1) {
            radius = 1;
        }
        
        int range = radius * 2 + 1;
        float[] kernel = new float[range];
        
        // カーネル作成
        double sigma = calculateSigma(radius);
        for (int i = 0; i <= radius; i++) {
            int j = radius - i;
            // Each weight is exp(-j^2/(4 sigma^2)) for distance j from the centre, written to both
            // ends so the kernel is symmetric.
            x = -0.5 * j * j / (2.0 * sigma * sigma);
            kernel[i] = kernel[range - 1 - i] = (float) Math.exp(x);
        }

        for (int i = 0; i < range; i++) {
            r += kernel[i];
        }

        // カーネル加重値正規化
        for (int i = 0; i < range; i++) {
            // Normalising to a sum of 1 keeps overall brightness unchanged.
            kernel[i] /= r;
        }
        
        // fixed point
        int[] fx = new int[range];
        for (int i = 0; i < range; i++) {
            // Converts to 16.16 fixed point; truncation makes the weights sum to slightly under
            // 65536, so results can land one level lower.
            fx[i] = (int) (kernel[i] * 65536.0f);
        }
        
        // テンポラリbitmap作成
        int srcWidth = dest.getWidth();
        int srcHeight = dest.getHeight();
        // The vertical pass writes into this separate bitmap so it never reads pixels it has
        // already blurred; the horizontal pass then writes back into dest.
        Bitmap tmp = Bitmap.createBitmap(srcWidth, srcHeight, dest.getConfig());

        // 縦ブレ
        int[] srcColumn = new int[range * 2 + srcHeight + 1];
        int[] sColumn = new int[srcHeight];
        for (int column = 0; column < srcWidth; column++) {
            getVerticalPixels(dest, srcColumn, radius, column, srcHeight);
            // 端は境界の画素で埋める
            int bottomPadding = radius + srcHeight;
            // Edge pixels are repeated so the kernel near the top and bottom sees the border value
            // instead of zeros.
            int topBorder = srcColumn[radius];
            int bottomBorder = srcColumn[bottomPadding - 1];
            for (int i = 0; i < radius; i++) {
                srcColumn[i] = topBorder;
                srcColumn[bottomPadding + i] = bottomBorder;
            }
            for (int i = 0; i < srcHeight; i++) {
                int sr = 0;
                int sg = 0;
                int sb = 0;
                for (int j = 0; j < range; j++) {
                    int col = srcColumn[i + j];
                    // Red is pre-shifted to value*256 and green to value*16, so red's sum lands
                    // near bits 24..31, green's near 20..27 and blue's near 16..23. The red sum
                    // can pass the int sign bit, but the shift and mask below keep only those
                    // bits, which the wraparound leaves intact.
                    sr += fx[j] * ((col & 0x00ff0000) >> 8);
                    sg += fx[j] * ((col & 0x0000ff00) >> 4);
                    sb += fx[j] * (col & 0x000000ff);
                }
                // Shifts each sum back to its ARGB position; alpha is forced to 0xff, so the blur
                // drops transparency.
                sColumn[i] = 0xff000000 | ((sr >> 8) & 0x00ff0000) | ((sg >> 12) & 0x0000ff00) | ((sb >> 16) & 0x000000ff);
            }
            setVerticalPixels(tmp, sColumn, column, srcHeight);
        }

        // 横ブレ
        int[] srcRow = new int[srcWidth + radius * 2 + 1];
        int[] sRow = new int[srcWidth];

        for (int y = 0; y < srcHeight; y++) {
            // Rows are read from tmp into offset radius, leaving room for the left padding.
            tmp.getPixels(srcRow, radius, srcWidth, 0, y, srcWidth, 1);
            // 端は境界の画素で埋める
            int rightPadding = radius + srcWidth;
            int leftBorder = srcRow[radius];
            int rightBorder = srcRow[rightPadding - 1];
            for (int i = 0; i < radius; i++) {
                srcRow[i] = leftBorder;
                srcRow[rightPadding + i] = rightBorder;
            }
            for (int i = 0; i < srcWidth; i++) {
                int sr = 0;
                int sg = 0;
                int sb = 0;
                for (int j = 0; j < range; j++) {
                    int col = srcRow[i + j];
                    sr += fx[j] * ((col & 0x00ff0000) >> 8);
                    sg += fx[j] * ((col & 0x0000ff00) >> 4);
                    sb += fx[j] * (col & 0x000000ff);
                }
                sRow[i] = 0xff000000 | ((sr >> 8) & 0x00ff0000) | ((sg >> 12) & 0x0000ff00) | ((sb >> 16) & 0x000000ff);
            }
            dest.setPixels(sRow, 0, srcWidth, 0, y, srcWidth, 1);
        }
        // Frees the intermediate once both passes are done; dest now holds the blurred image.
        tmp.recycle();
        
        return dest;
    }
    
    private void getVerticalPixels(Bitmap src, int[] dest, int offset, int x, int count) {
        for (int i = 0; i < count; i++) {
            // Fills dest from index offset onward, one getPixel call per row; the padding slots on
            // either side are left for the caller.
            dest[i + offset] = src.getPixel(x, i);
        }
    }
    
    private void setVerticalPixels(Bitmap dest, int[] src, int x, int count) {
        for (int i = 0; i < count; i++) {
            // Writes src[0..count) down column x, one setPixel call per row.
            dest.setPixel(x, i, src[i]);
        }
    }
}
