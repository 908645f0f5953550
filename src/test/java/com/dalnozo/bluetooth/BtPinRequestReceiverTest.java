/*
 * Tests BtPinRequestReceiver, which answers system pairing requests. After ChangeState(true), a
 * PIN request asks the engine for a PIN (answered through health.onPinRequest) and sets it on the
 * device. A consent request for the device whose address is in m_strBondingAddress is confirmed
 * about a second later. When disabled, for a device not being bonded, or without an engine PIN,
 * nothing is set. setUp rebuilds the singleton against the current application and clears the
 * bonding address, so no test inherits another's registration.
 */
package com.dalnozo.bluetooth;

import static com.dalnozo.bluetooth.BtManTest.waitFor;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.*;
import android.os.Looper;
import com.dalnozo.logger.EngineLog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtPinRequestReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    // the receiver is a singleton, registered by the first application of the test JVM
    @Before public void setUp() {
        // unregisterReceiver throws IllegalArgumentException when the old instance is not
        // registered with this application, so that case is ignored.
        BroadcastReceiver old = ReflectionHelpers.getStaticField(BtPinRequestReceiver.class, "instance");
        try { app.unregisterReceiver(old); } catch (IllegalArgumentException e) {}
        ReflectionHelpers.setStaticField(BtPinRequestReceiver.class, "instance", null);
        BtPinRequestReceiver.create(app);
        BtPinRequestReceiver.m_strBondingAddress = null;
        shadowOf(dev).setName("Scale");
    }

    @After public void tearDown() {
        BtPinRequestReceiver.ChangeState(false);
        System.clearProperty("health.onPinRequest");
    }

    /**
     * Sends a pairing request with the given variant, then idles the main looper so onReceive has
     * run before this returns.
     */
    private void request(int variant) {
        app.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
                .putExtra(EXTRA_DEVICE, dev).putExtra(BtPinRequestReceiver.EXTRA_PAIRING_VARIANT, variant));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void enabledSetsEnginePinAndConfirmsConsentAfterOneSecond() throws Exception {
        BtPinRequestReceiver.ChangeState(true);
        System.setProperty("health.onPinRequest", "1234");
        request(PAIRING_VARIANT_PIN);
        assertNotNull(EngineLog.find("BtPinRequestReceiver.onPinRequest(Scale, 00:11:22:33:44:55)"));
        assertEquals("1234", new String(shadowOf(dev).getPin()));
        BtPinRequestReceiver.m_strBondingAddress = dev.getAddress(); // as BtRCTransport bonding it
        // The start time is taken before the consent request. The confirmation must be absent
        // right after the request and appear only later, at least 900 ms on, which leaves slack
        // for timer jitter around the one-second delay.
        long t0 = System.currentTimeMillis();
        request(BtPinRequestReceiver.PAIRING_VARIANT_CONSENT);
        assertNull(shadowOf(dev).getPairingConfirmation());
        waitFor(() -> shadowOf(dev).getPairingConfirmation() != null);
        assertTrue(shadowOf(dev).getPairingConfirmation());
        assertTrue(System.currentTimeMillis() - t0 >= 900);
    }

    @Test public void disabledNotBondingOrWithoutEnginePinDoesNothing() throws Exception {
        // While disabled, neither request reaches the engine.
        request(PAIRING_VARIANT_PIN);
        request(PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        assertNull(EngineLog.find("BtPinRequestReceiver.onPinRequest("));
        BtPinRequestReceiver.ChangeState(true);
        request(PAIRING_VARIANT_PIN);
        request(PAIRING_VARIANT_PASSKEY_CONFIRMATION); // a device that the app is not bonding
        // Only the enabled PIN request asks the engine. The passkey request is ignored because
        // m_strBondingAddress is null.
        assertEquals(1, EngineLog.count("BtPinRequestReceiver.onPinRequest("));
        // Sleeps past the one-second consent delay so that a late confirmation would show. No PIN
        // is set because health.onPinRequest is unset.
        Thread.sleep(1200);
        assertNull(shadowOf(dev).getPin());
        assertNull(shadowOf(dev).getPairingConfirmation());
    }
}
