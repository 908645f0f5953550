// Stand-in for the ANT+ plugins' weight-scale device class: a scan for weight scales
// (see AsyncScanController for the devices).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusWeightScalePcc {

    public static AsyncScanController requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return AsyncScanController.start(context, "WEIGHT_SCALE", receiver);
    }

    /** Nothing is held, so there is nothing to release. */
    public void releaseAccess() {
    }
}
