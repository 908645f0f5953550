/*
 * Switches the device Bluetooth adapter on and off for the host app, and keeps a short list of
 * recent channel numbers in shared preferences. init must run first: it sets the context, loads
 * the ports, creates the operation queue and registers a receiver for adapter state changes.
 * TurnBluetooth either sends a local turn-on or turn-off broadcast at once or enqueues a start or
 * stop operation. Each queued operation runs on a single-thread executor and finishes in one of
 * three ways: the receiver sees the state it expected, the operation finds no change is needed or
 * the enable or disable call fails, or a 10-second protection timer fires. Adapter changes seen
 * while the queue is empty, or while an outside-stop operation is at its head, count as external
 * and are reported to native code.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtMan {

    /**
     * Preference keys for the three remembered channels, newest first.
     */
    static final String PROP_BT_CHANNEL_0 = "BTChannel";
    static final String PROP_BT_CHANNEL_1 = "BTChannel_1";
    static final String PROP_BT_CHANNEL_2 = "BTChannel_2";
    /**
     * Marks an empty slot, and is the value read for a key that was never saved.
     */
    static final int NO_PORT = -1;

    private static Context m_context = null;
    /**
     * When set, a non-forced TurnBluetooth(false, ...) returns without disabling. init sets it
     * from the adapter state, and the receiver sets it on external changes. TurnBluetooth also
     * sets it when CheckExternalBluetoothUsage finds a connected profile.
     */
    private static volatile boolean m_bBluetoothUserEnabled = false;

    /**
     * Filled by registerBtActivity; isAnyActivity reports whether any entry is present.
     */
    private static volatile HashSet<Object> m_activities = new HashSet<Object>();
    public static volatile boolean m_bInBackground = false;

    private static BluetoothAdapterStateListener m_bluetoothAdapterStateListener = null;
    private static BluetoothEventsQueue m_BluetoothEventsQueue = null;

    /**
     * The most recent channel is in port0; pushPort shifts older values into port1 and port2.
     */
    private static int port0 = NO_PORT;
    private static int port1 = NO_PORT;
    private static int port2 = NO_PORT;

    /**
     * Reads through m_context, so it works only after init has set the context.
     */
    private static void loadPrefs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
        port0 = sp.getInt(PROP_BT_CHANNEL_0, NO_PORT);
        port1 = sp.getInt(PROP_BT_CHANNEL_1, NO_PORT);
        port2 = sp.getInt(PROP_BT_CHANNEL_2, NO_PORT);
    }

    /**
     * commit writes on the calling thread before returning, and its boolean result is ignored.
     */
    private static void savePrefs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(PROP_BT_CHANNEL_0, port0);
        spe.putInt(PROP_BT_CHANNEL_1, port1);
        spe.putInt(PROP_BT_CHANNEL_2, port2);
        spe.commit();
    }

    /**
     * Builds a new array on each call, so a caller that changes it does not alter the stored
     * ports.
     */
    public static int[] getPorts() {
        final int[] ports = { port0, port1, port2 };
        return ports;
    }

    /**
     * Example: with ports (5, 3, 7), pushing 9 gives (9, 5, 3), and pushing 3 gives (3, 5, -1).
     * Pushing 5 changes nothing and saves nothing, because 5 is already at the head.
     */
    public static void pushPort(final int port) {
        if (BtMan.port0 == port) {
            return;
        }
        Logger.str( "BtMan.pushPort: new value: " + port );
        BtMan.port2 = BtMan.port1;
        BtMan.port1 = BtMan.port0;
        BtMan.port0 = port;
        // port1 cannot equal the new port0, because of the early return above, so only port2 can
        // hold a duplicate. It is cleared here rather than kept twice.
        if (BtMan.port2 == BtMan.port1 || BtMan.port2 == BtMan.port0) {
            BtMan.port2 = NO_PORT;
        }
        savePrefs();
    }

    public static void registerBtActivity(Object a) {
        // Null is ignored, and a second add of the same object has no effect because the store is
        // a set.
        if (a != null)
            m_activities.add(a);
    }

    public static void unregisterBtActivity(Object a) {
        if (a != null)
            m_activities.remove(a);
    }

    //////////////////////////
    public static void init(Context context) {
        // The context must be stored before loadPrefs, which reads preferences through it.
        m_context = context;
        loadPrefs();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        m_bBluetoothUserEnabled = false;

        // If isEnabled throws, the flag stays false from the line above and only a log entry marks
        // the failure.
        try {
            m_bBluetoothUserEnabled =
                    bluetoothAdapter != null &&
                            bluetoothAdapter.isEnabled();
        } catch (Exception ex) {
            Logger.str("BtMan::init: BT adapter is unavailable");
        }
        Logger.str("BtMan::init: BT was " + (m_bBluetoothUserEnabled ? "enabled" : "disabled"));

        BtPinRequestReceiver.create(m_context);

        // The queue must exist before the receiver is registered, because onReceive reads
        // m_BluetoothEventsQueue on every state change.
        m_BluetoothEventsQueue = new BluetoothEventsQueue();
        m_bluetoothAdapterStateListener = new BluetoothAdapterStateListener();
        m_context.registerReceiver(m_bluetoothAdapterStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    //////////////////
    public static void stop() {
        // Android's unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered; that case is logged and passed over. stop leaves the operation queue and its
        // executor running.
        try {
            m_context.unregisterReceiver(m_bluetoothAdapterStateListener);
        } catch (IllegalArgumentException ex) {
            Logger.str("BtMan::stop: failed to unregister listener, ignoring");
        }
    }

    ///////////////////////////
    public static boolean isAnyActivity() {
        return !m_activities.isEmpty();
    }

    //////////
    public static void suspend() {
        suspend(true);
    }

    ///////////////
    public static void suspend(boolean bChangeAppState) {
        Logger.str("BtMan::suspend: bChangeAppState = " + bChangeAppState);
        // Called with false, this only logs and the background flag stays as it was.
        if (bChangeAppState)
            m_bInBackground = true;
    }

    //////////
    public static void resume() {
        resume(true);
    }

    ///////////////
    public static void resume(boolean bChangeAppState) {
        Logger.str("BtMan::resume: bChangeAppState = " + bChangeAppState);
        if (bChangeAppState) {
            m_bInBackground = false;
        }
    }

    ////////////////////////
    public static void RestartServer() {
        Logger.str("BtMan::RestartServer()");

        // The outside-stop operation disables the adapter like a normal stop. Because its
        // IsOutsideChange returns true, the receiver treats the resulting off state as external:
        // it clears m_bBluetoothUserEnabled and calls onOutsideBluetoothChange(false).
        m_BluetoothEventsQueue.add(new BluetoothOutsideStopOperation());
    }

    public static void ForceResetBluetooth(){
        Logger.str("BtMan::ForceResetBluetooth()");

        // With force set, the off step skips the user-enabled, keep-on and profile-usage checks.
        // It enqueues a stop unless the adapter is already off and the queue is empty. The start
        // is then queued behind that stop.
        TurnBluetooth(false, true);
        TurnBluetooth(true, true);
    }

    public static void ResetBluetooth(){
        Logger.str("BtMan::ResetBluetooth()");

        // Without force, this off step can return early, or only mark Bluetooth as user-enabled,
        // while the on step below still runs.
        TurnBluetooth(false, false);
        TurnBluetooth(true, false);
    }

    ///////////////////////////////////////////////////
    private static void SendEvent(final String strEvent) {

        // On API 26 a turn-on event with operations still queued is not broadcast at once. An LE
        // scan is started instead, and DiscoveryTimerTask stops it and sends the broadcast after
        // BT_ON_DISCOVERY_LENGTH_MILLISECS (1000 ms). The adapter, callback and timer are created
        // once, on first use.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && !m_BluetoothEventsQueue.isEmpty() && strEvent.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT)){
            Logger.str("TESTING: Inside BLUETOOTH_TURN_ON_INTENT");
            BluetoothManager bluetoothManager = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null){
                // The null check on the adapter field means the adapter, callback and timer are
                // created together, on the first API 26 turn-on.
                if (mBtManBluetoothAdapter == null) {
                    mBtManBluetoothAdapter = bluetoothManager.getAdapter();
                    mBtManDiscoveryCallback = new BLEDiscoveryCallback();
                    mBtManStopDiscoveryTimer = new Timer();
                }
                Logger.str("TESTING: before start scan");
                if (!mBtManBluetoothAdapter.startLeScan(mBtManDiscoveryCallback)){
                    Logger.err("TESTING: starting le scan failed");
                }
                Logger.str("TESTING: after start scan");

                // A pending stop task is cancelled, so a second turn-on during a scan pushes the
                // broadcast back. For example, turn-ons at 0 ms and 400 ms give one broadcast at
                // about 1400 ms.
                if (mStopBLEDiscoveryTimerTask != null) {
                    Logger.str("TESTING: clear timer");
                    mStopBLEDiscoveryTimerTask.cancel();
                    mStopBLEDiscoveryTimerTask = null;
                    mBtManStopDiscoveryTimer.purge();
                }
                Logger.str("TESTING: set timer");
                mStopBLEDiscoveryTimerTask = new DiscoveryTimerTask();
                mBtManStopDiscoveryTimer.schedule(mStopBLEDiscoveryTimerTask, BT_ON_DISCOVERY_LENGTH_MILLISECS);
            }
        } else {
            // LocalBroadcastManager delivers only to receivers registered with it inside this
            // process.
            Intent turnOnOffIntent = new Intent(strEvent);
            LocalBroadcastManager.getInstance(m_context).sendBroadcast(turnOnOffIntent);
        }
    }

    //////////////////////////////////////////
    public static int GetBluetoothAdapterState(){
        // Maps the adapter state to 1 (off), 2 (turning on), 3 (on) or 4 (turning off). It returns
        // 0 when there is no adapter or the state is not one of those four.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            int state = bluetoothAdapter.getState();
            switch (state){
                case BluetoothAdapter.STATE_OFF: return 1;
                case BluetoothAdapter.STATE_TURNING_ON: return 2;
                case BluetoothAdapter.STATE_ON: return 3;
                case BluetoothAdapter.STATE_TURNING_OFF: return 4;
                default: {
                    Logger.str("Unknown btAdapter state " + bluetoothAdapter.getState());
                }
            }
        }
        return 0;
    }

    //////////////////////////
    @Keep
    public static void TurnBluetooth(boolean bTurn, boolean bForce) {
        Logger.str("BtMan::ChangeBluetoothState: turn = "+Boolean.toString(bTurn)+", force = "+Boolean.toString(bForce));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bTurn) {
                // The queue must also be empty before reporting on at once. A queued stop would
                // otherwise turn the adapter off after the on event, so the start is queued behind
                // it instead.
                if (bluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty()) {
                    SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
                } else {
                    Logger.str("BtMan: enabling bluetooth");
                    m_BluetoothEventsQueue.add(new BluetoothStartOperation());
                }
            } else {
                // keepBluetoothTurnedOn is native and is asked only when the user-enabled flag is
                // false, because the || short-circuits.
                if ((m_bBluetoothUserEnabled || keepBluetoothTurnedOn()) && !bForce) {
                    if (m_bBluetoothUserEnabled) {
                        Logger.str("BtMan: Turned on by user, return");
                    } else {
                        Logger.str("BtMan: keeping Bluetooth turned on, return");
                    }
                    return;
                } else {
                    // When the adapter is already off and nothing is queued, off is reported
                    // without queuing a stop.
                    if (!bluetoothAdapter.isEnabled() && m_BluetoothEventsQueue.isEmpty()) {
                        SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
                    } else {
                        Logger.str("BtMan: disabling bluetooth");
                        // A connected profile makes the adapter count as user-enabled, so later
                        // non-forced off requests return at the check above.
                        if(CheckExternalBluetoothUsage() && !bForce) {
                            Logger.str("BtMan: Bluetooth activity registered, set m_bBluetoothUserEnabled to true");
                            m_bBluetoothUserEnabled = true;
                        } else {
                            m_BluetoothEventsQueue.add(new BluetoothStopOperation());
                        }
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////
    public static void UnpairDevice(String address) {
        Logger.str("BtMan::UnpairDevice("+address+")");
        // Below API 19 this method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                Logger.str("Kitkat+, unpairing");
                BluetoothDevice device = btAdapter.getRemoteDevice(address);
                if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    try {
                        Logger.str("Unpairing");
                        // removeBond is looked up by reflection and called with no arguments. Any
                        // lookup or call failure is caught and logged with the address.
                        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    } catch (Exception e) {
                        Logger.str("BtMan::UnpairDevice: remove bond exception, address = " + address + ": " + e.toString());
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////
    static boolean CheckExternalBluetoothUsage() {
        // A profile counts as in use in any state other than STATE_DISCONNECTED, so connecting and
        // disconnecting also return true.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            boolean Health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) != BluetoothProfile.STATE_DISCONNECTED;
            boolean Headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
            boolean A2DP = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
            boolean Gatt = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT) != BluetoothProfile.STATE_DISCONNECTED;
            boolean GattServer = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER) != BluetoothProfile.STATE_DISCONNECTED;

            Logger.str("BtMan::CheckExternalBluetoothUsage() : Health = "+Health+"; Headset = "+Headset+"; A2PD = "+A2DP+"; Gatt = "+Gatt+"; GattServer = "+GattServer);

            if (Health || Headset || A2DP || Gatt || GattServer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declared native, so the answer comes from native code loaded into the process.
     */
    static native boolean keepBluetoothTurnedOn();

    /**
     * Called by the receiver with true when an external change turned the adapter on, and with
     * false when it turned it off.
     */
    static native void onOutsideBluetoothChange(boolean bEnabled);

    public static void AttachHealthService() {}

    /**
     * Set up by the API 26 path of SendEvent and read by DiscoveryTimerTask.
     */
    private static BluetoothAdapter mBtManBluetoothAdapter = null;
    private static Timer mBtManStopDiscoveryTimer = null;
    private static BLEDiscoveryCallback mBtManDiscoveryCallback = null;

    private static DiscoveryTimerTask mStopBLEDiscoveryTimerTask = null;
    private static final int BT_ON_DISCOVERY_LENGTH_MILLISECS = 1000;

    /**
     * Runs on mBtManStopDiscoveryTimer's thread. It stops the LE scan and then sends the turn-on
     * broadcast that SendEvent held back.
     */
    private static class DiscoveryTimerTask extends TimerTask{
        @Override
        public void run() {
            Logger.str("TESTING: timer !");
            mBtManBluetoothAdapter.stopLeScan(mBtManDiscoveryCallback);
            Logger.str("TESTING: stop scan");
            Intent turnOnIntent = new Intent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
            LocalBroadcastManager.getInstance(m_context).sendBroadcast(turnOnIntent);
        }
    }

    /**
     * Scan results are ignored; the scan only fills the time until the timer task runs.
     */
    private static class BLEDiscoveryCallback implements BluetoothAdapter.LeScanCallback{
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    }

    //////////////////////////////////
    private static abstract class BluetoothOperation implements Runnable {

        public BluetoothOperation() {
        }

        @Override
        public void run() {

            //operation is now running: lock is on
            synchronized (m_BluetoothEventsQueue.m_OperationIsRunningLock) {
                m_BluetoothEventsQueue.m_bOperationIsRunning = true;
            }
            execute();
        }


        protected abstract void execute();

        /**
         * The receiver compares this with the new adapter state to decide whether the head
         * operation has finished.
         */
        abstract public int ExpectedResult();

        /**
         * Returning true makes the receiver treat the adapter change caused by this operation as
         * external.
         */
        boolean IsOutsideChange(){
            return false;
        }
    }

    /////////////////////////////////////////////
    private static class BluetoothEventsQueue {

        /**
         * Protection timeout in milliseconds: 10 seconds.
         */
        private static final int OPERATION_TIMEOUT = 10 * 1000;

        private ExecutorService m_BLEOperationsExecutor;
        /**
         * Set in BluetoothOperation.run and cleared in onOperationComplete, both under
         * m_OperationIsRunningLock. notifyAll wakes any thread waiting on that lock.
         */
        private boolean m_bOperationIsRunning;
        private Timer m_protectionTimer;
        private TimerTask m_protectionTimerTask;
        private final Object m_protectionTimerTaskLock = new Object();
        private final Object m_OperationIsRunningLock = new Object();
        private Queue<BluetoothOperation> m_Queue;

        public BluetoothEventsQueue() {
            m_bOperationIsRunning = false;
            m_protectionTimer = null;
            m_protectionTimerTask = null;
            m_Queue = new LinkedList<BluetoothOperation>();
            m_BLEOperationsExecutor = Executors.newSingleThreadExecutor();
        }

        /**
         * After this, add and proceed return without doing anything, because both check for the
         * nulled queue and executor.
         */
        public synchronized void shutdownNow() {
            if (m_BLEOperationsExecutor != null) {
                m_BLEOperationsExecutor.shutdownNow();
                m_BLEOperationsExecutor = null;
            }

            if (m_Queue != null) {
                m_Queue.clear();
                m_Queue = null;
            }
        }

        public synchronized void add(final BluetoothOperation btOperation) {
            Logger.str("BluetoothEventsQueue::addBtOperation: " + btOperation);
            if (m_Queue == null || m_BLEOperationsExecutor == null) {
                Logger.str("BluetoothEventsQueue::addBtOperation: add ignored due to queue shutdown");
                return;
            }

            if (btOperation == null)
                return;

            m_Queue.add(btOperation);
            // A size of 1 means the queue was empty and nothing was running, so this operation
            // starts now. Otherwise it waits until the operations ahead of it complete.
            if (m_Queue.size() == 1)
                proceed();
        }
        /**
         * purge drops cancelled tasks from the timer's internal queue.
         */
        private void cancelProtectionTimerTask() {
            synchronized (m_protectionTimerTaskLock) {
                if (m_protectionTimerTask != null) {
                    m_protectionTimerTask.cancel();
                    m_protectionTimerTask = null;
                    m_protectionTimer.purge();
                }
            }
        }

        private synchronized void proceed() {
            if (m_Queue == null || m_BLEOperationsExecutor == null) {
                Logger.str("BluetoothEventsQueue::proceed: ignore as queue is shutting down");
                return;
            }

            // Peek, not poll, keeps the operation at the head while it runs, so the receiver and
            // IsOutsideChange checks can see it.
            final BluetoothOperation btOperation = m_Queue.peek();
            if (btOperation != null) {
                Logger.str("BluetoothEventsQueue::proceed: submitting BtOperation: " + btOperation);

                if (m_protectionTimer == null)
                    m_protectionTimer = new Timer();

                // Any earlier timeout is cancelled, so only one protection task is pending at a
                // time.
                cancelProtectionTimerTask();

                // If the operation has not completed within OPERATION_TIMEOUT, this task
                // broadcasts a timeout event and then completes the operation, so the queue moves
                // on to the next one.
                m_protectionTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The queue's monitor, as add and onOperationComplete take it before the
                        // task lock; taking the task lock first here would deadlock with them.
                        synchronized (BluetoothEventsQueue.this) {
                            m_protectionTimerTask = null;
                            SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
                            m_BluetoothEventsQueue.onOperationComplete();
                        }
                    }
                };
                m_protectionTimer.schedule(m_protectionTimerTask, OPERATION_TIMEOUT);
                m_BLEOperationsExecutor.submit(btOperation);
            }
        }

        /**
         * This is reached from the executor thread, the protection timer thread and the receiver.
         * The order is fixed: clear the running flag, cancel the timeout, drop the head, then
         * start the next operation.
         */
        public synchronized void onOperationComplete() {

            synchronized (m_OperationIsRunningLock) {
                m_bOperationIsRunning = false;
                m_OperationIsRunningLock.notifyAll();
            }
            cancelProtectionTimerTask();
            if (m_Queue != null) {
                m_Queue.poll();
                proceed();
            }
        }

        public synchronized boolean isEmpty() {
            return m_Queue.isEmpty();
        }

        public synchronized BluetoothOperation Peek() {
            return m_Queue.peek();
        }
    }

    ///////////////////////////////////////////////
    private static class BluetoothStartOperation extends BluetoothOperation {

        @Override
        protected void execute() {
            boolean bSuccess = true;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled())
                    bSuccess = bluetoothAdapter.enable();
                else
                {
                    //emulate success for all expected state changed to complete operation
                    m_BluetoothEventsQueue.onOperationComplete();
                    // Completing first removes this operation from the queue. On API 26, SendEvent
                    // then broadcasts at once unless another operation is already waiting.
                    SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
                }

                if (!bSuccess)
                {
                    m_BluetoothEventsQueue.onOperationComplete();
                    SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
                }
            }
        }

        public String toString() {
            return "BluetoothStartOperation";
        }

        @Override
        public int ExpectedResult() {
            return BluetoothAdapter.STATE_ON;
        }

    }

    /////////////////////////////////////////////
    private static class BluetoothStopOperation extends BluetoothOperation {

        @Override
        protected void execute() {
            boolean bSuccess = true;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if(bluetoothAdapter.isEnabled())
                    bSuccess = bluetoothAdapter.disable();
                else
                {
                    m_BluetoothEventsQueue.onOperationComplete();
                    SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
                }

                if (!bSuccess)
                {
                    m_BluetoothEventsQueue.onOperationComplete();
                    SendEvent(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
                }
            }
        }

        public String toString() {
            return "BluetoothStopOperation";
        }

        @Override
        public int ExpectedResult() {
            return BluetoothAdapter.STATE_OFF;
        }
    }

    ///////////////////////////////////////////////
    private static class BluetoothOutsideStopOperation extends BluetoothStopOperation {

        @Override
        boolean IsOutsideChange(){
            return true;
        }

        public String toString() {
            return "BluetoothOutsideStopOperation";
        }
    }


    ///////////////////////////
    private static class BluetoothAdapterStateListener extends BroadcastReceiver {

        public BluetoothAdapterStateListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Both extras default to STATE_OFF when missing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                Logger.str("BtMan::BluetoothAdapterStateListener received bluetoothAdapter state change: old state = " + prevState + "; new state = " + state);

                // react only to a real change to on or off
                if ((state == BluetoothAdapter.STATE_ON && prevState != BluetoothAdapter.STATE_ON) ||
                        (state == BluetoothAdapter.STATE_OFF && prevState != BluetoothAdapter.STATE_OFF)) {

                    //check if we expected this state. If not, it is an external change
                    boolean bIsOutsideChange = false;

                    // Only the head is checked, because that is the operation in progress.
                    if (m_BluetoothEventsQueue.Peek() != null) {
                        Logger.str("Check mimic: IsOutsideCheck result = " + Boolean.toString(m_BluetoothEventsQueue.Peek().IsOutsideChange()));
                        bIsOutsideChange = m_BluetoothEventsQueue.Peek().IsOutsideChange();
                    }

                    // Example: the user turns Bluetooth on in settings with nothing queued, so the
                    // flag becomes true and native code is told. With a start operation at the
                    // head, the same change counts as inside and a turn-on event is sent instead.
                    if(m_BluetoothEventsQueue.isEmpty() || bIsOutsideChange) {
                        if (state == BluetoothAdapter.STATE_ON)
                        {
                            m_bBluetoothUserEnabled = true;
                        }
                        else if (state == BluetoothAdapter.STATE_OFF)
                        {
                            m_bBluetoothUserEnabled = false;
                        }
                        Logger.str("Outside bluetooth change: m_bBluetoothUserEnabled = "+m_bBluetoothUserEnabled);
                        onOutsideBluetoothChange(state == BluetoothAdapter.STATE_ON);
                    } else {
                        Logger.str("Inside bluetooth change");
                        if (state == BluetoothAdapter.STATE_ON)
                        {
                            SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
                        }
                        else if (state == BluetoothAdapter.STATE_OFF)
                        {
                            SendEvent(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
                        }
                    }

                    Logger.str("BtMan::BluetoothAdapterStateListener::onOperationComplete()");
                    // Completion needs the head's expected state to match. A stop at the head when
                    // the adapter reaches ON is not completed here; it ends when the timeout
                    // fires.
                    if (m_BluetoothEventsQueue.Peek() != null && m_BluetoothEventsQueue.Peek().ExpectedResult() == state) {
                        m_BluetoothEventsQueue.onOperationComplete();
                    }
                }
            }
        }
    }


}
