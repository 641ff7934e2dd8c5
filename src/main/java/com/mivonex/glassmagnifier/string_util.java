package com.mivonex.glassmagnifier;

public class string_util {
	/**
	 * Formats a value in tenths with a point, for example 34 as "3.4".
	 */
	public static String int_to_string_with_point(int value) {
		// Integer division and remainder, so 40 gives "4.0" and 5 gives "0.5".
		return (value / 10) + "." + (value % 10);
	}
}
