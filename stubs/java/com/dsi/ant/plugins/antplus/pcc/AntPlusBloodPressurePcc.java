// Stand-in for the ANT+ plugins' blood-pressure device class: a scan for blood-pressure monitors
// (see AsyncScanController for the devices).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusBloodPressurePcc {

    public static AsyncScanController requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return AsyncScanController.start(context, "BLOOD_PRESSURE", receiver);
    }

    /** Nothing is held, so there is nothing to release. */
    public void releaseAccess() {
    }
}
