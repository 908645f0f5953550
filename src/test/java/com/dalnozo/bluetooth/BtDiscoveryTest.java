/*
 * Exercises BtDiscovery against Robolectric's Bluetooth adapter. start(77, false) begins a scan,
 * ACTION_FOUND broadcasts are forwarded to the engine, and ACTION_DISCOVERY_FINISHED reports
 * completion. The tests also cover the location permission gate, stop, the discovery timeout task
 * and an error monitor. The timeout and the monitor both end in a Bluetooth reset, which resetDone
 * plays through with the waitFor and state helpers borrowed from BtManTest.
 */
package com.dalnozo.bluetooth;

import static com.dalnozo.bluetooth.BtManTest.state;
import static com.dalnozo.bluetooth.BtManTest.waitFor;
import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import com.dalnozo.logger.EngineLog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtDiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    private static final String LOC = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final BtDiscovery d = BtDiscovery.create(app);

    @Before public void setUp() {
        shadowOf(app).grantPermissions(LOC);
        shadowOf(ad).setState(STATE_ON);
    }

    /**
     * Cancels any discovery left from an earlier round, so the shadow adapter is idle first. start
     * finishes its setup asynchronously, so the helper polls until the timeout future field is set
     * before any found or finished broadcast is sent.
     */
    private void start() throws Exception {
        ad.cancelDiscovery();
        assertTrue(d.start(77L, false));
        waitFor(() -> ReflectionHelpers.getField(d, "m_discoveryTimeoutTaskFuture") != null);
    }

    /**
     * The address ends in the device type, so classic (1) gives 00:11:22:33:44:01 and dual (3)
     * gives 00:11:22:33:44:03. RSSI goes as a short because that is how the extra is read. Idling
     * the main looper makes the receiver run before this returns.
     */
    private void found(String name, int type) {
        BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:0" + type);
        shadowOf(dev).setName(name);
        shadowOf(dev).setType(type);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finished() {
        app.sendBroadcast(new Intent(ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the engine asked for a reset: the system turns the adapter off and on again
    private void resetDone() throws Exception {
        // The adapter is turned back on only after the OFF broadcast, so each wait is followed by
        // the matching state change.
        waitFor(() -> !ad.isEnabled());
        state(STATE_ON, STATE_OFF);
        waitFor(ad::isEnabled);
        state(STATE_OFF, STATE_ON);
    }

    @Test public void discoveryForwardsClassicAndDualDevicesAndFinishesOnce() throws Exception {
        start();
        found("Scale", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The LE-only device (type 2) must not be forwarded; only Scale and Meter count toward the
        // two onDeviceFound lines.
        found("Band", BluetoothDevice.DEVICE_TYPE_LE);
        found("Meter", BluetoothDevice.DEVICE_TYPE_DUAL);
        finished();
        // A second finished broadcast must not report completion again, so the count stays at 1.
        finished();
        assertNotNull(EngineLog.find("BtDiscovery.onDeviceFound(77, Scale, 00:11:22:33:44:01, -40)"));
        assertNotNull(EngineLog.find("BtDiscovery.onDeviceFound(77, Meter, 00:11:22:33:44:03, -40)"));
        assertEquals(2, EngineLog.count("BtDiscovery.onDeviceFound("));
        assertEquals(1, EngineLog.count("BtDiscovery.onDiscoveryFinished(77)"));
    }

    @Test public void startNeedsLocationPermissionAndStopEndsDiscovery() throws Exception {
        shadowOf(app).denyPermissions(LOC);
        // Without coarse location permission, start returns false and the adapter never starts
        // discovering.
        assertFalse(d.start(77L, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isDiscovering());
        shadowOf(app).grantPermissions(LOC);
        start();
        d.stop();
        assertFalse(ad.isDiscovering());
        // After stop, found devices are no longer forwarded, but the finished broadcast still
        // reports completion once.
        found("Scale", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        finished();
        assertEquals(0, EngineLog.count("BtDiscovery.onDeviceFound("));
        assertEquals(1, EngineLog.count("BtDiscovery.onDiscoveryFinished(77)"));
    }

    @Test public void timeoutResetsBluetoothAndFinishes() throws Exception {
        start();
        ((Runnable) ReflectionHelpers.getField(d, "m_discoveryTimeoutTaskFuture")).run();
        // Casting the future to Runnable and running it fires the timeout at once. That reports
        // completion and then triggers the reset that resetDone plays through.
        assertEquals(1, EngineLog.count("BtDiscovery.onDiscoveryFinished(77)"));
        resetDone();
        assertNotNull(EngineLog.find("BtMan::ResetBluetooth()"));
    }

    @Test public void errorMonitorResetsAfterFiveDiscoveriesThatEndAtOnce() throws Exception {
        // Each round ends the moment it starts, except round 3, where the clock moves 2 s before
        // finished. That leaves quick runs of three (rounds 0 to 2) and four (rounds 4 to 7), so
        // no forced reset happens yet. The ninth quick round makes five in a row.
        for (int i = 0; i < 8; i++) {
            start();
            if (i == 3)
                ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
            finished();
        }
        assertNull(EngineLog.find("BtMan::ForceResetBluetooth()"));
        start();
        finished();
        resetDone();
        assertNotNull(EngineLog.find("BtMan::ForceResetBluetooth()"));
    }
}
