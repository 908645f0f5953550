package com.dalnozo.bluetooth;

import android.os.SystemClock;

import com.dalnozo.logger.Logger;

/**
 * Monitors discoveries that the adapter ends right after they started.
 * BtDiscovery reports each discovery it started, and each finish that the adapter itself
 * broadcasts. A finish within MIN_DISCOVERY_DURATION_MS of the start counts as a failure of the
 * Bluetooth stack; a discovery that ran longer clears the count. After too many failures in a row
 * Bluetooth is reset.
 */
public class BtDiscoveryErrorMonitor {

    private int m_nFails = 0;
    /**
     * SystemClock.elapsedRealtime() of the last start; only meaningful while m_bStarted is set.
     */
    private long m_nStartTime = 0;
    /**
     * Set by a start and cleared by the finish that follows, so a finish without a start adds no
     * failure.
     */
    private boolean m_bStarted = false;

    /**
     * A discovery that the adapter finishes sooner than this after its start is a failure.
     */
    private static final long MIN_DISCOVERY_DURATION_MS = 1000;

    /**
     * Failures 1 to 4 are only counted. The 5th resets the count to 0 and resets Bluetooth.
     */
    private static final int FAIL_ATTEMPTS_MAX_NUMBER = 5;

    BtDiscoveryErrorMonitor(){
        Logger.str("BtDiscoveryErrorMonitor::BtDiscoveryErrorMonitor()");
    }

    synchronized void onDiscoveryStart(){
        Logger.str("BtDiscoveryErrorMonitor::onDiscoveryStart");
        m_nStartTime = SystemClock.elapsedRealtime();
        m_bStarted = true;
    }

    synchronized void onDiscoveryFinished(){
        if (!m_bStarted) {
            Logger.str("BtDiscoveryErrorMonitor::onDiscoveryFinished: no discovery started, ignored");
            return;
        }
        m_bStarted = false;
        long duration = SystemClock.elapsedRealtime() - m_nStartTime;
        Logger.str("BtDiscoveryErrorMonitor::onDiscoveryFinished after " + duration + " ms");
        if (duration < MIN_DISCOVERY_DURATION_MS) {
            IncreaseAndCheckFailsNumber();
        } else {
            // The discovery ran normally, so only failures in a row count.
            m_nFails = 0;
        }
    }

    private void IncreaseAndCheckFailsNumber(){
        m_nFails++;
        Logger.str("BtDiscoveryErrorMonitor::IncreaseAndCheckFailsNumber(" + m_nFails + ")");
        if (m_nFails >= FAIL_ATTEMPTS_MAX_NUMBER){
            ResetMonitor();
        }
    }

    private void ResetMonitor() {
        Logger.str("BtDiscoveryErrorMonitor::resetMonitor()");
        m_nFails = 0;
        BtMan.ForceResetBluetooth();
    }
}
