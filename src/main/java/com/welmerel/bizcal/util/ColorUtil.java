package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;

public abstract class ColorUtil {


	/**
	 * Finds the minimum alpha value which can be applied to `color` such that the color/alpha
	 * still meets the minimum contrast ratio on top of `bg`
	 * @param color the color
	 * @param bg the background
	 * @param minContrastRatio the minimum contrast ratio
	 */
	private static int findMinimumAlpha(int color, int bg, double minContrastRatio) {
		// -1 means even the fully opaque color misses the ratio.
		if (calculateContrast(modifyAlpha(color, 255), bg) < minContrastRatio) {
			// Fully opaque color does not pass constrast requirements
			return -1;
		}

		// Binary search the range [0-255] to find the minimum viable alpha
		int minAlphaSearchMaxIterations = 10;
		// The range halves from 255 to about 128, 64, 32, 16 and then 8. That ends the loop after
		// five passes, so the cap of 10 is not reached.
		int minAlphaSearchPrecision = 10;
		int numIterations = 0, minAlpha = 0, maxAlpha = 255;
		while (numIterations <= minAlphaSearchMaxIterations &&
				(maxAlpha - minAlpha) > minAlphaSearchPrecision) {
			int testAlpha = (minAlpha + maxAlpha) / 2;
			if (calculateContrast(modifyAlpha(color, testAlpha), bg) < minContrastRatio) {
				minAlpha = testAlpha;
			} else {
				maxAlpha = testAlpha;
			}
			numIterations += 1;
		}
		// maxAlpha always passes the ratio, so the result errs toward more opacity, by at most 10
		// from the exact minimum.
		return maxAlpha;
	}

	/**
	 * Determines the text color to be drawn on a colored background.
	 * Returns -1 if the color is not readable on a colored background.
	 *
	 * @param bgColor the background color
	 * @return -1 if not readable, the text color to use otherwise
	 */
	public static int getTextColorForBackground(int bgColor) {
		// The highest ratio the contrast formula can give is 21 (1.05 / 0.05, white on black), so
		// 10 is a strict demand.
		return getTextColorForBackground(bgColor, 10);
	}

	/**
	 * @param bgColor the background color
	 * @return true is text color on the colored background is white.
	 */
	public static boolean isTextColorOnColoredBgWhite(int bgColor) {
		// A -1 return is 0xFFFFFFFF, which is opaque white, so this reports true for translucent
		// backgrounds as well.
		int textColor = getTextColorForBackground(bgColor);
		return Color.red(textColor) == 255 && Color.green(textColor) == 255 && Color.blue(textColor) == 255;
	}

	/**
	 * Determines the text color to be drawn on a colored background.
	 * Returns -1 if the color is not readable on a colored background.
	 *
	 * @param bgColor the background color
	 * @return -1 if not readable, the text color to use otherwise
	 */
	public static int getTextColorForBackground(int bgColor, int ratio) {
		// Only opaque backgrounds are supported
		if (Color.alpha(bgColor) != 255) {
			return -1;
		}

		// White is preferred, and is returned with the lowest alpha that still passes. Black is
		// tried only if white fails. If both fail, the result is opaque white.
		int minRequiredAlpha;
		minRequiredAlpha = findMinimumAlpha(Color.WHITE, bgColor, ratio);
		if (minRequiredAlpha >= 0) {
			return modifyAlpha(Color.WHITE, minRequiredAlpha);
		}
		minRequiredAlpha = findMinimumAlpha(Color.BLACK, bgColor, ratio);
		if (minRequiredAlpha >= 0) {
			return modifyAlpha(Color.BLACK, minRequiredAlpha);
		}
		return Color.WHITE;
	}


	/**
	 * Same test as above, but returns opaque white or black with no alpha reduction.
	 */
	static int getStatusbarIconColor(int bgColor) {
		if (findMinimumAlpha(Color.WHITE, bgColor, 10) >= 0) {
			return Color.WHITE;
		}
		if (findMinimumAlpha(Color.BLACK, bgColor, 10) >= 0) {
			return Color.BLACK;
		}
		return Color.WHITE; //default
	}

