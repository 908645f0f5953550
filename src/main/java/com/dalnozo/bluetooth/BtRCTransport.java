/*
 * Provides a serial-style Bluetooth transport that reports every outcome to a native listener
 * through a stored pointer. pair starts a ConnectorThread that only bonds. connect asks BtMan to
 * turn Bluetooth on and starts the thread when the turn-on local broadcast arrives. That thread
 * bonds, tries RFCOMM sockets with several UUID and security combinations, and then loops on
 * reads. attach takes a socket the caller already has and goes straight to the read loop.
 * disconnect closes the socket, which breaks the blocking read, clears the state under
 * m_lockObject and unregisters from BtMan. The volatile flags m_bStopPairing and m_bDisconnecting
 * are polled by the worker thread to give up bonding or connecting.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtRCTransport  {
    /**
     * Written by the connector thread and by attach and cleanup under m_lockObject, but read
     * without the lock by write, disconnect and the read loop, hence volatile.
     */
    private volatile BluetoothSocket m_socket = null;
    private volatile InputStream m_inStream = null;
    private volatile OutputStream m_outStream = null;
    private volatile boolean m_bDisconnecting = false;
    /**
     * 0 means no listener: every on* helper checks it and drops the event when it is 0.
     */
    private volatile long m_nListenerPtr = 0;

    /**
     * Reset to false by pair, connect and attach and again by run after each attempt; set by
     * stopPairing and polled in unPair, doPair and doConnect.
     */
    private volatile boolean m_bStopPairing = false;
    private volatile Context m_context = null;
    /**
     * Saved by connect because the connector thread is started later, from the receiver, when
     * Bluetooth reports it is on.
     */
    private volatile String m_strTargetAddress = null;

    /**
     * Created by connect and set back to null either by disconnect or after the first broadcast it
     * answers; both paths take the BtManBroadcastReceiver.class lock for that.
     */
    private BtManBroadcastReceiver m_btManReceiver = null;

    /**
     * Timeouts in milliseconds for the 50 ms polling loops: 15 s for bond removal (about 300
     * checks) and 40 s for bonding (about 800 checks).
     */
    final static int N_UNPAIR_TIMEOUT = 15000;
    final static int N_BOND_TIMEOUT = 40000;

    /**
     * The standard Serial Port Profile UUID, tried first; MFI_UUID is tried only when the device
     * lists it among its cached UUIDs.
     */
    static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID MFI_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");

    /**
     * Guards the socket and stream fields; doConnect holds it through the blocking connect, so
     * attach and the locked part of disconnect wait for that attempt to finish.
     */
    private final Object m_lockObject     = new Object();

    public static BtRCTransport create(Context context)
    {
        return new BtRCTransport(context);
    }

    private BtRCTransport(Context context)
    {
        m_context = context;
    }

    /**
     * The value is handed back unchanged to each native callback; setting 0 silences all of them.
     */
    public void setListener(long p){
        m_nListenerPtr = p;
    }

    /**
     * Pair-only mode: doPair first removes an existing bond, bonds again, and the result goes to
     * onPairResult without opening a socket.
     */
    public void pair(String strAddress) {
        Logger.str("BT pair, address = " + strAddress);
        m_bStopPairing = false;
        BtMan.registerBtActivity(this);
        new ConnectorThread(strAddress, true).start();
    }

    /**
     * Delegates to BtMan.UnpairDevice and does not touch this transport's socket or flags.
     */
    public void unregister(String strAddress)
    {
        Logger.str("BtRCtransport::unregister()");
        BtMan.UnpairDevice(strAddress);
    }

    /**
     * Only sets the flag: bonding loops notice it within one 50 ms poll, and doConnect checks it
     * before each socket attempt; an established read loop ignores it.
     */
    public void stopPairing() {
        Logger.str("BT stop pairing");
        m_bStopPairing = true;
    }

    /**
     * The receiver is registered for all three answers before BtMan is asked to turn Bluetooth on,
     * so the turn-on reply cannot arrive unheard; the connection itself starts from that receiver.
     */
    public void connect(String strAddress) {
        Logger.str("BT connect, address = " + strAddress);
        m_bStopPairing = false;
        m_bDisconnecting = false;
        m_strTargetAddress = strAddress;

        BtMan.registerBtActivity(this);

        // A receiver left from an earlier connect is reused rather than replaced.
        if (m_btManReceiver == null) {
            m_btManReceiver = new BtManBroadcastReceiver();
        }

        final IntentFilter intf = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
        intf.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
        intf.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);

        final LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(m_context);
        lbManager.registerReceiver(m_btManReceiver, intf);

        BtMan.TurnBluetooth(true, false);
    }

    /**
     * No address is passed to the thread, so it skips bonding and goes to onConnected and the read
     * loop; with a null socket or failed streams the loop ends at once and the thread calls
     * disconnect(true).
     */
    public void attach(BluetoothSocket socket) {
        synchronized (m_lockObject) {
            BluetoothDevice remoteDevice = (socket != null) ? socket.getRemoteDevice() : null;
            Logger.str("BT attach, address = " + ((remoteDevice != null) ? remoteDevice.getAddress() : "NULL"));
            m_socket = socket;
            m_bStopPairing = false;
            m_bDisconnecting = false;
            if (m_socket != null) {
                try{
                    m_inStream = m_socket.getInputStream();
                    m_outStream = m_socket.getOutputStream();
                } catch(Exception ex) {
                    Logger.str("[E]BT no streams");
                }
            }
            BtMan.registerBtActivity(this);
            new ConnectorThread(null, false).start();
        }
    }

    /**
     * The flag makes repeat calls return early. The socket is closed before taking m_lockObject,
     * which makes a blocked read throw; the read loop then sees the flag and only cleans up.
     */
    public void disconnect(boolean fNotifyListener)
    {
        if (m_bDisconnecting) {
            return;
        }
        m_bDisconnecting = true;
        Logger.str("BT disconnect begin");
        try{
            if (m_socket != null) {
                Logger.str("BT before closing socket");
                m_socket.close();
                Logger.str("BT after closing socket");
            }
        } catch (Exception ex) {
            Logger.str("BT cleanup socket exception: " + ex.toString());
        }
        // Locks are always taken in this order, m_lockObject then the receiver class lock; the
        // receiver only takes the class lock, so the two cannot deadlock each other.
        synchronized (m_lockObject) {
            synchronized (BtManBroadcastReceiver.class) {
                if (m_btManReceiver != null) {
                    final LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(m_context);
                    lbManager.unregisterReceiver(m_btManReceiver);
                    m_btManReceiver = null;
                }
            }
            cleanup();
            Logger.str("BT disconnect end");
            // m_bDisconnecting stays set until the next connect or attach, so a connection
            // attempt still running opens no socket after this.
            onDisconnected(fNotifyListener, Utils.TransportOperationResult.OK);
        }
    }

    /**
     * A null array or missing stream drops the data silently, and write errors are only logged.
     * Each call blocks the caller an extra 100 ms, so ten writes take at least one second.
     */
    public void write(byte[] bytes) {
        if (bytes == null) return;
        try{
            if (m_outStream != null) {
                m_outStream.write(bytes);
                SystemClock.sleep(100);
            }
        } catch (Exception ex){
            Logger.str("[E]BT write exception: " + ex.toString());
        }
    }

    /**
     * The native side receives the enum's ordinal, so reordering Utils.TransportOperationResult
     * changes the integers it sees.
     */
    private void onPairResult(Utils.TransportOperationResult result){
        if (m_nListenerPtr != 0) {
            onPairResult(m_nListenerPtr, result.ordinal());
        }
    }

    private void onConnected(){
        if (m_nListenerPtr != 0) {

            onConnected(m_nListenerPtr);
        }
    }

    /**
     * BtMan registration is undone even when the listener is not notified or not set.
     */
    private void onDisconnected(boolean fNotifyListener, Utils.TransportOperationResult result){
        if (m_nListenerPtr != 0 && fNotifyListener) {
            onDisconnected(m_nListenerPtr, result.ordinal(), "");
        }
        BtMan.unregisterBtActivity(this);
    }

    /**
     * data is the read loop's reused buffer; only the first count bytes are valid for this call.
     */
    private void onRead(byte[] data, int count){
        if (m_nListenerPtr != 0){
            onRead(m_nListenerPtr, data, count);
        }
    }

    private static native void onPairResult(long p, int r);
    private static native void onConnected(long p);
    private static native void onDisconnected(long p, int r, String s);
    private static native void onRead(long p, byte[] b, int c);

    /**
     * Only drops the references and closes nothing; closing is done by disconnect or by a failed
     * doConnect.
     */
    private void cleanup() {
        synchronized (m_lockObject) {
            m_socket = null;
            m_inStream = null;
            m_outStream = null;
        }
    }

    /**
     * A null address marks the incoming or attached case, which shows in the thread name and makes
     * run skip bonding.
     */
    class ConnectorThread extends Thread {
        private final String m_strAddress;
        private final boolean m_bPairOnly;

        public ConnectorThread(String strAddress, boolean bPairOnly) {
            super("ConnectorThread_" + ((strAddress != null) ? strAddress : "Incoming"));
            m_strAddress = strAddress;
            m_bPairOnly = bPairOnly;
        }

        /**
         * A removeBond failure is only logged and polling continues, so unless the bond is already
         * gone the result is false after 15 s; a stop request or a null device also gives false.
         */
        private boolean unPair(BluetoothDevice dev) {
            if (dev == null || m_bStopPairing) {
                return false;
            }
            Logger.str("BTRCTransport::unPair: invoking removeBond, address = " + dev.getAddress());
            long now = System.currentTimeMillis();
            try{
                Method m = dev.getClass().getMethod("removeBond");
                m.invoke(dev);
            } catch (Exception ex){
                Logger.str("BTRCTransport::unPair: remove bond exception, address = " + dev.getAddress() + ": " + ex.toString());
            }

            while (dev.getBondState() != BluetoothDevice.BOND_NONE) {

                if (m_bStopPairing){
                    Logger.str("BTRCTransport::unPair: pairing cancelled, stop waiting for unPair");
                    return false;
                }
                long cur = System.currentTimeMillis();
                long dif = cur - now;
                if (dif > N_UNPAIR_TIMEOUT){
                    Logger.str("BTRCTransport::unPair: timeout");
                    return false;
                }
                SystemClock.sleep(50);
            }
            Logger.str("BTRCTransport::unPair: ok");
            return true;
        }

        /**
         * bUnpairFirst is true only for pair. On the connect path an existing bond is kept, and
         * the wait below ends on its first check.
         */
        private boolean doPair(BluetoothDevice dev, boolean bUnpairFirst){

            if (dev == null || m_bStopPairing) {
                return false;
            }

            if (bUnpairFirst && dev.getBondState() != BluetoothDevice.BOND_NONE) {
                Logger.str("BTRCTransport::doPair: going to unpair device, address = " + dev.getAddress());
                if (!unPair(dev)) {
                    Logger.str("[E]BTRCTransport::doPair: unpair failed, exiting, address = " + dev.getAddress());
                    return false;
                }
            }

            // Published before createBond so BtPinRequestReceiver can confirm the consent or
            // passkey request this bond triggers.
            BtPinRequestReceiver.m_strBondingAddress = dev.getAddress();
            Logger.str("BT before bond loop, address = " + dev.getAddress());

            long now = System.currentTimeMillis();
            try{
                Method m = dev.getClass().getMethod("createBond");
                m.invoke(dev);
            } catch (Exception ex){
                Logger.str("[E]BT create bond exception, address = " + dev.getAddress() + ": " + ex.toString());
            }

            // On a stop request the bond is cancelled through cancelBondProcess; after 40 s it
            // returns false without cancelling.
            while (dev.getBondState() != BluetoothDevice.BOND_BONDED){

                if (m_bStopPairing){
                    try {
                        Method m = dev.getClass().getMethod("cancelBondProcess");
                        m.invoke(dev);
                    } catch (Exception ex){
                        Logger.str("BT cancel bond exception: " + ex.toString());
                    }
                    Logger.str("BT bond cancelled");
                    return false;
                }
                long cur = System.currentTimeMillis();
                long dif = cur - now;
                if (dif > N_BOND_TIMEOUT){
                    Logger.str("BT bond timeout");
                    return false;
                }
                SystemClock.sleep(50);
            }
            Logger.str("BT bond ok");
            return true;
        }

        /**
         * Checks only the cached UUID list; a null list counts as absent, so the MFI attempts are
         * skipped.
         */
        private boolean hasGuid(BluetoothDevice dev, UUID guid){
            ParcelUuid[] uuidList = dev.getUuids();
            if (uuidList == null) {
                return false;
            }
            for (ParcelUuid pu : uuidList) {
               if (guid.equals(pu.getUuid())){
                   return true;
               }
            }
            return false;
        }

        /**
         * Tries up to four attempts in order: insecure SPP, secure SPP, then, only if advertised,
         * insecure and secure MFI; short-circuit stops at the first success.
         */
        private boolean tryConnect(BluetoothDevice dev) {

           return doConnect(dev, false, RFCOMM_UUID) ||
                  doConnect(dev, true, RFCOMM_UUID) ||
                  (hasGuid(dev, MFI_UUID) && (doConnect(dev, false, MFI_UUID) || doConnect(dev, true, MFI_UUID)));
        }

        /**
         * Returns false before creating a socket once stopping or disconnecting has begun, so no
         * socket is opened after disconnect starts.
         */
        private boolean doConnect(BluetoothDevice dev, boolean bSecure, UUID guid){
            synchronized(m_lockObject) {
                Logger.str("doConnect, secure: " + bSecure + ", uuid: " + guid + ", address = " + ((dev != null) ? dev.getAddress() : "NULL"));
                if (dev == null || m_bStopPairing || m_bDisconnecting) {
                    return false;
                }
                try{
                    m_socket = bSecure ? dev.createRfcommSocketToServiceRecord(guid) :
                                         dev.createInsecureRfcommSocketToServiceRecord(guid);
                } catch(Exception ex) {
                    Logger.str("BT create socket exception (secure = " + bSecure + ", address = " + dev.getAddress() + "): " + ex.toString());
                }
                if (m_socket == null) {
                    return false;
                }

                try{
                    m_socket.connect();
                } catch (Exception e) {
                    Logger.str("BT connect exception, address = " + dev.getAddress() + ": " + e.toString());

                    // A failed connect closes the socket and clears the field, so the next attempt
                    // in tryConnect starts with a new one.
                    try {
                        if (m_socket != null) {
                            m_socket.close();
                            m_socket = null;
                        }
                    } catch (Exception e2) {
                        Logger.str("BT connect secondary exception on close attempt: " + e2.toString());
                    }

                    return false;
                }

                if (m_socket == null) {
                    return false;
                }

                try {
                    m_inStream = m_socket.getInputStream();
                    m_outStream = m_socket.getOutputStream();
                } catch (Exception e3) {
                    Logger.str("BT no streams: " + e3.toString());

                    try {
                        m_socket.close();
                    } catch(Exception e4){
                        Logger.str("BT no streams secondary exception on close attempt: " + e4.toString());
                    }

                    return false;
                }

                return true;
            }
        }

        /**
         * Pairs or connects when an address is given, then reports onConnected and forwards reads
         * until the socket goes away. A missing adapter ends at once with disconnect(true).
         */
        @Override
        public void run() {

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Logger.str("[E]BT no adapter");
                BtRCTransport.this.disconnect(true);
                return;
            }

            // A null or empty address (attach) skips bonding and goes to onConnected.
            if (m_strAddress != null && !m_strAddress.equals("")) {
                boolean bOk = false;

                BluetoothDevice device = btAdapter.getRemoteDevice(m_strAddress);

                // A stop request before starting leaves bOk false, so no bond or connection is
                // tried.
                if (!m_bStopPairing) {
                    if (doPair(device, m_bPairOnly)) {

                        if (m_bPairOnly) {
                            bOk = true;
                        } else {
                            bOk = tryConnect(device);
                        }

                    } else {
                        bOk = false;
                    }
                    Logger.str("Connection attempt result, address = " + m_strAddress + ": " + bOk);

                    if (!bOk){
                        // A failure pauses 500 ms before it is reported below.
                        SystemClock.sleep(500);
                    }
                }
                // Cleared after each attempt so a stop issued during it does not affect the next
                // one.
                m_bStopPairing = false;
                // Pair-only mode ends here with OK or ERROR, without onConnected or the read loop.
                if (m_bPairOnly) {
                    onPairResult(bOk ? Utils.TransportOperationResult.OK : Utils.TransportOperationResult.ERROR);
                    return;
                }
                if (!bOk) {
                    BtRCTransport.this.disconnect(true);
                    return;
                }
            }

            onConnected();

            // One 128-byte buffer is reused: a 300-byte burst reaches onRead as at least three
            // calls, for example 128, 128 and 44 bytes.
            final int n = 128;
            byte[] buff = new byte[n];
            int l;

            // Ends when cleanup clears the fields or read throws; reads returning 0 or -1 are not
            // forwarded.
            while (m_socket != null && m_inStream != null) {
                try{
                    l = m_inStream.read(buff);
                    if (l > 0) {
                       onRead(buff, l);
                    }
                } catch (Exception ex) {
                    // While a disconnect is under way the exception is expected from the closed
                    // socket, so only the references are cleared.
                    if (!m_bDisconnecting) {
                        Logger.str("BT read exception, address = " + m_strAddress + ": " + ex.toString());
                        BtRCTransport.this.disconnect(true);
                    } else {
                        BtRCTransport.this.cleanup();
                    }
                    return;
                }
            }

            // Reached when the fields were cleared without an exception; the thread then
            // disconnects with notification unless a disconnect is already under way.
            if (!m_bDisconnecting) {
                Logger.str("ConnectorThread ended, cleaning up");
                BtRCTransport.this.disconnect(true);
            }
        }
    }

    /**
     * Handles BtMan's local answers for one connect call; the first answer it recognises
     * unregisters it.
     */
    private class BtManBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            boolean fAnswer = false;

            if (s.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT)) {
                fAnswer = true;
                Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth started");
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    // Starts the connection for the address connect saved; with no adapter nothing
                    // is started here.
                    new ConnectorThread(m_strTargetAddress, false).start();
                }
            } else if (s.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR)) {
                fAnswer = true;
                Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth error");
                // Error and timeout are reported as a disconnect with their own result codes, and
                // BtMan registration is undone; no socket exists yet to close.
                BtRCTransport.this.onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
            } else if (s.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT)) {
                fAnswer = true;
                Logger.str("BtRCTransport::BtManBroadcastReceiver::OnReceive bluetooth timeout");
                BtRCTransport.this.onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
            }

            // Shares the class lock with disconnect, so only one of them unregisters and clears
            // the field; the null check stops a second unregisterReceiver.
            synchronized (BtManBroadcastReceiver.class) {
                if (fAnswer && m_btManReceiver != null) {
                    final LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(m_context);
                    lbManager.unregisterReceiver(m_btManReceiver);
                    m_btManReceiver = null;
                }
            }
        }
    }

}
