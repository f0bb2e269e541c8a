/*
 * Applies color adjustments to an Android bitmap: an optional per-channel levels stretch taken
 * from the image histogram and an optional gamma curve, both held as 256-entry 16-bit lookup
 * tables, then an optional brightness shift, then an optional gray or sepia tone. The constructor
 * fixes the effect set and its parameters. applyEffect makes a mutable copy of the stored bitmap
 * and recycles the source. On its first run only, it builds the tables, then it dispatches to one
 * of six pixel methods. Later bitmaps arrive through reuse and are processed with the tables
 * already built. Every pixel method works one row at a time and keeps each pixel's alpha.
 */
package com.belnebex.wallpaper;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

class EffecterOld {
	
	/**
	 * Recycled and set to null by applyEffect whenever any effect is set, so a new bitmap must
	 * arrive through reuse before the next call.
	 */
	private Bitmap mOrgBitmap;
	private Set<EffecterOld.EffectType> mEffects;
	/**
	 * Non-negative values map a channel c to value + c*(256-value)/256 and negative ones to
	 * c*(256+value)/256; channels stay within 0..255 for values from -256 to 255.
	 */
	private int mBrightnessValue;
	private double mGammaValue;
	/**
	 * Chooses the working copy's config: ARGB_8888 when true, RGB_565 otherwise.
	 */
	private boolean mHighQuality;
	
	/**
	 * Per-channel tables in 8.8 fixed point with +128 for rounding, read as unsigned, so
	 * 255*256+128 is stored as -128; null means identity.
	 */
	private short[] mLutR;
	private short[] mLutG;
	private short[] mLutB;
	
	/**
	 * Weights scaled by 65536 and summing to 65535, so the weighted sum plus 32768, shifted right
	 * 16, turns white into 255 and black into 0.
	 */
	private int GRAY_SCALE_R_FACTOR = 19589;
	private int GRAY_SCALE_G_FACTOR = 38444;
	private int GRAY_SCALE_B_FACTOR =  7502;
	/**
	 * Divisors for the unshifted weighted sum; each exceeds 65536, so no channel passes 255.
	 */
	private int SEPIA_R_FACTOR = 68985;
	private int SEPIA_G_FACTOR = 84020;
	private int SEPIA_B_FACTOR = 114975;
	/**
	 * Fraction of all pixels allowed to clip at each end of a channel's histogram; a 1000x1000
	 * image gives a threshold of 1000 pixels.
	 */
	private double LEVEL_ADJUST_RATE = 0.001;
	
	/**
	 * Set after the first effect run and never cleared, so the tables are not rebuilt and
	 * auto-adjust keeps the histogram of the first bitmap.
	 */
	private boolean mPrepared = false;
	
	public enum EffectType {
		GRAY_SCALE,
		SEPIA,
		AUTO,
		BRIGHTNESS,
		GAMMA
	}
	
	
	/**
	 * Stores parameters only; no pixel work or table building happens until applyEffect.
	 */
	public EffecterOld(Bitmap orgBitmap, Set<EffecterOld.EffectType> effects, int brightnessValue, double gammaValue, boolean highQuality) {
		mOrgBitmap = orgBitmap;
		// Copied into a new set so later changes to the caller's set do not alter which effects
		// run.
		mEffects = new HashSet<EffecterOld.EffectType>();
		mEffects.addAll(effects);
		mBrightnessValue = brightnessValue;
		mGammaValue = gammaValue;
		mHighQuality = highQuality;
	}
	