	public static boolean isColorDark(int color){
		// For pure red, darkness is 1 - 0.299 = 0.701, so it counts as dark. Exactly 0.5 also
		// counts as dark.
		double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
		return !(darkness < 0.5);
	}

	private static double calculateContrast(int foreground, int background) {
		// If the foreground is translucent, composite the foreground over the background
		if (Color.alpha(foreground) < 255) {
			// A translucent foreground is blended over the background first, so the ratio reflects
			// what is actually seen.
			foreground = compositeColors(foreground, background);
		}

		double luminance1 = calculateLuminance(foreground) + 0.05;
		double luminance2 = calculateLuminance(background) + 0.05;

		// Now return the lighter luminance divided by the darker luminance
		return Math.max(luminance1, luminance2) / Math.min(luminance1, luminance2);
	}

	/**
	 * Composite two potentially-translucent colors over each other and returns the result.
	 */
	private static int compositeColors(int fg, int bg) {
		float alpha1 = Color.alpha(fg) / 255f;
		float alpha2 = Color.alpha(bg) / 255f;

		float a = (alpha1 + alpha2) * (1f - alpha1);
		float r = (Color.red(fg) * alpha1) + (Color.red(bg) * alpha2 * (1f - alpha1));
		float g = (Color.green(fg) * alpha1) + (Color.green(bg) * alpha2 * (1f - alpha1));
		float b = (Color.blue(fg) * alpha1) + (Color.blue(bg) * alpha2 * (1f - alpha1));

		return Color.argb((int) a, (int) r, (int) g, (int) b);
	}

	/**
	 * Returns the luminance of a color as a value between 0.0 and 1.0
	 * Defined as the Y component in the XYZ representation of sRGB.
	 */
	private static double calculateLuminance(int color) {
		double red = Color.red(color) / 255D;
		// This is the sRGB linearization step. Values below 0.03928 use the linear segment.
		red = red < 0.03928 ? red / 12.92 : Math.pow((red + 0.055) / 1.055, 2.4);
		double green = Color.green(color) / 255D;
		green = green < 0.03928 ? green / 12.92 : Math.pow((green + 0.055) / 1.055, 2.4);
		double blue = Color.blue(color) / 255D;
		blue = blue < 0.03928 ? blue / 12.92 : Math.pow((blue + 0.055) / 1.055, 2.4);

		return (0.2126 * red) + (0.7152 * green) + (0.0722 * blue);
	}

