package com.evvivan.u3d.plugins.flurry;

/**
 * Utility class for string operations.
 */
class StringUtils {
	
	/**
	 * True for null, empty, or whitespace-only input, since trim removes the surrounding spaces
	 * first.
	 */
	static boolean isNullOrBlank(final String str) {
		return str == null || str.trim().length() == 0;
	}
	
}
