// Stand-in for the ANT+ plugins' scan controller. There is no radio: the devices in range are
// read from the Java system property "antplus.devices" when a scan starts.
//
// Format: entries separated by ',', each TYPE:NUMBER[:NAME]
//   TYPE   HEARTRATE, BLOOD_PRESSURE or WEIGHT_SCALE (case-insensitive)
//   NUMBER the ANT device number (an int)
//   NAME   the display name; optional (default ""), may itself contain ':'
// Example: -Dantplus.devices="HEARTRATE:12345:My HRM,WEIGHT_SCALE:777:Scale"
// Spaces around entries and fields are ignored; malformed entries are skipped.
//
// A scan reports each device of its own type once, in property order, through a Handler on the
// main Looper. If the plugins app is not installed it reports onSearchStopped(
// DEPENDENCY_NOT_INSTALLED) instead. After closeScanController() nothing more is reported.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;

public class AsyncScanController {

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult resultCode);

        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);
    }

    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final String deviceDisplayName;

        AsyncScanResultDeviceInfo(int antDeviceNumber, String deviceDisplayName) {
            this.antDeviceNumber = antDeviceNumber;
            this.deviceDisplayName = deviceDisplayName;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }
    }

    private static final String DEVICES_PROPERTY = "antplus.devices";

    private volatile boolean closed = false;

    private AsyncScanController() {
    }

    /** Used by the device classes: starts a scan for devices of the given TYPE. */
    public static AsyncScanController start(Context context, String type,
            final IAsyncScanResultReceiver receiver) {
        final AsyncScanController controller = new AsyncScanController();
        final boolean installed = AntPlusHeartRatePcc.getInstalledPluginsVersionString(context) != null;
        final List<AsyncScanResultDeviceInfo> devices = devicesInRange(type);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!installed) {
                    if (!controller.closed) {
                        controller.closed = true;
                        receiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
                    }
                    return;
                }
                for (AsyncScanResultDeviceInfo device : devices) {
                    if (controller.closed) {
                        return;
                    }
                    receiver.onSearchResult(device);
                }
            }
        });
        return controller;
    }

    /** Ends the scan; no more reports are delivered. */
    public void closeScanController() {
        closed = true;
    }

    private static List<AsyncScanResultDeviceInfo> devicesInRange(String type) {
        List<AsyncScanResultDeviceInfo> devices = new ArrayList<AsyncScanResultDeviceInfo>();
        String property = System.getProperty(DEVICES_PROPERTY, "");
        for (String entry : property.split(",")) {
            String[] fields = entry.trim().split(":", 3);
            if (fields.length < 2 || !fields[0].trim().equalsIgnoreCase(type)) {
                continue;
            }
            try {
                int number = Integer.parseInt(fields[1].trim());
                String name = fields.length > 2 ? fields[2].trim() : "";
                devices.add(new AsyncScanResultDeviceInfo(number, name));
            } catch (NumberFormatException e) {
                // malformed entry: skipped
            }
        }
        return devices;
    }
}
