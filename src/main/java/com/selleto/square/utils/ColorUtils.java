package com.selleto.square.utils;

public class ColorUtils {

	/**
	 * Black text on a light background, white on a dark one. The color is hex, "#rrggbb" or
	 * "rrggbb"; brightness weighs red, green and blue as 299, 587 and 114.
	 */
	public static String getReadableTextColor(String color) {
		int rgb = Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16);
		// Example: "#ff0000" gives 255 * 299 / 1000 = 76, which is below 128, so the text is
		// white.
		int brightness = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
		return brightness >= 128 ? "#000000" : "#ffffff";
	}
}
