/*
 * Holds ANT+ state shared across the package in a singleton created on first use. The singleton
 * keeps the three scan controllers that ANTDiscovery opens and closes, along with the device types
 * and commands known to the package. Static helpers check that the ANT+ plugins are installed and
 * build a readable phone name.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.os.Build;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dalnozo.logger.Logger;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ANTManager {

    /**
     * Public and shared by every ANTDiscovery instance; null when no scan of that type is open.
     */
    public AsyncScanController mBPScanController = null;
    public AsyncScanController mHRScanController = null;
    public AsyncScanController mWSScanController = null;

    private static ANTManager instance = null;
    private static ArrayList<String> supportedDevices;

    // List of supported commands
    enum DeviceCommands{
        NONE,
        WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT,
        WEIGHT_SCALE_REQUEST_HISTORY,
    }

    // Supported ANT+ device types
    enum DeviceType{
        HRM,
        BPM,
        WEIGHT,
    }

    // Private constructor prevents instantiation from other classes
    private ANTManager() {
        // Static list of supported devices
        supportedDevices = new ArrayList<String>();
        supportedDevices.add("Sony Ericsson LT18a");
        supportedDevices.add("Sony Ericsson MT15i");
    }

    public static ANTManager GetInstance() {
        if (instance == null)
            instance = new ANTManager();
        return instance;
    }

    /**
     * Creates the singleton as a side effect, then treats a non-null installed plugins version
     * string as ANT+ being available.
     */
    public static boolean isANTAvailable(Context context){
        GetInstance();
        String installedPluginsVersion = AntPlusHeartRatePcc.getInstalledPluginsVersionString(context);
        Logger.str("ANT+ Plugins Version:" +  installedPluginsVersion);
        return installedPluginsVersion != null;
    }

    /**
     * Manufacturer maker with model maker Z2 gives Maker Z2, and with model Z2 it also gives Maker
     * Z2. The prefix check is case-sensitive, so model Maker Z2 with manufacturer maker gives
     * Maker Maker Z2.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns an empty string for null or empty input, and upper-cases only the first character,
     * leaving the rest unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
