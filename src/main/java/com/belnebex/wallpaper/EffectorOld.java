/*
 * Applies colour effects to a bitmap: auto levels and gamma through per-channel lookup tables,
 * plus brightness, grayscale and sepia. Each pass reads and writes one row at a time on a mutable
 * copy. applyEffect copies and recycles the input, builds the tables on its first run, then
 * dispatches to one apply method. The table variants fold brightness and gray or sepia in after
 * the lookup. Tables are shorts in 8.8 fixed point, and convertLut reduces them to bytes before
 * each pass.
 */
package com.belnebex.wallpaper;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

public class EffectorOld {

	/**
	 * Fraction of pixels clipped at each end of every channel's histogram when building auto-level
	 * tables; 0.001 means 0.1%.
	 */
	private static final double LEVEL_ADJUST_RATE = 0.001;
	/**
	 * Luminance weights in 16.16 fixed point. They sum to 65535, so white gives 255*65535+0x8000 =
	 * 16744193, and >>16 yields 255.
	 */
	private static final int GRAY_SCALE_R_FACTOR = 19589;//0.299
	private static final int GRAY_SCALE_G_FACTOR = 38444;//0.587
	private static final int GRAY_SCALE_B_FACTOR = 7502;//0.114
	/**
	 * The sepia divisors apply to the unshifted weighted sum, so white yields R 16744193/68985 =
	 * 242, G 199 and B 145.
	 */
	private static final int SEPIA_R_FACTOR = 68985;
	private static final int SEPIA_G_FACTOR = 84020;
	private static final int SEPIA_B_FACTOR = 114975;

	/**
	 * Input bitmap; applyEffect recycles it and sets this field to null whenever any effect is
	 * set.
	 */
	private Bitmap mOrgBitmap;
	private boolean mHighQuality;
	private final int mBrightnessValue;
	private final double mGammaValue;
	private final Set<EffectorOld.EffectType> mEffects;
	/**
	 * Set once the tables are built. reuse does not clear it, so later bitmaps use the tables
	 * built from the first one.
	 */
	private boolean mPrepared = false;
	
	public static enum EffectType {
		GRAY_SCALE,
		SEPIA,
		AUTO,
		BRIGHTNESS,
		GAMMA
	}

	//LUT
	private short[] mLutR;
	/**
	 * Tables hold each output value times 256 plus 128 in a short. Entries above 32767 therefore
	 * wrap negative, and 255 is stored as -128 (65408 unsigned). A null table stands for identity.
	 */
	private short[] mLutG;
	private short[] mLutB;
	
	/**
	 * The effect set is copied into a new HashSet, so later changes to the caller's set don't
	 * affect this instance.
	 */
	public EffectorOld(Bitmap bitmap,Set<EffectType> effects, int brightnessValue, double gammaValue,boolean highQuality){
		mOrgBitmap = bitmap;
		mEffects = new HashSet<EffectType>();
		mEffects.addAll(effects);
		mBrightnessValue = brightnessValue;
		mGammaValue = gammaValue;
		mHighQuality = highQuality;
	}	

	/**
	 * Uses Set.equals, so any Set with the same members matches; gamma is compared exactly as a
	 * double.
	 */
	public boolean areParametersSame(Set<EffectType> effects, int brightness, double gamma, boolean highQuality){
		return this.mEffects.equals(effects) &&
					this.mBrightnessValue == brightness &&
					this.mGammaValue == gamma &&
					this.mHighQuality == highQuality;
	}
	
	/**
	 * Needed before each applyEffect after the first one that ran effects, since that call leaves
	 * mOrgBitmap null. Effects, brightness, gamma and already built tables are kept.
	 */
	public void reuse(Bitmap bitmap, boolean highQuality){
		mOrgBitmap = bitmap;
		mHighQuality = highQuality;
	}
	
