/*
 * Static logging helpers that send info, debug and error messages under the "PLA" tag, but only
 * while DEBUG is true.
 */
package com.brarirex.ninetys.lib;

import android.util.Log;

public class PLA_DebugUtil {

    /**
     * If set to `true` logs will be output
     */

    private final static String TAG = "PLA";
    /**
     * With this false, none of the methods below writes anything.
     */
    private final static boolean DEBUG = false;

    public static void i(String content) {
        if (DEBUG) {
            Log.i(TAG, content);
        }
    }

    public static void LogDebug(String content) {
        if (DEBUG) {
            Log.d(TAG, content);
        }
    }

    public static void LogError(String content) {
        if (DEBUG) {
            Log.e(TAG, content);
        }
    }


}
