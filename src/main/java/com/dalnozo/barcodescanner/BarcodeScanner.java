/*
 * Starts an external scanner app through the ZXing SCAN intent and relays its reply to native code
 * as a result or a BCSERR error code. init must supply the hosting Activity and setListener a
 * nonzero native pointer first. The Activity must forward its own onActivityResult calls here,
 * because the reply only arrives through that path under request code N_BCS_REQUEST.
 */
package com.dalnozo.barcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class BarcodeScanner {

    static final int N_BCS_REQUEST = 5000;
    static final int BCSERR_CANCEL = 1;
    static final int BCSERR_NO_APP = 2;
    static final int BCSERR_ERROR = 3;
    static final int BCK_BAR = 0;
    static final int BCK_QR = 1;


    private static String SCANNER_ACTION = "com.google.zxing.client.android.SCAN";
    private static long m_nListenerPtr = 0;
    private static Activity m_activity = null;

    // data: scanned content, barType: format name reported by the scanner app
    private static native void onResult(long listPtr, String data, String barType);

    private static native void onError(long listPtr, int error);

    public static void init(Activity activity) {
        m_activity = activity;
    }

    public static void setListener(long listenerPtr) {
        m_nListenerPtr = listenerPtr;
    }

    public static boolean startScan(int barcodeType) {
        if (m_activity == null) return false;

        Intent intent = new Intent(SCANNER_ACTION);
        // Only BCK_BAR and BCK_QR set a SCAN_MODE extra; any other value sends the intent without
        // one.
        if (barcodeType == BCK_BAR) {
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
        } else if (barcodeType == BCK_QR) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        }
        try {
            m_activity.startActivityForResult(intent, N_BCS_REQUEST);
            return true;
        } catch (Exception e) {
            if (0 != m_nListenerPtr) {
                onError(m_nListenerPtr, BCSERR_NO_APP);
            }
            Logger.str(e.toString());
            return false;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != N_BCS_REQUEST)
            return;
        // With no listener set, the reply is dropped without even being logged.
        if (m_nListenerPtr == 0)
            return;
        Logger.str("BarcodeScanner.onActivityResult: " + resultCode);

        // Result codes other than canceled and OK produce no callback at all.
        if (resultCode == Activity.RESULT_CANCELED) {
            onError(m_nListenerPtr, BCSERR_CANCEL);
        } else if (resultCode == Activity.RESULT_OK) {
            // A reply counts as a scan only if it carries the SCAN action back; any other OK reply
            // is reported as BCSERR_ERROR.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(SCANNER_ACTION)) {
                String stdQR = intent.getStringExtra("SCAN_RESULT");
                String barType = intent.getStringExtra("SCAN_RESULT_FORMAT");
                onResult(m_nListenerPtr, stdQR, barType);
            } else {
                onError(m_nListenerPtr, BCSERR_ERROR);
            }
        }
    }
}
