package com.mitalor.util;

public class Conversion {

	/**
	 * Percentage of value on the scale from min to max, kept within 0 to 100. Example: 10.8 between
	 * 9 and 12.6 gives 50.
	 */
	public static double Pourcentage(double value, double min, double max) {
		if (max <= min)
			return 0;
		double percent = (value - min) * 100 / (max - min);
		return Math.max(0, Math.min(100, percent));
	}
}