	/**
	 * Every comparison is exact, including the double gamma; set equality ignores order.
	 */
	public boolean areParametersSame(Set<EffecterOld.EffectType> effects, int brightnessValue, double gammaValue, boolean highQuality) {
		if (	mEffects.equals(effects) &&
				mBrightnessValue == brightnessValue &&
				mGammaValue == gammaValue &&
				mHighQuality == highQuality ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Effects, brightness, gamma and the built tables are kept; only the source bitmap and output
	 * config change.
	 */
	public void reuse(Bitmap orgBitmap, boolean highQuality) {
		mOrgBitmap = orgBitmap;
		mHighQuality = highQuality;
	}
	
	public Bitmap applyEffect() {
		Bitmap bitmap;
		// With no effects the source itself comes back, neither copied nor recycled.
		if (mEffects != null && mEffects.isEmpty() == false) {
			if (mHighQuality) {
				bitmap = mOrgBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			else {
				bitmap = mOrgBitmap.copy(Bitmap.Config.RGB_565, true);
			}
			// The caller's bitmap is recycled here and must not be used afterwards; only the
			// mutable copy is edited and returned.
			mOrgBitmap.recycle();
			mOrgBitmap = null;
			
			boolean effectAuto = mEffects.contains(EffecterOld.EffectType.AUTO);
			boolean effectBrigntness = mEffects.contains(EffecterOld.EffectType.BRIGHTNESS);
			boolean effectGamma = mEffects.contains(EffecterOld.EffectType.GAMMA);
			boolean effectGrayScale = mEffects.contains(EffecterOld.EffectType.GRAY_SCALE);
			boolean effectSepia = mEffects.contains(EffecterOld.EffectType.SEPIA);
			
			// The auto table must come first, because the gamma step composes onto whatever tables
			// exist; the histogram is read from the fresh copy before any edit.
			if (mPrepared == false) {
				if (effectAuto) {
					createAutoAdjustLookUpTable(bitmap);
				}
				if (effectGamma) {
					createGammaLookUpTable();
				}
				mPrepared = true;
			}
			
			// Gray wins over sepia when both are set, and both win over the plain table;
			// brightness is folded into each path rather than run as a separate pass.
			if (effectAuto || effectGamma) {		// with LUT(Look Up Table)
				if (effectGrayScale) {
					applyLookUpTableGrayScale(bitmap, effectBrigntness);
				}
				else if (effectSepia) {
					applyLookUpTableSepia(bitmap, effectBrigntness);
				}
				else {
					applyLookUpTable(bitmap, effectBrigntness);
				}

			}
			else {	// without LUT(Look Up Table)
				// Neither table effect is set here, so the non-empty set holds gray, sepia or
				// brightness, and one of these branches always runs.
				if (effectGrayScale) {
					applyGrayScale(bitmap, effectBrigntness);
				}
				else if (effectSepia) {
					applySepia(bitmap, effectBrigntness);
				}
				else if (effectBrigntness) {
					applyBrightness(bitmap);
				}
			}
		}
		else {
			bitmap = mOrgBitmap;
		}
		
		return bitmap;
	}

	/**
	 * create Look Up Table for Auto Adjust 
	 * @param bmp Bitmap to be processed
	 */
	private void createAutoAdjustLookUpTable(Bitmap bmp) {

		// One count per level per channel; alpha is not counted.
		int[] rLevelCount = new int[256];
		int[] gLevelCount = new int[256];
		int[] bLevelCount = new int[256];
		
		// measure histogram
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int r, g, b;
		for (int y = 0; y < height; y++) {
			bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				r = (argbLine[x] & 0x00FF0000) >> 16;
				g = (argbLine[x] & 0x0000FF00) >> 8;
				b = (argbLine[x] & 0x000000FF);
				++rLevelCount[r];
				++gLevelCount[g];
				++bLevelCount[b];
			}
		}
		
		// calc. shadow level & highlight level 
		int threshold = (int)(width * height * LEVEL_ADJUST_RATE);
		// The threshold is truncated, so under 1000 pixels it is 0, shadow and highlight come out
		// as 0 and 255, and every auto table stays null.
		int[] rShLevel = calculateShadowHighlight(rLevelCount, threshold);
		int[] gShLevel = calculateShadowHighlight(gLevelCount, threshold);
		int[] bShLevel = calculateShadowHighlight(bLevelCount, threshold);

		// create 3 LUT(Look Up Table) for R, G, B color (16bits color)
		mLutR = createAutoAdjustColLut(rShLevel[0], rShLevel[1]);
		mLutG = createAutoAdjustColLut(gShLevel[0], gShLevel[1]);
		mLutB = createAutoAdjustColLut(bShLevel[0], bShLevel[1]);
		
	}

	/**
	 * calculate shadow level & highlight level
	 * @param levelCount histogram data per color
	 * @return first : shadow level, second : highlight level
	 */
	private int[] calculateShadowHighlight(int[] levelCount, int threshold) {
		int[] shLevel = new int[2];
		// Walks up from level 0 adding counts; the first level where the running total reaches the
		// threshold is the shadow. Threshold 1000 with 600 pixels at level 0 and 500 at level 1
		// gives shadow 1.
		for (int i = 0, count = 0; i < 256; i++) {
			count += levelCount[i];
			if (count >= threshold) {
				shLevel[0] = i;
				break;
			}
		}
		// The same walk down from 255 finds the highlight; the total pixel count is never below
		// the threshold, so both entries are set.
		for (int i = 255, count = 0; i >= 0; i--) {
			count += levelCount[i];
			if (count >= threshold) {
				shLevel[1] = i;
				break;
			}
		}
		return shLevel;
	}

	/**
	 * create 1 Color Lookup Table for Auto Adjust
	 * @param shadow shadow level
	 * @param highlight highlight level
	 * @return Color Lookup Table (*NOT* convert to 8bit at this point)
	 */
	private short[] createAutoAdjustColLut(int shadow, int highlight) {
		
		short[] lut;
		// The full range needs no stretch; convertLut reads null as identity, and the gamma step
		// reads it as plain i/255.
		if (shadow == 0 && highlight == 255) {	// special case
			lut = null;
		}
		else {
			lut = new short[256];
			
			// 0 ~ shadow
			for (int i = 0; i <= shadow; i++) {
				// At or below the shadow, 128 shifts down to output level 0.
				lut[i] = 128;
			}
			
			// shadow ~ highlight
			int diff = highlight - shadow;
			for (int i = shadow + 1; i < highlight; i++) {
				// Linear stretch: shadow 10, highlight 245 and i=127 give 117*65280/235+128 =
				// 32629, which shifts to 127. Values above 32767 wrap negative in the short but
				// keep their bit pattern.
				lut[i] = (short)((i - shadow) * 255 * 256 / diff + 128);
			}
			
			// highlight ~ 255
			for (int i = highlight; i < 256; i++) {
				// -128 is the bit pattern of 255*256+128, so from the highlight up every entry
				// becomes level 255.
				lut[i] = (short)(-128);
			}
		}
		
		return lut;

	}
	
	/**
	 * create Look Up Table for Gamma Correction
	 */
	private void createGammaLookUpTable() {
		// Gamma 1 leaves the tables as they are, null identity tables included.
		if (mGammaValue != 1) {	// special case if gamma value = 1
			mLutR = createGammaColLut(mLutR);
			mLutG = createGammaColLut(mLutG);
			mLutB = createGammaColLut(mLutB);
		}
	}

	private short[] createGammaColLut(short[] lut) {
		// Raising to 1/gamma: gamma 2 takes i=64 to about 0.501*65280+128 = 32832, level 128, so
		// gamma above 1 lifts midtones.
		double invGamma = 1.0/mGammaValue;
		short[] gammaLut = new short[256];
		if (lut == null) {
			for (int i = 0; i < 256; i++) {
				// i=255 gives 65408, stored as -128 like the top of the auto table.
				gammaLut[i] = (short) ((int) (255 * 256 * Math.pow((double)i/255, invGamma)) + 128);
			}
		}
		else {
			for (int i = 0; i < 256; i++) {
				// The existing entry is read unsigned, its rounding 128 taken off and the rest
				// normalised by 255*256, so 0 and 255 stay in place. The 128 is added back.
				gammaLut[i] = (short) ((int) (255 * 256 * Math.pow((double)((lut[i]&0xFFFF) - 128)/(255 * 256), invGamma)) + 128);
			}
		}
		return gammaLut;
	}

	/**
	 * Apply 3 Color Lookup Tables to the bitmap. 
	 * @param bmp bitmap to be processed
	 */
	private void applyLookUpTable(Bitmap bmp, boolean effectBrigntness) {
		// The 16-bit tables are cut to byte tables once per call so the pixel loop does only array
		// lookups.
		byte[] byteLutR = convertLut(mLutR);
		byte[] byteLutG = convertLut(mLutG);
		byte[] byteLutB = convertLut(mLutB);
		int a, r, g, b;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		// Without brightness the value is 0, the ratio is 256 and the scaling leaves each channel
		// unchanged.
		int value = effectBrigntness ? mBrightnessValue : 0;
		if (value >= 0) {
			int ratio = 256 - value;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					// Masking with 0xFF undoes the byte sign, so entries above 127 read as
					// 128..255.
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					// Value 64 gives ratio 192, so 0 maps to 64 and 255 maps to 64+191 = 255.
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			// Negative values only scale down: value -64 gives ratio 192 and maps 255 to 191.
			int ratio = 256 + value;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}

	/**
	 * convert 16bit Color Lookup Table to 8bit Color Lookup Table
	 * @param lut 16bit Color Lookup Table
	 * @return 8bit Color Lookup Table (just shift 8 bit)
	 */
	private byte[] convertLut(short[] lut) {
		byte[] byteLut = new byte[256];
		if (lut == null) {
			for (int i = 0; i < 256; i++) {
				byteLut[i] = (byte) (i);
			}
		}
		else {
			for (int i = 0; i < 256; i++) {
				// An arithmetic shift and then a byte cast keep the high byte: 51328 is stored as
				// -14208, shifts to -56, and as a byte that is 0xC8, level 200.
				byteLut[i] = (byte) (lut[i] >> 8);
			}
		}
		return byteLut;
	}
	
	private void applyGrayScale(Bitmap bmp, boolean effectBrigntness) {
		int a, r, g, b, gray;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int value = effectBrigntness ? mBrightnessValue : 0;
		if (value >= 0) {
			int ratio = 256 - value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					// Brightness is applied to each channel before the weighted sum, with the same
					// formula as applyBrightness.
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					// Rounded weighted sum: white gives (65535*255+32768)>>16 = 255.
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset) >> 16;
					argbLine[x] = a | (gray << 16) | (gray << 8) | gray;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			int ratio = 256 + value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset) >> 16;
					argbLine[x] = a | (gray << 16) | (gray << 8) | gray;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}
	
	private void applySepia(Bitmap bmp, boolean effectBrigntness) {
		int r, g, b, gray;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int value = effectBrigntness ? mBrightnessValue : 0;
		if (value >= 0) {
			int ratio = 256 - value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					int a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					// The sum stays at 65536 scale; the three divisors then give white as 242,
					// 199, 145 and black as 0, 0, 0.
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset);
					r = gray / SEPIA_R_FACTOR;
					g = gray / SEPIA_G_FACTOR;
					b = gray / SEPIA_B_FACTOR;
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			int ratio = 256 + value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					int a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset);
					r = gray / SEPIA_R_FACTOR;
					g = gray / SEPIA_G_FACTOR;
					b = gray / SEPIA_B_FACTOR;
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}	
	
	/**
	 * Uses the same two formulas as the other paths; value 0 takes the first branch and leaves
	 * pixels unchanged.
	 */
	private void applyBrightness(Bitmap bmp) {
		int a, r, g, b;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int value = mBrightnessValue;
		if (value >= 0) {
			int ratio = 256 - value;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			int ratio = 256 + value;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}
	
	/**
	 * Per pixel the order is table, then brightness, then gray; dividing these non-negative sums
	 * by 65536 gives the same result as the shift right 16 in applyGrayScale.
	 */
	private void applyLookUpTableGrayScale(Bitmap bmp, boolean effectBrigntness) {
		byte[] byteLutR = convertLut(mLutR);
		byte[] byteLutG = convertLut(mLutG);
		byte[] byteLutB = convertLut(mLutB);
		int a, r, g, b, gray;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int value = effectBrigntness ? mBrightnessValue : 0;
		if (value >= 0) {
			int ratio = 256 - value;
			int offset = 32768;
			int denominator = 65536;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset) / denominator;
					argbLine[x] = a | (gray << 16) | (gray << 8) | gray;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			int ratio = 256 + value;
			int offset = 32768;
			int denominator = 65536;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset) / denominator;
					argbLine[x] = a | (gray << 16) | (gray << 8) | gray;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}
	
	/**
	 * Per pixel the order is table, then brightness, then the sepia divisors of applySepia.
	 */
	private void applyLookUpTableSepia(Bitmap bmp, boolean effectBrigntness) {
		byte[] byteLutR = convertLut(mLutR);
		byte[] byteLutG = convertLut(mLutG);
		byte[] byteLutB = convertLut(mLutB);
		int a, r, g, b, gray;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] argbLine = new int[width];
		int value = effectBrigntness ? mBrightnessValue : 0;
		if (value >= 0) {
			int ratio = 256 - value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					r = value + ((r * ratio) >> 8);
					g = value + ((g * ratio) >> 8);
					b = value + ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset);
					r = gray / SEPIA_R_FACTOR;
					g = gray / SEPIA_G_FACTOR;
					b = gray / SEPIA_B_FACTOR;
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
		else {
			int ratio = 256 + value;
			int offset = 32768;
			for (int y = 0; y < height; y++) {
				bmp.getPixels(argbLine, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					a = argbLine[x] & 0xFF000000;
					r = (argbLine[x] & 0x00FF0000) >> 16;
					g = (argbLine[x] & 0x0000FF00) >> 8;
					b = (argbLine[x] & 0x000000FF);
					r = byteLutR[r] & 0xFF;
					g = byteLutG[g] & 0xFF;
					b = byteLutB[b] & 0xFF;
					r = ((r * ratio) >> 8);
					g = ((g * ratio) >> 8);
					b = ((b * ratio) >> 8);
					gray = (GRAY_SCALE_R_FACTOR * r + GRAY_SCALE_G_FACTOR * g + GRAY_SCALE_B_FACTOR * b + offset);
					r = gray / SEPIA_R_FACTOR;
					g = gray / SEPIA_G_FACTOR;
					b = gray / SEPIA_B_FACTOR;
					argbLine[x] = a | (r << 16) | (g << 8) | b;
				}
				bmp.setPixels(argbLine, 0, width, 0, y, width, 1);
			}
		}
	}
	
}