	/**
	 * Returns a new mutable copy, in ARGB_8888 or otherwise RGB_565, with the effects applied, and
	 * recycles the input. With an empty set the input itself is returned, neither copied nor
	 * recycled.
	 */
	public Bitmap applyEffect(){
		if(mEffects != null && !mEffects.isEmpty()){
			final Bitmap copiedBitmap = mOrgBitmap.copy(mHighQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, true);
			// From here on the caller's bitmap is unusable, and only the returned copy remains
			// valid.
			mOrgBitmap.recycle();
			mOrgBitmap = null;
			boolean isAuto = mEffects.contains(EffectType.AUTO);
			boolean isBrightness = mEffects.contains(EffectType.BRIGHTNESS);
			boolean isGamma = mEffects.contains(EffectType.GAMMA);
			boolean isGrayScale = mEffects.contains(EffectType.GRAY_SCALE);
			boolean isSepia = mEffects.contains(EffectType.SEPIA);
			
			//先にluTを作るところを作る
			if(!mPrepared){
				if(isAuto){
					createAutoAdjustLookUpTable(copiedBitmap);
				}
				if(isGamma){
					createGammaLookUpTable();
				}
				mPrepared = true;
			}
			
			//モードにより分岐
			if((isAuto || isGamma)){
				if(isGrayScale){
					applyLookUpTableGrayScale(copiedBitmap ,isBrightness);
				}else if(isSepia){
					applyLookUpTableSepia(copiedBitmap, isBrightness);
				}else{
					applyLookUpTable(copiedBitmap, isBrightness);
				}
			}else{
				if(isGrayScale){
					applyGrayScale(copiedBitmap ,isBrightness);
				}else if(isSepia){
					applySepia(copiedBitmap ,isBrightness);
				}else if(isBrightness){
					applyBrightness(copiedBitmap);
				}
			}
			return copiedBitmap;
		}
		return mOrgBitmap;
	}
	
	/**
	 * Counts each channel value over all rows using a one-row buffer, finds the clip points per
	 * channel, then builds one table per channel.
	 */
	private void createAutoAdjustLookUpTable(Bitmap bitmap){
		//ヒストグラムを作る
		final int[] numR = new int[256];
		final int[] numG = new int[256];
		final int[] numB = new int[256];
		
		final int w = bitmap .getWidth();
		final int h = bitmap .getHeight();
		final int[] pixels = new int[w];
		for(int y= 0;y<h;y++){
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for(int x=0;x<w;x++){
				final int r = (pixels[x] & 0x00ff0000) >> 16;
				final int g = (pixels[x] & 0x0000ff00) >> 8;
				final int b = pixels[x] & 0x000000ff;
				numR[r]++;
				numG[g]++;
				numB[b]++;
			}
		}
		
		// Example: a 1000x800 image gives 800 pixels per end. An image under 1000 pixels gives 0,
		// so both scans stop at 0 and 255 and every table is null.
		final int numLevels = (int)(w*h*LEVEL_ADJUST_RATE);

		final int[] levelR = calculateShadowHighlight(numR, numLevels);
		final int[] levelG = calculateShadowHighlight(numG, numLevels);
		final int[] levelB = calculateShadowHighlight(numB, numLevels);
		
		mLutR=createAutoAdjustColLut(levelR[0],levelR[1]);
		mLutG=createAutoAdjustColLut(levelG[0],levelG[1]);
		mLutB=createAutoAdjustColLut(levelB[0],levelB[1]);
	}
	
	/**
	 * Returns {shadow, highlight}: the first value, scanning from the bottom and then from the
	 * top, at which the running count reaches numLevels.
	 */
	private int[] calculateShadowHighlight(int[] histo, int numLevels){
		final int[] ret = new int[2];
		int tmp = 0;
		for(int i=0;i<256;i++){
			tmp= tmp + histo[i];
			if(tmp >= numLevels){
				ret[0]=i;
				break;
			}
		}
		tmp=0;
		for(int i=255;i>=0;i--){
			tmp = tmp + histo[i];
			if(tmp >= numLevels){
				ret[1] = i;
				break;
			}
		}
		return ret;
	}
	
    /**
     * Maps level0 and below to 0 and level1 and above to 255, stretching the values between
     * linearly. Example: with level0 10 and level1 200, i 105 gives 95*65280/190+128 = 32768,
     * which convertLut turns into 128.
     */
    private short[] createAutoAdjustColLut(int level0, int level1) {

        // 指定されたトーンカーブの幅からBYTE入力値をカラー調整した値へ変換するLUTを作る
        if (level0 == 0 && level1 == 255) {
			return null;// 変換不要
		}

        short[] lut = new short[256];// 変換テーブルをまず作ってみる

        int i = 0;
        // 128 encodes output 0 plus the rounding offset; the -128 below is 65408 read unsigned,
        // which is 255*256+128.
        while (i <= level0) {
            lut[i] = 128;
            ++i;
        }

        int div = level1 - level0;
        while (i < level1) {
            lut[i] = (short) ((i - level0) * 65280 / div + 128);
            ++i;
        }
        // Restarting at level1 makes that entry the top value, even though the stretch loop
        // stopped before it.
        i = level1;
        while (i < 256) {
            lut[i] = -128;
            ++i;
        }

        return lut;
    }
	
