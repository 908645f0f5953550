/*
 * Tests BtRCTransport, an RFCOMM transport that reports to the engine with listener 77. connect
 * turns Bluetooth on, bonds and opens a socket; reads, disconnects and pair results then arrive as
 * EngineLog lines the tests await. attach takes an already accepted socket instead of connecting.
 * The error paths covered are a Bluetooth error broadcast (reason 2), an operation timeout (3), a
 * bond cut short by disconnect, and the radio turning off during a connect to an MFi device (0).
 * The instance initializer sets the listener on each fresh test instance.
 */
package com.dalnozo.bluetooth;

import static com.dalnozo.bluetooth.BtManTest.*;
import static android.bluetooth.BluetoothAdapter.*;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.os.ParcelUuid;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnozo.logger.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtRCTransportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
    private final BtRCTransport t = BtRCTransport.create(app);

    { t.setListener(77L); }

    /**
     * Feeds two bytes, 0A FF. The onRead line must show a buffer that starts 0A FF 00, so it is
     * longer than the data and zero-filled, with a count of 2. disconnect(true) then reports
     * reason 0 with an empty message.
     */
    private void readAndDisconnect(BluetoothSocket s) throws Exception {
        shadowOf(s).getInputStreamFeeder().write(new byte[] {0x0A, (byte) 0xFF});
        EngineLog.await("BtRCTransport.onRead(");
        String line = EngineLog.find("BtRCTransport.onRead(");
        assertTrue(line, line.startsWith("BtRCTransport.onRead(77, [0A FF 00") && line.endsWith(", 2)"));
        t.disconnect(true);
        assertEquals("BtRCTransport.onDisconnected(77, 0, )", EngineLog.find("BtRCTransport.onDisconnected("));
    }

    @Test public void connectTurnsOnBondsOpensSocketReadsWritesAndDisconnects() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        shadowOf(dev).setCreatedBond(true);
        // The adapter is off, so connect first turns it on. The connection proceeds only after the
        // STATE_ON broadcast.
        t.connect(dev.getAddress());
        waitFor(ad::isEnabled);
        state(STATE_OFF, STATE_ON);
        EngineLog.await("BtRCTransport.onConnected(77)");
        BluetoothSocket s = ReflectionHelpers.getField(t, "m_socket");
        // The secure doConnect line appears only in the MFi case checked later; a plain device
        // must not produce it.
        assertNull(EngineLog.find("doConnect, secure: true"));
        t.write(new byte[] {1, 2});
        // The two written bytes reach the socket's output sink, so reading it returns 2.
        assertEquals(2, shadowOf(s).getOutputStreamSink().read(new byte[8]));
        readAndDisconnect(s);
    }

    @Test public void attachTakesAcceptedSocket() throws Exception {
        shadowOf(ad).setState(STATE_ON);
        // Listening and then simulating a connected device yields a socket in the state an accept
        // would return.
        BluetoothSocket s = shadowOf(ad.listenUsingRfcommWithServiceRecord("x", BtRCTransport.RFCOMM_UUID)).deviceConnected(dev);
        t.attach(s);
        EngineLog.await("BtRCTransport.onConnected(77)");
        readAndDisconnect(s);
    }

    @Test public void pairUnbondsThenBondsAndStopPairingCancels() throws Exception {
        shadowOf(ad).setState(STATE_ON);
        shadowOf(dev).setBondState(BOND_BONDED);
        shadowOf(dev).setCreatedBond(true);
        // The device is already bonded, so pair first unbonds it and logs unPair ok. It then waits
        // in its bond loop until the bond state is set back to BONDED, giving result 0.
        t.pair(dev.getAddress());
        EngineLog.await("BT before bond loop");
        shadowOf(dev).setBondState(BOND_BONDED);
        EngineLog.await("BtRCTransport.onPairResult(77, 0)");
        assertNotNull(EngineLog.find("BTRCTransport::unPair: ok"));

        EngineLog.clear();
        BluetoothDevice other = ad.getRemoteDevice("00:11:22:33:44:66");
        t.pair(other.getAddress());
        EngineLog.await("BT before bond loop");
        shadowOf(other).setBondState(BOND_BONDING);
        // stopPairing while the bond is still BONDING ends with result 1 and removes the bond.
        t.stopPairing();
        EngineLog.await("BtRCTransport.onPairResult(77, 1)");
        assertEquals(BOND_NONE, other.getBondState());
    }

    @Test public void disconnectWhileBondingOpensNoSocket() throws Exception {
        shadowOf(ad).setState(STATE_ON);
        t.connect(dev.getAddress());
        EngineLog.await("BT before bond loop");
        // A disconnect during the bond loop makes the attempt fail even though the bond completes
        // right after.
        t.disconnect(true);
        shadowOf(dev).setBondState(BOND_BONDED);
        assertTrue(EngineLog.await("Connection attempt result").endsWith(": false"));
    }

    @Test public void bluetoothErrorTimeoutAndUnreachableDeviceDisconnect() throws Exception {
        shadowOf(ad).setState(STATE_OFF);
        t.connect(dev.getAddress());
        // sendBroadcastSync delivers the error before it returns, so reason 2 is already logged.
        // The turn-on is still completed so that the next connect starts from a clean state.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(HealthBroadcastEvents.BLUETOOTH_OPERATION_ERROR));
        assertNotNull(EngineLog.find("BtRCTransport.onDisconnected(77, 2, )"));
        waitFor(ad::isEnabled);
        state(STATE_OFF, STATE_ON);

        shadowOf(ad).setState(STATE_OFF);
        t.connect(dev.getAddress());
        // The turn-on times out, and the connect is reported as disconnected with reason 3.
        fireOperationTimeout();
        EngineLog.await("BtRCTransport.onDisconnected(77, 3, )");

        // a device that offers the MFi service while the radio drops
        shadowOf(dev).setBondState(BOND_BONDED);
        // Offering the MFi UUID makes connect use the secure path with that UUID.
        shadowOf(dev).setUuids(new ParcelUuid[] {new ParcelUuid(BtRCTransport.MFI_UUID)});
        dev.createRfcommSocketToServiceRecord(BtRCTransport.RFCOMM_UUID).close();
        t.connect(dev.getAddress());
        // The radio turns off before any socket opens, so the result is reason 0 and never
        // onConnected.
        shadowOf(ad).setState(STATE_TURNING_OFF);
        EngineLog.await("BtRCTransport.onDisconnected(77, 0, )");
        assertNotNull(EngineLog.find("doConnect, secure: true, uuid: " + BtRCTransport.MFI_UUID));
        assertNull(EngineLog.find("BtRCTransport.onConnected("));
    }
}
