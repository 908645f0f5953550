/*
 * Bridges a native listener to an in-app scanning screen. init keeps the application context,
 * setListener stores a native pointer, and startScan launches BarcodeActivity. The public onResult
 * and onError pass a scan result or an error code to native code along with the most recently
 * stored pointer.
 */
package com.dalnozo.barcode;

import android.content.Context;
import android.content.Intent;

public class Barcode {

    private static long m_nListenerPtr = 0;
    private static Context m_context = null;

    private static native void onResult(long ptr, String result );
    private static native void onError(long ptr, int error);

    public static void onResult(String result) {
        onResult(m_nListenerPtr, result);
    }

    public static void onError(int error) {
        onError(m_nListenerPtr, error);
    }

    public static void init(Context context) {
        m_context = context != null ? context.getApplicationContext() : null;
    }


    public static void setListener(long listenerPtr) {
        m_nListenerPtr = listenerPtr;
    }

    public static boolean startScan(int nBarcodeType) {
        // Returns false until init has been called with a non-null context.
        if (null == m_context) {
            return false;
        }
        Intent intent = new Intent(m_context, BarcodeActivity.class);
        // Needed because the application context, not an Activity, starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
        return true;
    }
}