	private void createGammaLookUpTable(){
		// Gamma 1 leaves the auto tables, or null, untouched.
		if(mGammaValue == 1) return;
	
		mLutR = createGammaColLut(mLutR);
		mLutG = createGammaColLut(mLutG);
		mLutB = createGammaColLut(mLutB);
	}
	
	private short[] createGammaColLut(short[] inLut){
		final double gammaRev = 1/mGammaValue;
		final short[] retLut = new short[256];
		if(inLut == null){
			for(int i= 0;i<256;i++){
				// Example with gamma 2: i 64 gives sqrt(64/255)*65280+128 = 32831, and convertLut
				// turns it into 128.
				retLut[i]=(short) ((int)(Math.pow((double)i/255,gammaRev)*65280)+128);
			}
		}else{
			for(int i= 0;i<256;i++){
				// An auto table entry is read as unsigned 16 bits, its rounding 128 taken off and
				// the rest scaled by 65280, so it ranges from 0 to 1. The 128 is added back.
				retLut[i]=(short) ((int)(Math.pow((double)((inLut[i]&0x0000ffff)-128)/65280,gammaRev)*65280)+128);
			}
		}
		return retLut;
	}
	
	
	/*
	 * ルックアップテーブルと輝度調整から新しいr,g,bへ
	 */
	private void applyLookUpTable(Bitmap bitmap, boolean isBrightness) {
		// Per pixel the table comes first, then brightness is applied to the table result; alpha
		// is kept as is.
		final byte[] lutRb = convertLut(mLutR);//LUTを8bitに変換する
		final byte[] lutGb = convertLut(mLutG);
		final byte[] lutBb = convertLut(mLutB);
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w];

		int a;
		// Positive brightness b maps c to c*(256-b)/256+b, pulling toward white: b 64 sends 0 to
		// 64 and 255 to 191+64 = 255. For b from 0 to 255, results stay within 0..255. Negative b
		// scales toward black: b -64 sends 200 to 150.
		final int brightness = isBrightness ? mBrightnessValue : 0;

