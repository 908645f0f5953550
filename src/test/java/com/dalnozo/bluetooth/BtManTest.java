/*
 * Tests BtMan, the static Bluetooth manager. TurnBluetooth requests pass through an events queue
 * guarded by a protection timer. Outcomes come back as local broadcasts, which the receiver
 * registered in setUp records without their shared prefix. System properties such as
 * health.keepBluetoothTurnedOn steer what the engine calls return, and EngineLog records those
 * calls. The static helpers waitFor, state and fireOperationTimeout are reused by the other
 * Bluetooth tests to poll asynchronous work, play adapter state broadcasts and fire the queue's
 * timeout.
 */
package com.dalnozo.bluetooth;

import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.*;
import android.os.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnozo.logger.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtManTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    private final List<String> events = new ArrayList<>();
    /**
     * Stores only the action suffix, so the turn-on broadcast is recorded as TURN_ON and tests can
     * compare plain lists.
     */
    private final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { events.add(i.getAction().replace("com.dalnozo.health.BLUETOOTH_", "")); }
    };

    @Before public void setUp() {
        IntentFilter f = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
        f.addAction(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
        f.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
        f.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        // Cleared so that one test's refusal setting cannot leak into the next test.
        System.clearProperty("health.keepBluetoothTurnedOn");
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper each round so work
     * posted there runs. The final idle and assert fail the test if the condition never held.
     */
    public static void waitFor(BooleanSupplier b) throws InterruptedException {
        for (int i = 0; i < 500 && !b.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.getAsBoolean());
    }

    /**
     * Only broadcasts the change; the shadow adapter's own state is left as it is, so tests set
     * both where needed.
     */
    static void state(int prev, int now) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_STATE_CHANGED)
                .putExtra(EXTRA_PREVIOUS_STATE, prev).putExtra(EXTRA_STATE, now));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Cancels the queue's protection timer task so the real timer cannot fire it later, then runs
     * it on the caller's thread.
     */
    static void fireOperationTimeout() {
        Object q = ReflectionHelpers.getStaticField(BtMan.class, "m_BluetoothEventsQueue");
        TimerTask t = ReflectionHelpers.getField(q, "m_protectionTimerTask");
        t.cancel();
        t.run();
    }

    @Test public void turnOnEnablesAdapterAndBroadcastsOnStateOn() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        BtMan.TurnBluetooth(true, false);
        waitFor(ad::isEnabled);
        // Enabling the adapter alone broadcasts nothing; TURN_ON follows only the STATE_ON
        // broadcast.
        assertEquals(List.of(), events);
        state(STATE_OFF, STATE_ON);
        assertEquals(List.of("TURN_ON"), events);
        // A change that BtMan requested itself is not reported as an outside change.
        assertNull(EngineLog.find("BtMan.onOutsideBluetoothChange("));
        // Asking to turn on while the adapter is already on still answers with a second TURN_ON.
        BtMan.TurnBluetooth(true, false);
        waitFor(() -> events.size() == 2);
        assertEquals("TURN_ON", events.get(1));
    }

    @Test public void turnOffIsRefusedWhileKeptOnOrInUseUnlessForced() throws Exception {
        shadowOf(ad).setState(STATE_ON);
        System.setProperty("health.keepBluetoothTurnedOn", "true");
        // While the keep-on property is set, an unforced turn-off is refused after asking the
        // engine once. The forced call that follows goes through.
        BtMan.TurnBluetooth(false, false);
        assertEquals(1, EngineLog.count("BtMan.keepBluetoothTurnedOn("));
        BtMan.TurnBluetooth(false, true);
        waitFor(() -> !ad.isEnabled());
        state(STATE_ON, STATE_OFF);
        assertEquals(List.of("TURN_OFF"), events);

        System.clearProperty("health.keepBluetoothTurnedOn");
        shadowOf(ad).setState(STATE_ON);
        // A connected A2DP profile also blocks an unforced turn-off. After it disconnects, the
        // adapter still stays on and no second TURN_OFF arrives.
        shadowOf(ad).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        BtMan.TurnBluetooth(false, false);
        shadowOf(ad).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        BtMan.TurnBluetooth(false, false);
        Thread.sleep(200);
        assertTrue(ad.isEnabled());
        // the last refusal is the user's, so the engine is not asked again
        assertEquals(3, EngineLog.count("BtMan.keepBluetoothTurnedOn("));
        assertEquals(List.of("TURN_OFF"), events);
    }

    @Test public void outsideChangeReachesEngineAndMarksUsersChoice() throws Exception {
        // A state change that BtMan did not request reaches the engine as an outside change. After
        // it, an unforced turn-off is dropped without asking the engine, and no local broadcast is
        // sent.
        state(STATE_OFF, STATE_ON);
        shadowOf(ad).setState(STATE_ON);
        assertNotNull(EngineLog.find("BtMan.onOutsideBluetoothChange(true)"));
        BtMan.TurnBluetooth(false, false);
        assertEquals(0, EngineLog.count("BtMan.keepBluetoothTurnedOn("));
        state(STATE_ON, STATE_OFF);
        assertNotNull(EngineLog.find("BtMan.onOutsideBluetoothChange(false)"));
        assertEquals(List.of(), events);
    }

    @Test public void operationWithoutAnswerTimesOutAndQueueMovesOn() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        BtMan.TurnBluetooth(true, false);
        waitFor(ad::isEnabled);
        BtMan.TurnBluetooth(false, true);
        // The turn-off gets no state answer before the timer fires. The queue then broadcasts
        // OPERATION_TIMEOUT, while the adapter is still switched off. The late OFF broadcast
        // afterwards still yields TURN_OFF.
        fireOperationTimeout();
        waitFor(() -> !ad.isEnabled());
        assertEquals(List.of("OPERATION_TIMEOUT"), events);
        state(STATE_ON, STATE_OFF);
        assertEquals(List.of("OPERATION_TIMEOUT", "TURN_OFF"), events);
    }

    // the timer fires while add or a state change holds the queue and is about to cancel the task
    @Test public void firingTimeoutLeavesTaskLockFreeWhileQueueIsBusy() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        BtMan.TurnBluetooth(true, false);
        waitFor(ad::isEnabled);
        // Holds the queue's monitor, starts the timer task on a thread that blocks on it, then
        // requires cancelProtectionTimerTask to complete within one second from another thread.
        Object q = ReflectionHelpers.getStaticField(BtMan.class, "m_BluetoothEventsQueue");
        Thread timer = new Thread((Runnable) ReflectionHelpers.getField(q, "m_protectionTimerTask"));
        Thread cancel = new Thread(() -> ReflectionHelpers.callInstanceMethod(q, "cancelProtectionTimerTask"));
        synchronized (q) {
            // Spins until the timer thread is BLOCKED, meaning it is waiting on the monitor this
            // test holds.
            timer.start();
            while (timer.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            cancel.start();
            cancel.join(1000);
            assertFalse(cancel.isAlive());
        }
        timer.join();
    }

    @Test public void turnOnOnApi26StopsItsLeScan() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared with later tests, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            shadowOf(ad).setState(STATE_OFF);
            BtMan.TurnBluetooth(true, false);
            waitFor(ad::isEnabled);
            state(STATE_OFF, STATE_ON);
            BluetoothAdapter le = ReflectionHelpers.getStaticField(BtMan.class, "mBtManBluetoothAdapter");
            // On API 26, turning on starts exactly one LE scan on BtMan's adapter, and that scan
            // is gone by the time TURN_ON is broadcast.
            assertEquals(1, shadowOf(le).getLeScanCallbacks().size());
            waitFor(() -> events.contains("TURN_ON"));
            assertEquals(0, shadowOf(le).getLeScanCallbacks().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void pushPortKeepsThreeNewestFirstAcrossInit() {
        // Ports are kept newest first. Pushing 7 again while it is already first leaves {7, 3, 5}
        // unchanged. Pushing 9 drops the oldest entry, 5, and init keeps the list.
        BtMan.pushPort(5);
        BtMan.pushPort(3);
        BtMan.pushPort(7);
        BtMan.pushPort(7);
        assertArrayEquals(new int[] {7, 3, 5}, BtMan.getPorts());
        BtMan.pushPort(9);
        BtMan.init(app);
        assertArrayEquals(new int[] {9, 7, 3}, BtMan.getPorts());
    }

    @Test public void unpairDeviceRemovesBond() {
        BluetoothDevice d = ad.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(d).setCreatedBond(true);
        BtMan.UnpairDevice(d.getAddress());
        assertEquals(BluetoothDevice.BOND_NONE, d.getBondState());
    }

    @Test public void getBluetoothAdapterStateMapsStates() {
        // OFF maps to 1, TURNING_ON to 2, ON to 3 and TURNING_OFF to 4. Any other value, here 0,
        // maps to 0.
        int[] states = {STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF, 0};
        for (int i = 0; i < 5; i++) {
            shadowOf(ad).setState(states[i]);
            assertEquals(i < 4 ? i + 1 : 0, BtMan.GetBluetoothAdapterState());
        }
    }
}
