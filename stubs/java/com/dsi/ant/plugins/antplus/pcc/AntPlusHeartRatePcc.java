// Stand-in for the ANT+ plugins' heart-rate device class: the plugins' version, the missing
// dependency's name, and a scan for heart-rate monitors (see AsyncScanController for the devices).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusHeartRatePcc {

    /** The app that holds the ANT+ plugins. */
    static final String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";

    /** The versionName of the installed plugins app, or null when it is not installed. */
    public static String getInstalledPluginsVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGINS_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package that must be installed for ANT+ to work. */
    public static String getMissingDependencyName() {
        return PLUGINS_PACKAGE;
    }

    public static AsyncScanController requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        return AsyncScanController.start(context, "HEARTRATE", receiver);
    }

    /** Nothing is held, so there is nothing to release. */
    public void releaseAccess() {
    }
}
