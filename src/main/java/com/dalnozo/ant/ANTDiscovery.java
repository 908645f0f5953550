/*
 * Searches for ANT+ blood pressure, heart rate and weight scale devices at the same time. It
 * reports each device found, and the end of the search, to native code through the pointer given
 * to start. start posts the opening of the three scans to the main thread and schedules a timeout
 * on a shared single-thread executor. The timeout, any search stopping, or an error during setup
 * all call stop, which closes every scan controller held by the ANTManager singleton and reports
 * that discovery has finished. Because the controllers live in that singleton, a new discovery
 * closes any that an earlier one left open.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery {
    private Context mContext = null;

    /**
     * Static and single-threaded, so the timeout tasks of all ANTDiscovery instances run one at a
     * time on the same thread.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private static int SECONDS_TO_SEARCH = 5; // Default timeout (seconds), can be changed via method parameter

    /**
     * Non-zero only from start until discovery finishes; device results and the finished report
     * reach native code only while it is set.
     */
    private long m_nNativeDiscoveryPtr = 0;
    private AntPlusHeartRatePcc hrPcc = null;
    private AntPlusBloodPressurePcc bpPcc = null;
    private AntPlusWeightScalePcc wsPcc = null;

    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;

    private Handler mMainHandler;

    /**
     * Returns null when the ANT+ plugins are not installed, so callers must check the result
     * before calling start.
     */
    public static ANTDiscovery create(Context context) {
        if (ANTManager.isANTAvailable(context))
            return new ANTDiscovery(context);
        return null;
    }

    public ANTDiscovery(Context context){
        mContext = context;

        ReleasePCC();

        // Scan requests are posted to the main thread
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The timeout is in milliseconds, and 0 means the default: 0 becomes 5 * 1000 = 5000 ms, while
     * 2000 stays 2000. The method returns true in every case; failures while opening the scans are
     * reported through onDiscoveryFinished instead.
     */
    public boolean start(long ptr, int timeout){
        Logger.str("ANT discovery start");

        m_nNativeDiscoveryPtr = ptr;

        Logger.str("Missing Dependency:" + AntPlusHeartRatePcc.getMissingDependencyName());

        Runnable startScans = new Runnable(){
            @Override
            public void run() {
                try
                {
                    // The scans of a discovery still running are closed before they are replaced
                    if (ANTManager.GetInstance().mBPScanController != null) ANTManager.GetInstance().mBPScanController.closeScanController();
                    if (ANTManager.GetInstance().mHRScanController != null) ANTManager.GetInstance().mHRScanController.closeScanController();
                    if (ANTManager.GetInstance().mWSScanController != null) ANTManager.GetInstance().mWSScanController.closeScanController();

                    // Start multiple searches to find every device
                    ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
                    ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
                    ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);

                    Logger.str("ANTDiscovery::start() every controller initialized = " + (ANTManager.GetInstance().mBPScanController != null && ANTManager.GetInstance().mHRScanController != null && ANTManager.GetInstance().mWSScanController != null));
                }
                catch (RuntimeException e)
                {
                    Logger.str("RuntimeException " + e.getLocalizedMessage());
                    // Any runtime error while opening the scans ends discovery at once, so native
                    // code still receives the finished report.
                    stop();
                }
            }
        };

        // Only the scan setup is posted. The timeout below is scheduled at once on the calling
        // thread, so it counts from this call, not from when the scans open.
        mMainHandler.post(startScans);

        int actualTimeout = timeout;
        if (timeout == 0){
            actualTimeout = SECONDS_TO_SEARCH * 1000;
        }

        // Cancels the timeout of an earlier start on this instance, so an old timer cannot end the
        // new discovery early.
        cancelTimeoutTask();

        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, not the main thread.
                stop();
            }
        }, actualTimeout, TimeUnit.MILLISECONDS);

        return true;
    }

    /**
     * May run from the main thread, a scan callback or the timeout thread. Each controller is
     * closed and nulled, so a second call skips it.
     */
    public void stop()
    {
        Logger.str("ANT discovery stop");
        if (ANTManager.GetInstance().mBPScanController != null)
        {
            ANTManager.GetInstance().mBPScanController.closeScanController();
            ANTManager.GetInstance().mBPScanController = null;
        }
        if (ANTManager.GetInstance().mHRScanController != null)
        {
            ANTManager.GetInstance().mHRScanController.closeScanController();
            ANTManager.GetInstance().mHRScanController = null;
        }
        if (ANTManager.GetInstance().mWSScanController != null)
        {
            ANTManager.GetInstance().mWSScanController.closeScanController();
            ANTManager.GetInstance().mWSScanController = null;
        }

        onDiscoveryFinished();
    }

    /**
     * Implemented in native code; called here only with a non-zero pointer.
     */
    public static native void onDeviceFound(long ptr, String title, String description);
    public static native void onDiscoveryFinished(long ptr);

    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + resultCode);
            // The first search to stop ends discovery for native code and closes the other
            // searches. The pointer is then zeroed, so later stops do not report again.
            stop();
            ANTManager.GetInstance().mBPScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanResultDeviceInfo deviceInfo) {
            onDeviceFound(deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + resultCode);
            stop();
            ANTManager.GetInstance().mHRScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanResultDeviceInfo deviceInfo) {
            onDeviceFound(deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
        }
    };

    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult resultCode)
        {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + resultCode);
            stop();
            ANTManager.GetInstance().mWSScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanResultDeviceInfo deviceInfo) {
            onDeviceFound(deviceInfo, deviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
        }
    };

    /**
     * The title is the display name with the type name appended directly. The description joins
     * the ANT device number and the type with a colon, so a heart rate monitor numbered 12345
     * gives 12345:HRM. Results that arrive after discovery has finished are only logged.
     */
    private void onDeviceFound(AsyncScanResultDeviceInfo deviceInfo, int antDeviceNumber, ANTManager.DeviceType type){
        Logger.str("ANT device found: " + deviceInfo.getDeviceDisplayName() + "(" + deviceInfo.getAntDeviceNumber() + ") " + type.name());
        if (m_nNativeDiscoveryPtr != 0) {
            onDeviceFound(m_nNativeDiscoveryPtr, deviceInfo.getDeviceDisplayName() + type.name(), Integer.toString(antDeviceNumber) + ":" + type.name());
        }
    }

    /**
     * Synchronized with cancelTimeoutTask, so checking, reporting and zeroing the pointer happen
     * as one step when stop runs on two threads.
     */
    private synchronized void onDiscoveryFinished(){
        Logger.str("ANT discovery finished");
        cancelTimeoutTask();

        if (m_nNativeDiscoveryPtr != 0) {
            onDiscoveryFinished(m_nNativeDiscoveryPtr);
        }
        m_nNativeDiscoveryPtr = 0;
    }

    private synchronized void cancelTimeoutTask(){
        if (m_discoveryTimeoutTaskFuture != null){
            // cancel(false) lets a timeout that is already running finish, and purge then removes
            // cancelled tasks from the shared executor's queue.
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            executor.purge();
        }
    }

    private void ReleasePCC()
    {
        if (bpPcc != null)
        {
            bpPcc.releaseAccess();
            bpPcc = null;
        }
        if (hrPcc != null)
        {
            hrPcc.releaseAccess();
            hrPcc = null;
        }
        if (wsPcc != null)
        {
            wsPcc.releaseAccess();
            wsPcc = null;
        }
    }
}