	/**
	 * Set the alpha component of {@code color} to be {@code alpha}.
	 */
	static int modifyAlpha(int color, int alpha) {
		// Shifting 255 left by 24 sets the sign bit. A negative int is the normal encoding of an
		// opaque ARGB color.
		return (color & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * Applies at least one step of +0.1 saturation and -0.1 value, clamped, and at most three
	 * steps. It stops once the result takes white text at ratio 10. HSVToColor drops the input
	 * alpha.
	 */
	public static int getReadableColorOnWhiteBG(int color){
		float[] colorHSV = new float[3];
		Color.colorToHSV(color, colorHSV);

		boolean colorReadableOnWhite = false;
		int i = 0;
		while(!colorReadableOnWhite && i < 3){
			colorReadableOnWhite = true;
			colorHSV[1] = colorHSV[1]+0.1f;
			colorHSV[2] = colorHSV[2]-0.1f;
			//make sure hsv values are in accepted range:
			colorHSV[1] = Math.min(colorHSV[1], 1.0f);
			colorHSV[2] = Math.max(colorHSV[2], 0.0f);
			int readableFontColor = getTextColorForBackground(Color.HSVToColor(colorHSV));
			if(!(Color.red(readableFontColor) == 255 && Color.green(readableFontColor) == 255 && Color.blue(readableFontColor) == 255)) colorReadableOnWhite = false;
			i++;
		}

		return Color.HSVToColor(colorHSV);
	}

	public static int getReadableColorOnBlackBG(int color){
		float[] colorHSV = new float[3];
		Color.colorToHSV(color, colorHSV);

		// This probe is shifted 0.1 lighter. If black text already reaches ratio 5 on it, the
		// input is returned unchanged.
		colorHSV[1] = (float) (colorHSV[1] - 0.1);
		colorHSV[2] = (float) (colorHSV[2] + 0.1);
		int readableFontColor = getTextColorForBackground(Color.HSVToColor(colorHSV), 5);
		if(!(Color.red(readableFontColor) == 255 && Color.green(readableFontColor) == 255 && Color.blue(readableFontColor) == 255)) {
			//is already readable
			return  color;
		}

		boolean colorReadableOnBlack = false;
		int i = 0;
		// Lightens by up to eight steps of 0.06, stopping once black text reaches ratio 5.
		while(!colorReadableOnBlack && i < 8){
			colorHSV[1] = colorHSV[1] - 0.06f;
			colorHSV[2] = colorHSV[2] + 0.06f;
			//make sure hsv values are in accepted range:
			colorHSV[1] = Math.max(colorHSV[1], 0.0f);
			colorHSV[2] = Math.min(colorHSV[2], 1.0f);
			readableFontColor = getTextColorForBackground(Color.HSVToColor(colorHSV), 5);
			colorReadableOnBlack = !(Color.red(readableFontColor) == 255 && Color.green(readableFontColor) == 255 && Color.blue(readableFontColor) == 255);
			i++;
		}

		// Steps back by the probe's 0.1 offset. For example, a value of 0.5 is probed at 0.6,
		// lightened to 0.72 and returned at 0.62.
		colorHSV[1] = (float) (colorHSV[1] + 0.1);
		colorHSV[2] = (float) (colorHSV[2] - 0.1);

		return Color.HSVToColor(colorHSV);
	}

	public static int getDarkerCalendarColor(int color) {
		// 0x79 is 121, so each channel is scaled by 121/255. A channel of 200 becomes 94. Alpha is
		// dropped.
		final int alpha = 0x79;
		int alphaRed = (alpha * Color.red(color)) / 255;
		int alphaGreen = (alpha * Color.green(color)) / 255;
		int alphaBlue = (alpha * Color.blue(color)) / 255;
		color = Color.rgb(alphaRed, alphaGreen, alphaBlue);
		return color;
	}

	public static int getLighterCalendarColor(int color, float whiteBlendPercentage) {
		//adjust contrast
		float red = Color.red(color);
		// Blends toward white as c·(1-p) + 255·p. With c = 100 and p = 0.5 this gives 177.5,
		// truncated to 177. Alpha is kept.
		int alphaRed = (int) ((red * (1 - whiteBlendPercentage) / 255F + whiteBlendPercentage) * 255F);
		int green = Color.green(color);
		int alphaGreen = (int) ((green * (1 - whiteBlendPercentage) / 255F + whiteBlendPercentage) * 255F);
		int blue = Color.blue(color);
		int alphaBlue = (int) ((blue * (1 - whiteBlendPercentage) / 255F + whiteBlendPercentage) * 255F);
		return Color.argb(Color.alpha(color), alphaRed, alphaGreen, alphaBlue);
	}



	public static void saveColorKeyMappingForHuawei(Context context) {
		// Runs only with a context and when EventUtil.deviceHasEmuiRom() holds. A
		// SecurityException is logged and nothing is saved.
		if(context != null && EventUtil.deviceHasEmuiRom())	{
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI, new String[] {CalendarContract.Colors.COLOR, CalendarContract.Colors.COLOR_KEY,
						CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.ACCOUNT_TYPE}, null, null, null);
			} catch (SecurityException e) {
				LogUtil.logException(e);
			}
			if(cursor != null) {
				SharedPreferences sp = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String colorIndex = cursor.getString(cursor.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
					int colorArgb = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR));
					int colorType = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR_TYPE));
					String accountType = cursor.getString(cursor.getColumnIndex(CalendarContract.Colors.ACCOUNT_TYPE));
					String mappingKey = getKeyForColorKeyMapping(colorIndex, colorType, accountType);
					// Rows mapping to the same key overwrite earlier ones. apply() writes
					// asynchronously.
					editor.putInt(mappingKey, colorArgb);
				}
				cursor.close();
				editor.apply();
			}
		}
	}

	public static String getKeyForColorKeyMapping(String fromColorKey, int colorType, String accountType) {
		// Joins the parts with "-", as in "3-0-typeA". A null part is concatenated as the text
		// "null".
		return fromColorKey + "-" + colorType + "-" + accountType;
	}

}
