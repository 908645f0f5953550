/*
 * Tests BtServer, which listens for incoming RFCOMM connections once Bluetooth is on. create turns
 * the adapter on, and after STATE_ON a named acceptor opens a server socket whose accepted sockets
 * are offered to the engine. A failing accept ends the acceptor and, for a read failure, is
 * reported to the engine. terminate stops the server, including its reaction to ACL broadcasts.
 * Repeated incoming ACL links that never become connections make the server turn the adapter off.
 * tearDown terminates the static server and clears the properties, so no test inherits a running
 * acceptor.
 */
package com.dalnozo.bluetooth;

import static com.dalnozo.bluetooth.BtManTest.*;
import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import com.dalnozo.logger.EngineLog;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BtServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");

    @After public void tearDown() {
        BtServer.terminate();
        System.clearProperty("health.onIncomingConnection");
        System.clearProperty("health.IsKnownIncoming");
    }

    /**
     * The adapter starts off, so create must turn it on. After STATE_ON the helper waits for the
     * receiver registration log, then reads the named acceptor's server socket through reflection.
     */
    private BluetoothServerSocket start() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        BtServer.create(app);
        waitFor(ad::isEnabled);
        state(STATE_OFF, STATE_ON);
        EngineLog.await("BtRCServer::register receiver");
        return getField(getField(BtServer.getInstance(), "namedAcceptor"), "m_serverSocket");
    }

    /**
     * Puts a closed socket whose connect throws into the server socket's pending queue, so the
     * acceptor's next accept fails with the given message.
     */
    private void failAccept(BluetoothServerSocket ss, String message) throws IOException {
        BluetoothSocket bad = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(bad).setConnectException(new IOException(message));
        bad.close();
        ((BlockingQueue<BluetoothSocket>) getField(shadowOf(ss), "sockets")).offer(bad);
    }

    private void acl(String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        ShadowLooper.idleMainLooper();
    }

    @Test public void createListensAndHandsIncomingConnections() throws Exception {
        // The log shows port 4 cannot be listened on. Once a connection is accepted on a socket
        // whose port is 6, the list reads {6, 4, -1}, so 6 was pushed in front.
        BtMan.pushPort(4);
        BluetoothServerSocket ss = start();
        assertNotNull(EngineLog.find("PortAcceptor.initSocket: cannot listen on port 4"));
        BluetoothSocket ps = Shadow.newInstanceOf(BluetoothSocket.class);
        setField(ps, "mPort", 6);
        setField(ss, "mSocket", ps);
        shadowOf(dev).setName("Scale");
        // Without health.onIncomingConnection, the engine declines the socket and it is closed.
        // Setting the property to true makes the next socket stay connected.
        BluetoothSocket refused = shadowOf(ss).deviceConnected(dev);
        EngineLog.await("BtServer.onIncomingConnection(android.bluetooth.BluetoothSocket, Scale, 00:11:22:33:44:55)");
        waitFor(() -> !refused.isConnected());
        assertArrayEquals(new int[] {6, 4, -1}, BtMan.getPorts());
        System.setProperty("health.onIncomingConnection", "true");
        BluetoothSocket taken = shadowOf(ss).deviceConnected(dev);
        waitFor(() -> EngineLog.count("BtServer.onIncomingConnection(") == 2);
        Thread.sleep(100);
        assertTrue(taken.isConnected());
    }

    @Test public void acceptFailureReportsErrorAndTerminateStopsAll() throws Exception {
        // A read-failed accept is reported as onIncomingConnectionError, and the acceptor is
        // cleared.
        failAccept(start(), "read failed, socket might closed or timeout, read ret: -1");
        EngineLog.await("BtServer.onIncomingConnectionError(");
        waitFor(() -> getField(BtServer.getInstance(), "namedAcceptor") == null);

        // Asking for discoverable while the adapter is only connectable starts
        // ACTION_REQUEST_DISCOVERABLE for 300 seconds.
        shadowOf(ad).setScanMode(SCAN_MODE_CONNECTABLE);
        BtServer.setDiscoverable(true);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_REQUEST_DISCOVERABLE, i.getAction());
        assertEquals(300, i.getIntExtra(EXTRA_DISCOVERABLE_DURATION, 0));

        // After terminate, an ACL connect no longer asks the engine whether the device is known.
        BtServer.terminate();
        System.setProperty("health.IsKnownIncoming", "true");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertNull(EngineLog.find("BtServerErrorMonitor.IsKnownIncoming("));
    }

    // a socket that stops listening fails every accept at once
    @Test public void otherAcceptFailureEndsAcceptorUnreported() throws Exception {
        // This failure message ends the acceptor without any error reaching the engine.
        failAccept(start(), "bt socket is not in listen state");
        waitFor(() -> getField(BtServer.getInstance(), "namedAcceptor") == null);
        assertNull(EngineLog.find("BtServer.onIncomingConnectionError("));
    }

    @Test public void terminateBeforeTurnOnLeavesServerStopped() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        // terminate runs before STATE_ON. The turn-on still completes, but the server's Bluetooth
        // state receiver never logs.
        BtServer.create(app);
        BtServer.terminate();
        waitFor(ad::isEnabled);
        state(STATE_OFF, STATE_ON);
        assertNull(EngineLog.find("BtRCServer::BtManBroadcastReceiver"));
    }

    @Test public void fiveFailedIncomingAttemptsRestartServer() throws Exception {
        start();
        System.setProperty("health.IsKnownIncoming", "true");
        // Five connect and disconnect pairs from a device the engine calls known make the server
        // turn the adapter off. The OFF broadcast then reaches the engine as an outside change.
        for (int i = 0; i < 5; i++) {
            acl(BluetoothDevice.ACTION_ACL_CONNECTED);
            acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }
        assertNotNull(EngineLog.find("BtServerErrorMonitor.IsKnownIncoming(00:11:22:33:44:55)"));
        waitFor(() -> !ad.isEnabled());
        state(STATE_ON, STATE_OFF);
        assertNotNull(EngineLog.find("BtMan.onOutsideBluetoothChange(false)"));
    }
}
