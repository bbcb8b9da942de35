/*
 * Writes error-level log entries tagged with the given class's simple name and a dashed message
 * prefix; logSilently drops its message.
 */
package com.zenretia.garfieldstickertap.util;

import android.util.Log;

public class Logs {

	public static void logError(Class<?> clazz, CharSequence message) {
		Log.e(clazz.getSimpleName(), "--------" + message);
	}

	public static void logException(Class<?> clazz, String message, Exception e) {
		Log.e(clazz.getSimpleName(), "--------" + message, e);
	}

    // Does nothing
    public static void logSilently(Class<?> srcClass, String message) {
    }

}
