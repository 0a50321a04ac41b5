/*
 * Debug logging that writes to Logcat only when showLog was set at init.
 */
package com.drarania.purchase;

import android.util.Log;

public class PurchaseLogUtil {
    /** Set from InitParameter's showLog by PurchaseManager.init. */
    static boolean sShowLog;

    public static void log(String tag, String msg) {
        if (sShowLog) {
            Log.d(tag, msg);
        }
    }
}
