/*
 * Reports the phone's built-in sensors and camera to a native discovery object as devices, then
 * finishes discovery almost at once. start() stores the native handle and calls onDeviceFound for
 * a fixed entry and for each feature the package manager reports. It then probes the heart-rate
 * sensor extension and schedules stop() on a static single-thread executor after 1 ms. stop()
 * cancels that task and sends onDiscoveryFinished, clearing the handle. The device ids passed here
 * are the addresses InternalTransport accepts in connect() and pair().
 */
package com.dalnozo.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InternalDiscovery {

    // executor for timeout tasks
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    private Context mContext = null;
    private ScheduledFuture m_DiscoveryTimeoutTaskFuture = null;
    private final Object m_DiscoveryTimeoutTaskLock = new Object();
    /**
     * Native handle for the discovery in progress; 0 means none, so stop() sends
     * onDiscoveryFinished at most once per start().
     */
    private long m_nNativeDiscovery = 0;
    private boolean m_bSsensorExtensionInitialized = false;

    public static boolean isInternalAvailable() { return true; }
    public static InternalDiscovery create(Context c) { return new InternalDiscovery(c); }
    public static boolean isStepCounterAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    public InternalDiscovery(Context c) {
        Logger.str("InternalDiscovery constructor");
        mContext = c;
    }

    // native methods
    public static native void onPermissionRequired(long listener, int permission);
    public static native void onDeviceFound(long discovery, String name, String deviceId, int signalStrength);
    public static native void onDiscoveryFinished(long discovery);

    public boolean start(long nativeDiscovery) {
        Logger.str("Internal discovery start");

        m_nNativeDiscovery = nativeDiscovery;

        // This entry is reported on every start(), whatever the device's features.
        onDeviceFound(m_nNativeDiscovery, "Fitbit Activity Tracker", "Fitbit Activity Tracker", 0);

        // report the internal sensors / camera that are available
        if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            onDeviceFound(m_nNativeDiscovery, "Internal Step Counter", "FF:FF:FF:FF:FF:FF", 0);
            Logger.str("Android step counter exists in system");
        } else if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            // accelerometer-based step counting is not reported
        }

        if(hasCameraWithFlash()) {
            onDeviceFound(m_nNativeDiscovery, "Internal Pulse Camera", "FF:FF:FF:FF:FF:FD", 0);
            Logger.str("Android pulse camera exists in system");
        }

        // A fresh instance used only to probe availability; it is not kept.
        SamsungHRM samsung = new SamsungHRM();
        SamsungHRM.Status status = samsung.init(mContext);
        switch(status) {
            case Available:
                onDeviceFound(m_nNativeDiscovery, "Samsung HRM Sensor", "Samsung HRM sensor", 0);
            case PermissionRequired:
                onPermissionRequired(m_nNativeDiscovery, Utils.PERMISSIONS_BODY_SENSORS);
                break;
            case Unavailable:
            default:
                break;
        }

        // stop() then runs on the executor thread, not on the caller's thread.
        m_DiscoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 1, TimeUnit.MILLISECONDS); // finish discovery after 1ms

        return true;
    }

    public void stop() {
        // The lock stops the timeout task and a direct call from both finishing the same
        // discovery.
        synchronized (m_DiscoveryTimeoutTaskLock) {
            Logger.str("Internal discovery stop");

            if (null != m_DiscoveryTimeoutTaskFuture) {
                // cancel(false) does not interrupt a running task, which matters when stop() is
                // being called from the timeout task itself; purge() removes the cancelled task
                // from the executor queue.
                m_DiscoveryTimeoutTaskFuture.cancel(false);
                m_DiscoveryTimeoutTaskFuture = null;
                executor.purge();
            }

            if (0 != m_nNativeDiscovery) {
                onDiscoveryFinished(m_nNativeDiscovery);
                m_nNativeDiscovery = 0;
            }
        }
    }

    private boolean hasCameraWithFlash() {
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }
}