		if (brightness >= 0) {
			final int b2 = 256 - brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					pixels[i] = a | ((((lutRb[(pixels[i] & 0x00ff0000) >> 16] & 0x000000ff) * b2) >> 8) + brightness) << 16 //&0xで負の値を正にする
								| ((((lutGb[(pixels[i] & 0x0000ff00) >> 8] & 0x000000ff) * b2) >> 8) + brightness) << 8
								| ((((lutBb[(pixels[i] & 0x000000ff)] & 0x000000ff) * b2) >> 8) + brightness);
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		} else {
			final int b2 = 256 + brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					pixels[i] = ((lutRb[(pixels[i] & 0x00ff0000) >> 16]& 0x000000ff) * b2) >> 8 <<16 //&0xで負の値を正にする
					| ((lutGb[(pixels[i] & 0x0000ff00) >> 8]& 0x000000ff) * b2) >> 8 << 8
					| ((lutBb[(pixels[i] & 0x000000ff)]& 0x000000ff) * b2) >> 8| a;
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		}
	}
	
	/*
	 * LUTを8bitに変換する
	 */
	private byte[] convertLut(short[] lut){
		// Keeps the high byte of each 16-bit entry. The arithmetic shift and byte cast give that
		// same byte for wrapped negative entries, so -128 becomes -1, which is read as 255. A null
		// table yields identity.
		final byte[] bLut = new byte[256];
		if(lut == null){
			for(int i=0;i<256;i++){
				bLut[i] = (byte)i;
			}
		}else{
			for(int i=0;i<256;i++){
				bLut[i] = (byte)(lut[i] >> 8);
			}
		}
		return bLut;
	}


	/*
	 * グレースケールに変換 L = 0.299 R + 0.587 G + 0.114 B
	 */
	private void applyGrayScale(Bitmap bitmap ,boolean isBrightness) {
		// Brightness is applied to each channel first, then the weighted sum makes the gray value.
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w];

		final int brightness = isBrightness ? mBrightnessValue : 0;
		int modi, g, a;

		if (brightness >= 0) {
			final int b2 = 256 - brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					modi = a | ((((((pixels[i] & 0x00ff0000) >> 16) * b2) >> 8) + brightness) << 16)
							 	| (((((pixels[i] & 0x0000ff00) >> 8) * b2)) >> 8) + brightness << 8
							 	| (((((pixels[i] & 0x000000ff) * b2) >> 8) + brightness));

					// Adding 0x8000 before >>16 rounds to the nearest value rather than down.
					g = ((((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
							+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
							+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000) >> 16);
					pixels[i] = (g << 16 | g << 8 | g) | a;// AARRGGBB
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		} else {
			final int b2 = 256 + brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					modi = ((((pixels[i] & 0x00ff0000) >> 16) * b2) >> 8) << 16
								| (((((pixels[i] & 0x0000ff00) >> 8) * b2)) >> 8) << 8
								| ((((pixels[i] & 0x000000ff) * b2)) >> 8) | a;
					g = ((((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
							+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
							+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000) >> 16);
					pixels[i] = (g << 16 | g << 8 | g) | a;// AARRGGBB
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		}

	}

	/**
	 * Uses the same brightness step as applyGrayScale, but the weighted sum keeps its 16
	 * fractional bits, and each channel divides it by its own sepia divisor.
	 */
	private void applySepia(Bitmap bitmap ,boolean isBrightness) {
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w];

		final int brightness = isBrightness ? mBrightnessValue : 0;
		int modi, v, a;

		if (brightness >= 0) {
			final int b2 = 256 - brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					modi = a | ((((((pixels[i] & 0x00ff0000) >> 16) * b2) >> 8) + brightness) << 16)
							 	| (((((pixels[i] & 0x0000ff00) >> 8) * b2)) >> 8) + brightness << 8
							 	| (((((pixels[i] & 0x000000ff) * b2) >> 8) + brightness));

					v = (((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
						+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
						+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000);
					pixels[i] = ((v / SEPIA_R_FACTOR) << 16 | (v / SEPIA_G_FACTOR) << 8 | v / SEPIA_B_FACTOR) | a;
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		} else {
			final int b2 = 256 + brightness;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					a = pixels[i] & 0xff000000;
					modi = ((((pixels[i] & 0x00ff0000) >> 16) * b2) >> 8) << 16
								| (((((pixels[i] & 0x0000ff00) >> 8) * b2)) >> 8) << 8
								| ((((pixels[i] & 0x000000ff) * b2)) >> 8) | a;
					v = (((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
						+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
						+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000);
					pixels[i] = ((v / SEPIA_R_FACTOR) << 16 | (v / SEPIA_G_FACTOR) << 8 | v / SEPIA_B_FACTOR) | a;
				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		}

	}

	// 明るさを調整する(正なら白寄せ、負なら黒寄せ)
	private void applyBrightness(Bitmap bitmap) {
		// Reads mBrightnessValue directly because applyEffect calls this only when BRIGHTNESS is
		// set. It uses the same formulas as the brightness step in the other methods.
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w];

		if (mBrightnessValue >= 0) {
			final int b2 = 256 - mBrightnessValue;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					int b1 = pixels[i] & 0x00ff0000;
					int b2nd = pixels[i] & 0x0000ff00;
					int b3rd = pixels[i] & 0x000000ff;
					pixels[i] = (pixels[i] & 0xff000000)
							| ((((b1 >> 16) * b2) >> 8) + mBrightnessValue) << 16
							| (((( b2nd >> 8) * b2) >> 8) + mBrightnessValue) << 8
							|(((b3rd * b2) >> 8) + mBrightnessValue);

				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		} else {
			final int b2 = 256 + mBrightnessValue;
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int i = 0; i < pixels.length; i++) {
					int b1 = pixels[i] & 0x00ff0000;
					int b2nd = pixels[i] & 0x0000ff00;
					int b3rd = pixels[i] & 0x000000ff;
					pixels[i] = (pixels[i] & 0xff000000)
							| ((((b1 >> 16) * b2) >> 8) << 16)
							| (((b2nd >> 8) * b2) >> 8) << 8
							| (b3rd * b2) >> 8;

				}
				bitmap.setPixels(pixels, 0, w, 0, y, w, 1);
			}
		}
	}

	
/*
 * luTとグレースケールとか組み合わせたパターン
 */
private void applyLookUpTableGrayScale(Bitmap bitmap,boolean isBrightness) {
	// Table, then brightness, then luminance, so the gray value reflects the levelled and
	// brightened channels.
	final byte[] lutRb = convertLut(mLutR);//LUTを8bitに変換する
	final byte[] lutGb = convertLut(mLutG);
	final byte[] lutBb = convertLut(mLutB);
	final int w = bitmap .getWidth();
	final int h = bitmap .getHeight();
	final int[]pixels = new int[w];

	int modi,g,a;
	int brightness = isBrightness ? mBrightnessValue : 0;
	if(brightness >=0){
		final int b2 = 256 - brightness;
		for(int y= 0;y<h;y++){
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for(int i= 0;i <pixels.length;i++){
				a= pixels[i]&0xff000000;
					modi =  a | ((((( lutRb[(pixels[i]&0x00ff0000 ) >> 16]&0x000000ff)*b2)  >> 8) + brightness)<<16)
								| ((((lutGb[(pixels[i]&0x0000ff00) >> 8]&0x000000ff) * b2)) >> 8) + brightness << 8
								| (((( lutBb[pixels[i]&0x000000ff]&0x000000ff) * b2 ) >> 8)) + brightness;
					
					g = 
							(
								(
									(((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
									+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
									+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR
									+ 0x8000) >> 16
								)

							);
						pixels[i] =(g<<16 | g <<8 | g) | a ;
				}
				bitmap.setPixels(pixels,0,w,0,y,w,1);
		}
	}else{
		final int b2 = 256 + brightness;
		for(int y= 0;y<h;y++){
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for(int i= 0;i <pixels.length;i++){
				a= pixels[i]&0xff000000;
				modi = (( (lutRb[(pixels[i]&0x00ff0000) >> 16]&0x000000ff)*b2) >> 8) << 16
						| (((lutGb[(pixels[i]&0x0000ff00) >> 8]&0x000000ff) * b2) >> 8) << 8
						| ((lutBb[pixels[i]&0x000000ff]&0x000000ff) * b2) >> 8 | a;
			
				g = 
						(	
							(
								(((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
								+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
								+ (modi & 0x000000ff) * 	GRAY_SCALE_B_FACTOR
								+ 0x8000) >> 16
							)
						
						);
				pixels[i] =(g<<16 | g <<8 | g) | a ;
			}
			bitmap.setPixels(pixels,0,w,0,y,w,1);
		}
	}
}

//luTとセピアパターン
private void applyLookUpTableSepia(Bitmap bitmap,boolean isBrightness) {
	// Same order as applyLookUpTableGrayScale, ending in the sepia divisors instead of a shift.
	final byte[] lutRb = convertLut(mLutR);//LUTを8bitに変換する
	final byte[] lutGb = convertLut(mLutG);
	final byte[] lutBb = convertLut(mLutB);
	final int w = bitmap .getWidth();
	final int h = bitmap .getHeight();
	final int[]pixels = new int[w];

	int modi,v,a;
	int brightness = isBrightness ? mBrightnessValue : 0;
	if(brightness >=0){
		final int b2 = 256 - brightness;
        for(int y= 0;y<h;y++){
                bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
                for(int i= 0;i <pixels.length;i++){
                	a= pixels[i]&0xff000000;
                  modi =		a | ((((( lutRb[(pixels[i]&0x00ff0000 ) >> 16]&0x000000ff)*b2)  >> 8) + brightness)<<16)
							 	| ((((lutGb[(pixels[i]&0x0000ff00) >> 8]&0x000000ff) * b2)) >> 8) + brightness << 8
							 	| (((( lutBb[pixels[i]&0x000000ff]&0x000000ff) * b2 ) >> 8)) + brightness;

                	v =	(((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
        				+ ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
        				+ (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000);
                    pixels[i] = ((v / SEPIA_R_FACTOR)<<16 | (v/SEPIA_G_FACTOR)<<8 | v/SEPIA_B_FACTOR)|a;
				}
				bitmap.setPixels(pixels,0,w,0,y,w,1);
		}
	}else{
		final int b2 = 256 + brightness;
		for(int y= 0;y<h;y++){
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for(int i= 0;i <pixels.length;i++){
				a= pixels[i]&0xff000000;
				modi = (( (lutRb[(pixels[i]&0x00ff0000) >> 16]&0x000000ff)*b2) >> 8) << 16
						| (((lutGb[(pixels[i]&0x0000ff00) >> 8]&0x000000ff) * b2) >> 8) << 8
						| ((lutBb[pixels[i]&0x000000ff]&0x000000ff) * b2) >> 8 | a;
                v = (((modi & 0x00ff0000) >> 16) * GRAY_SCALE_R_FACTOR
                        + ((modi & 0x0000ff00) >> 8) * GRAY_SCALE_G_FACTOR
                        + (modi & 0x000000ff) * GRAY_SCALE_B_FACTOR + 0x8000);

                pixels[i] = ((v / SEPIA_R_FACTOR)<<16 | (v/SEPIA_G_FACTOR)<<8 | v/SEPIA_B_FACTOR)|a;//0x8000でバイアスをかけている
			}
			bitmap.setPixels(pixels,0,w,0,y,w,1);
		}
	}
}

}
