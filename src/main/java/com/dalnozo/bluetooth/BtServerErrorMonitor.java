package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnozo.logger.Logger;

import java.util.HashMap;

/**
 * BroadcastReceiver to monitor failed attempts to open a BT incoming connection.
 * When an ACTION_ACL_CONNECTED event comes from a known incoming device, its address is recorded.
 * The record is removed when an acceptor reports the connection as established. If an
 * ACTION_ACL_DISCONNECTED event arrives while the address is still recorded, the attempt is
 * counted as a failure; after too many failures the server is restarted.
 */
public class BtServerErrorMonitor extends BroadcastReceiver {

    private Context m_context = null;
    private int m_nFails = 0;
    /**
     * Keys are device addresses. The value is always true; only the presence of a key matters.
     */
    private HashMap<String, Boolean> m_incomingConnectionAttempts = new HashMap<>();

    /**
     * Failures 1 to 4 are only counted. The 5th resets the count to 0 and restarts the server.
     */
    private static final int FAIL_ATTEMPTS_MAX_NUMBER = 5;

    BtServerErrorMonitor(Context in_context){
        Logger.str("BtServerErrorMonitor::BtServerErrorMonitor()");
        m_context = in_context;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the application context, so it stays active until terminate(), whatever
        // context was passed in.
        m_context.getApplicationContext().registerReceiver(this, filter);
    }

    public void terminate() {
        if (m_context != null) {
            m_context.getApplicationContext().unregisterReceiver(this);
        }
        // Cleared so a second terminate() does not unregister again.
        m_context = null;
    }

    void OnIncomingConnection(String address){
        Logger.str("BtServerErrorMonitor::OnIncomingConnection");
        // The connection was accepted, so it is no longer a pending attempt
        m_incomingConnectionAttempts.remove(address);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
            Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_CONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            boolean isFromServer = IsKnownIncoming(device.getAddress());
            Logger.str("Device is known incoming ? " + isFromServer);
            if (isFromServer) {
                m_incomingConnectionAttempts.put(device.getAddress(),true);
            }
        }else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
            Logger.str("BtServerErrorMonitor::onReceive::ACTION_ACL_DISCONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Counts only addresses still pending. One removed by OnIncomingConnection, or never
            // marked known, adds no failure.
            if (m_incomingConnectionAttempts.containsKey(device.getAddress())){
                IncreaseAndCheckFailsNumber();
                m_incomingConnectionAttempts.remove(device.getAddress());
            }
        }
    }


    private void IncreaseAndCheckFailsNumber(){
        m_nFails++;
        Logger.str("BtServerErrorMonitor::IncreaseAndCheckFailsNumber(" + m_nFails + ")");
        if (m_nFails >= FAIL_ATTEMPTS_MAX_NUMBER){
            ResetMonitor();
        }
    }

    private void ResetMonitor() {
        Logger.str("BtServerErrorMonitor::resetMonitor()");
        // Pending attempts are dropped along with the counter, so counting after the restart
        // starts from zero.
        m_incomingConnectionAttempts.clear();
        m_nFails = 0;
        BtMan.RestartServer();
    }

    private native boolean IsKnownIncoming(String address);
}
