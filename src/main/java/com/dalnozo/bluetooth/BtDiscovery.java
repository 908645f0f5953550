/*
 * Runs a classic Bluetooth device discovery for a native caller and reports each device found, and
 * then completion, through native callbacks keyed by m_nNativeDiscoveryPtr. start checks location
 * permission, registers for system discovery broadcasts, registers an inner receiver with the
 * local broadcast manager, and asks BtMan to turn Bluetooth on. The scan itself begins only when
 * BtMan broadcasts the turn-on event. A 60-second timeout then resets Bluetooth if no start or
 * device broadcast cancels it first. Every ending path runs through onDiscoveryFinished, which
 * clears the native pointer so native is notified only once.
 */
package com.dalnozo.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BtDiscovery extends BroadcastReceiver
{
    private Context m_context;

    /**
     * Zero means no active session; native callbacks are skipped while it is zero.
     */
    private long m_nNativeDiscoveryPtr = 0;

    /**
     * A single thread runs the start-discovery work in submission order, away from the receiver
     * callback.
     */
    private ExecutorService m_BtDiscoveryExecutor = Executors.newSingleThreadExecutor();

    // listens for BtMan's turn-on, error and timeout broadcasts
    private class BtManBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Chooses between BtMan.ForceResetBluetooth and BtMan.ResetBluetooth when the timeout
         * fires.
         */
        boolean m_bForceBluetoothReset = false;

        BtManBroadcastReceiver(boolean bForceBluetoothReset)
        {
            m_bForceBluetoothReset = bForceBluetoothReset;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean bResult = false;

            if (action.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT))
            {
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth started");
                m_BtDiscoveryExecutor.submit(new Runnable(){
                    @Override
                    public void run(){
                        Logger.str("BtDiscovery: attempting to start discovery");

                        boolean bResult = false;
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A zero pointer means stop has already ended the session, so no scan is
                        // started.
                        if (btAdapter != null && m_nNativeDiscoveryPtr != 0)
                        {
                            // A scan already in progress is canceled so startDiscovery begins a
                            // fresh one.
                            if (btAdapter.isDiscovering())
                                btAdapter.cancelDiscovery();
                            bResult = btAdapter.startDiscovery();
                        }

                        if (!bResult)
                        {
                            Logger.str("[E]BtDiscovery: failed to start discovery, btAdapter=" + btAdapter +
                                    ", m_nNativeDiscoveryPtr=" + m_nNativeDiscoveryPtr);
                            // If the scan fails to start, the session ends at once, so native
                            // still receives its finished callback.
                            onDiscoveryFinished();
                        }
                        else
                        {
                            Logger.str("BtDiscovery: started");
                            m_errorMonitor.onDiscoveryStart();
                            // Any earlier timeout is dropped first so that only one is pending.
                            cancelTimeout();
                            m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    // cancel(false) does not stop a task that is already running,
                                    // so this null check under the lock does. If cancelTimeout
                                    // cleared the future first, a late timeout does nothing.
                                    synchronized (m_discoveryTimeoutTaskLock) {
                                        if (m_discoveryTimeoutTaskFuture != null) {
                                            m_discoveryTimeoutTaskFuture = null;
                                            Logger.str("[E]BtDiscovery: discovery timed out, aborting");
                                            Logger.str("[E]BtDiscovery: if you see this error frequently reset bluetooth");
                                            if (m_bForceBluetoothReset)
                                                BtMan.ForceResetBluetooth();
                                            else
                                                BtMan.ResetBluetooth();
                                            onDiscoveryFinished();
                                        }
                                    }
                                }
                            },DISCOVERY_TIMEOUT_TIME_SEC, TimeUnit.SECONDS);

                        }
                    }
                });
                // Each of the three handled actions sets bResult, so the receiver unregisters
                // itself after the first event and acts only once per start.
                bResult = true;
            }
            else if (action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR))
            {
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth error");
                PerformStop();
                onDiscoveryFinished();
                bResult = true;
            }
            else if (action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT))
            {
                Logger.str("BtDiscovery::BtManBroadcastReceiver::OnReceive: bluetooth timeout");
                PerformStop();
                onDiscoveryFinished();
                bResult = true;
            }

            // Locked on the class because PerformStop also clears m_btManReceiver, and both must
            // not unregister the same receiver.
            synchronized (BtManBroadcastReceiver.class) {
                if (bResult && (m_btManReceiver != null)) {
                    LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_btManReceiver);
                    m_btManReceiver = null;
                }
            }
        }
    }
    private BtManBroadcastReceiver m_btManReceiver = null;

    // discovery timeout
    private final long DISCOVERY_TIMEOUT_TIME_SEC = 60;
    /**
     * Static, so one scheduler thread serves the timeouts of every instance.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    private final Object m_discoveryTimeoutTaskLock = new Object();

    private BtDiscoveryErrorMonitor m_errorMonitor = new BtDiscoveryErrorMonitor();

    public BtDiscovery(Context context)
    {
        m_context = context;
    }

    public static BtDiscovery create(Context context)
    {
        return new BtDiscovery(context);
    }

    public void registerListener()
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        m_context.registerReceiver(this, filter);
    }

    public boolean start(long nPtr, boolean bForceBluetoothReset)
    {
        Logger.str("BtDiscovery start");

        // Without the permission, start returns false before registering anything.
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Logger.str("BtDiscovery error: ACCESS_COARSE_LOCATION not granted");
            return false;
        }

        BtMan.registerBtActivity(this);
        registerListener();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null)
        {
            PerformStop();
            return false;
        }

        m_nNativeDiscoveryPtr = nPtr;

        // If start is called again before the first receiver has fired, the existing receiver is
        // reused and keeps the first call's reset flag.
        if (m_btManReceiver == null)
            m_btManReceiver = new BtManBroadcastReceiver(bForceBluetoothReset);

        IntentFilter filter = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
        filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
        filter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
        LocalBroadcastManager.getInstance(m_context).registerReceiver(m_btManReceiver, filter);

        // A true return only means the request was made; discovery waits for the turn-on broadcast
        // handled above.
        BtMan.TurnBluetooth(true, false);

        return true;
    }

    private void cancelTimeout()
    {
        synchronized(m_discoveryTimeoutTaskLock) {
            if (m_discoveryTimeoutTaskFuture != null) {
                Logger.str("BtDiscovery: canceling timeout task, result = " + m_discoveryTimeoutTaskFuture.cancel(false)); // cancelling is not interrupting
                m_discoveryTimeoutTaskFuture = null;
                // purge removes the canceled task from the scheduler queue right away instead of
                // leaving it until its delay expires.
                executor.purge();
            }
        }
    }

    /**
     * Cancels the timeout, stops the scan and all receivers, then still sends native its finished
     * callback.
     */
    public void stop()
    {
        Logger.str("BtDiscovery stop");
        cancelTimeout();
        PerformStop();
        onDiscoveryFinished();
    }

    private void PerformStop()
    {
        Logger.str("BtDiscovery PerformStop()");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isDiscovering())
            btAdapter.cancelDiscovery();

        // onDiscoveryFinished may already have unregistered this receiver. In that case
        // unregisterReceiver throws IllegalArgumentException, which is ignored here.
        try
        {
            if (m_context != null)
                m_context.unregisterReceiver(this);
        }
        catch (IllegalArgumentException e)
        {
            // all is fine
        }
        catch (Exception e)
        {
            Logger.str("BT unregistering receiver exception: "+e.toString());
        }

        BtMan.unregisterBtActivity(this);

        synchronized (BtManBroadcastReceiver.class) {
            if (m_btManReceiver != null)
            {
                LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_btManReceiver);
                m_btManReceiver = null;
            }
        }
    }

    private void onDeviceFound(BluetoothDevice device, int nRssi)
    {
        if (null == device)
        {
            Logger.str("BtDiscovery: BT device found: null (ERROR)");
            return;
        }

        // Before API 18 getType is unavailable, so every device is treated as classic.
        String sType = "DEVICE_TYPE_CLASSIC";
        boolean bClassicDevice = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            int nType = device.getType();

            sType =
                (nType == BluetoothDevice.DEVICE_TYPE_CLASSIC) ? "DEVICE_TYPE_CLASSIC" :
                    ((nType == BluetoothDevice.DEVICE_TYPE_DUAL) ? "DEVICE_TYPE_DUAL" :
                    ((nType == BluetoothDevice.DEVICE_TYPE_LE) ? "DEVICE_TYPE_LE" : "DEVICE_TYPE_UNKNOWN"));


            // Dual-mode devices count as classic. LE-only and unknown types are logged but not
            // passed to native.
            bClassicDevice = (nType == BluetoothDevice.DEVICE_TYPE_CLASSIC || nType== BluetoothDevice.DEVICE_TYPE_DUAL);
        }

        BluetoothClass btCoD = device.getBluetoothClass();
        String sCoD = null == btCoD ? "null" : btCoD.toString();
        Logger.str("BtDiscovery: BT device found: " + device.getName() + "(" + device.getAddress() + "), CoD: " + sCoD + "; rssi = " + nRssi + "; type = " + sType);
        if (m_nNativeDiscoveryPtr != 0)
        {
            if (bClassicDevice)
                onDeviceFound(m_nNativeDiscoveryPtr, device.getName(), device.getAddress(), nRssi);
            else Logger.str("BtDiscovery: BLE device found in Classic scan, ignoring");
        }
    }

    private void onDiscoveryFinished()
    {
        Logger.str("BtDiscovery finished");
        cancelTimeout();
        try {
            if (m_context != null)
                m_context.unregisterReceiver(this);
        } catch (Exception e) {
            Logger.str("BtDiscovery unregistering receiver exception: "+e.toString());
        }

        if (m_nNativeDiscoveryPtr != 0)
            onDiscoveryFinished(m_nNativeDiscoveryPtr);
        // Cleared so that stop, errors, timeout and the system finished broadcast can overlap
        // without notifying native twice.
        m_nNativeDiscoveryPtr = 0;
        BtMan.unregisterBtActivity(this);
    }

    /**
     * Handles the system broadcasts registered in registerListener: device found, discovery
     * started and discovery finished.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        Logger.str("BtDiscovery::onReceive action = \"" + action + "\"");

        //When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // Once the first device arrives the timeout is gone and is not rescheduled, so the
            // rest of the scan has no timeout guard.
            cancelTimeout();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // RSSI is 0 when the broadcast omits it.
            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
            onDeviceFound(device, rssi);
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) // When discovery is finished
        {
            m_errorMonitor.onDiscoveryFinished();
            onDiscoveryFinished();
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
        {
            Logger.str("BtDiscovery: actually started");
            // The scan really started, so the start timeout is no longer needed.
            cancelTimeout();
        }
    }

    public static native void onDeviceFound(long nPtr, String sDeviceName, String sDeviceAddress, int nRssi);
    public static native void onDiscoveryFinished(long nPtr);
}
