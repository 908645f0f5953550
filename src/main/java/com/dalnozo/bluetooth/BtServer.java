/*
 * Runs a Bluetooth server as a process-wide singleton that accepts incoming connections and hands
 * them to native code. create builds the instance, which listens on the local broadcast bus for
 * BtMan events and asks BtMan to switch Bluetooth on. Error and timeout events repeat that
 * request. The first turn-on event queues initialize on a single worker thread, which starts the
 * named acceptor plus one acceptor per extra configured port, then listens for scan-mode changes
 * to keep re-requesting discoverability. Acceptors report back through notifyTerminate and
 * OnConnection, and terminate tears everything down and clears the singleton.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BtServer extends BroadcastReceiver {
    private static final String NAME = "PWAccessP";

    /**
     * Set only by create and cleared by terminate; the static entry points do nothing while it is
     * null, except OnConnection, which still calls the native handler.
     */
    private static BtServer instance = null;

    private NamedAcceptor namedAcceptor;
    /**
     * Guarded by its own monitor; stop swaps in a fresh list, so a notifyTerminate call made while
     * acceptors are being terminated removes from the new list, not the one being iterated.
     */
    private ArrayList<Acceptor> portAcceptors = new ArrayList<>();
    private final Context m_context;
    /**
     * The wanted discoverability, kept so onReceive can apply it again after each scan-mode
     * change.
     */
    private boolean m_bDiscoverable = false;
    /**
     * True while this object is registered with the context for scan-mode changes; it prevents a
     * second registration and an unregister when none was made.
     */
    private boolean m_bRegisteredAsReceiver = false;
    /**
     * Single worker thread, so initialize runs off the broadcast thread and queued turn-on tasks
     * run one at a time.
     */
    private ExecutorService m_BTExecutor = Executors.newSingleThreadExecutor();
    private BtManBroadcastReceiver m_btManReceiver = null;
    private BtServerErrorMonitor m_errorMonitor = null;

    /**
     * Seconds of discoverability asked of the system dialog.
     */
    private final int DISCOVERABLE_DURATION = 300;

    public static BtServer getInstance() {
        return instance;
    }

    public static void create(Context context) {
        Logger.str("BtServer.create");
        // Repeated create calls keep the first instance and its context.
        if (instance == null) {
            instance = new BtServer(context);
            BtMan.registerBtActivity(instance);
        }
    }
    public static void terminate() {
        Logger.str("BtServer.terminate");
        if (instance != null) {
            BtMan.unregisterBtActivity(instance);
            instance.stop();
            instance.m_errorMonitor.terminate();
        }
        instance = null;
    }
    public static void setDiscoverable(boolean set) {
        if (instance != null) {
            instance.doSetDiscoverable(set);
        }
    }

    private BtServer(Context in_oContext) {
        Logger.str("BtServer::BtServer()");
        m_context = in_oContext;
        m_btManReceiver = new BtManBroadcastReceiver(this);
        m_errorMonitor = new BtServerErrorMonitor(m_context);

        if (m_context != null) {
            Logger.str("BtServer:register BtMan receiver");
            IntentFilter oBtFilter = new IntentFilter(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT);
            oBtFilter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT);
            oBtFilter.addAction(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR);
            oBtFilter.addAction(HealthBroadcastEvents.BLUETOOTH_TURN_OFF_INTENT);
            LocalBroadcastManager.getInstance(m_context).registerReceiver(m_btManReceiver, oBtFilter);
            // The turn-on result comes back as a broadcast to m_btManReceiver, so the filter is
            // registered before the request is made.
            BtMan.TurnBluetooth(true,false);
        }
    }

    private void doSetDiscoverable(boolean discoverable) {
        m_bDiscoverable = discoverable;

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter only the stored flag changes.
        if (ba == null) return;

        Logger.str("BT scan mode is " + ba.getScanMode() + ", setDiscoverable(" + discoverable + ")");

        // Only a true request acts: false is merely stored and lets discoverability lapse on its
        // own. A request while already connectable-discoverable is skipped, so the system dialog
        // is not shown again.
        if (m_context != null && discoverable && ba.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Logger.str("BT making discoverable");
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
            // Needed because the application context is not an activity.
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.getApplicationContext().startActivity(discoverableIntent);
        }

    }

    private void stop() {
        Logger.str("BtServer.stop");
        // Still registered when no turn-on has arrived; a later one must not start this server.
        if (m_context != null) {
            LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_btManReceiver);
        }
        // Drops a queued initialize task that has not started yet, so it cannot start acceptors
        // after this teardown.
        m_BTExecutor.shutdownNow();
        if (namedAcceptor != null) {
            namedAcceptor.terminate();
            namedAcceptor = null;
        }

        synchronized (portAcceptors) {
            ArrayList<Acceptor> toStop = portAcceptors;
            portAcceptors = new ArrayList<>();
            for (Acceptor a: toStop) {
                a.terminate();
            }
            toStop.clear();

            if (m_context != null && m_bRegisteredAsReceiver) {
                Logger.str("BtServer:unregister receiver");
                m_bRegisteredAsReceiver = false;
                m_context.unregisterReceiver(this);
            }
        }
    }

    public void initialize() {
        Logger.str("BtServer::initialize()");
        if (namedAcceptor == null) {
            namedAcceptor = new NamedAcceptor(this, NAME);
            namedAcceptor.init();
            namedAcceptor.start();
        }

        int namedPort = namedAcceptor.getPort();

        int[] ports = BtMan.getPorts();
        Logger.str(String.format("named port = %d, config ports = %s", namedPort, Arrays.toString(ports)));
        synchronized (portAcceptors) {
            for (int port : ports) {
                // With named port 3 and configured ports {-1, 5, 3}, -1 is skipped and 3 is
                // already served by the named acceptor, so one PortAcceptor is started on 5.
                if (port != -1 && port != namedPort) {
                    Acceptor a = new PortAcceptor(this, port);
                    a.init();
                    a.start();
                    portAcceptors.add(a);
                }
            }
        }
    }
    /**
     * Called when an acceptor ends; an acceptor that is neither the named one nor in the list
     * changes nothing.
     */
    synchronized void notifyTerminate(Acceptor a) {
        Logger.str("BtServer::notifyTerminate()");
        if (namedAcceptor == a)
            namedAcceptor = null;
        synchronized (portAcceptors) {
            if (portAcceptors.contains(a))
                portAcceptors.remove(a);
        }
    }

    /**
     * Implemented in native code; OnConnection returns its boolean unchanged to the caller.
     */
    static native boolean onIncomingConnection(BluetoothSocket s, String name, String address);
    static native void onIncomingConnectionError();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) {
            // Applies the stored choice again after every scan-mode change, so when the
            // discoverable period ends and the mode drops, a new request is made while
            // discoverability is still wanted.
            setDiscoverable(m_bDiscoverable);
        }
    }

    public static void OnConnectionError(){
        Logger.str("BtServer::OnConnectionError()");
        onIncomingConnectionError();

    }

    public static boolean OnConnection(BluetoothSocket s, String name, String address){
        Logger.str("BtServer::OnConnection()");
        // Removes the address from the monitor's pending attempts before the native handler runs,
        // so the ACL disconnect that later ends a successful connection is not counted as a
        // failure.
        if (instance != null && instance.m_errorMonitor != null){
            instance.m_errorMonitor.OnIncomingConnection(address);
        }
        return onIncomingConnection(s, name, address);
    }

    /**
     * private BroadcastReceiver to listen to BtMan events
     */
    private class BtManBroadcastReceiver extends BroadcastReceiver {
        private BtServer m_btServer = null;
        BtManBroadcastReceiver(BtServer in_btServer) {
            m_btServer = in_btServer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(HealthBroadcastEvents.BLUETOOTH_TURN_ON_INTENT)) {
                Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth started");

                // Initialization and receiver registration run on the worker thread. This receiver
                // then stops taking BtMan events, so only the first turn-on starts the server.
                m_BTExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive initialize server");
                        BtServer.this.initialize();

                        // The flag keeps repeated initialize passes from registering the scan-mode
                        // receiver twice.
                        if (BtServer.this.m_context != null && !BtServer.this.m_bRegisteredAsReceiver) {
                            Logger.str("BtRCServer::register receiver");
                            BtServer.this.m_bRegisteredAsReceiver = true;
                            BtServer.this.m_context.registerReceiver(m_btServer, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
                        }
                    }
                });

                // unregister from BtMan events
                LocalBroadcastManager.getInstance(BtServer.this.m_context).unregisterReceiver(BtServer.this.m_btManReceiver);

            } else if (action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR)) {
                Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth error");
                // Error and timeout repeat the constructor's turn-on request. The receiver stays
                // registered until a turn-on arrives or the server stops.
                BtMan.TurnBluetooth(true,false);
            } else if (action.equals(HealthBroadcastEvents.BLUETOOTH_OPERATION_TIMEOUT)) {
                Logger.str("BtRCServer::BtManBroadcastReceiver::OnReceive bluetooth timeout");
                BtMan.TurnBluetooth(true,false);
            }
        }
    }

}
