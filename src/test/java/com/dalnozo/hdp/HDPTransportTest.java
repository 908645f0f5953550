/*
 * Drives HDPTransport through a health device's connection the way the platform callbacks would.
 * The profile proxy arrives, the app configuration registers, an ACL link to the device triggers
 * connectChannel, and a connected channel with a file descriptor starts a reader that passes its
 * bytes to the engine. Here the descriptor wraps a three-byte cache file, so the reader reaches
 * end of data and the transport reports the link's end once. A later disconnect must not report it
 * again and must drop the proxy. The second test checks that a missing health profile and a
 * missing adapter each report onDisconnected.
 */
package com.dalnozo.hdp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.os.*;
import com.dalnozo.logger.EngineLog;
import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HDPTransportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");

    // SDK 35 has no health service: the test calls the health callback as the system would
    @Test public void connectOpensChannelOnAclLinkReadsAndDisconnects() throws Exception {
        // BluetoothHealth has no public constructor, so reflection makes one to serve as the
        // proxy.
        BluetoothHealth health = ReflectionHelpers.callConstructor(BluetoothHealth.class);
        shadowOf(ad).setProfileProxy(BluetoothProfile.HEALTH, health);
        HDPTransport t = HDPTransport.create(app);
        t.setListener(77L);
        t.connect(dev.getAddress());
        assertSame(health, t.BtHealth);
        BluetoothHealthAppConfiguration cfg = ReflectionHelpers.callConstructor(BluetoothHealthAppConfiguration.class);
        t.mHealthCallback.onHealthAppConfigurationStatusChange(cfg, BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS);
        // The channel is opened only once the device's ACL link is seen after the configuration
        // has registered.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        // Runs the broadcast receiver queued on the main looper so connectChannel is logged before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(EngineLog.find("connectChannel()"));

        File f = new File(app.getCacheDir(), "hdp");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        // Robolectric prints each log line to ShadowLog.stream on the logging thread, so a
        // replaced stream can hold that thread.
        PrintStream out = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) { // holds the caller 300 ms at onConnected, as a busy engine may
            @Override public void println(String s) { if (s.contains("HDP onConnected")) LockSupport.parkNanos(300_000_000L); }
        };
        // Moves the channel from disconnected to connected, with the cache file as its descriptor
        // and 5 as the channel id.
        t.mHealthCallback.onHealthChannelStateChange(cfg, dev, BluetoothHealth.STATE_CHANNEL_DISCONNECTED,
                BluetoothHealth.STATE_CHANNEL_CONNECTED, ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 5);
        // Restored before the checks so later log lines print normally again.
        ShadowLog.stream = out;
        assertNotNull(EngineLog.find("HDPTransport.onConnected(77)"));
        // The reader runs on its own thread, so the test waits for it to reach the end of the
        // file.
        EngineLog.await("HDP End of data");
        assertEquals(1, EngineLog.count("HDPTransport.onDisconnected(77)")); // the link's end is reported
        String line = EngineLog.find("HDPTransport.onRead(");
        // The buffer is printed whole, with unused bytes as zeros, while the last argument gives
        // the 3 bytes actually read.
        assertTrue(line, line.startsWith("HDPTransport.onRead(77, [01 02 03 00") && line.endsWith(", 3)"));
        // Even with onConnected held for 300 ms, the read must be reported after it.
        assertTrue(EngineLog.lines().indexOf("HDPTransport.onConnected(77)") < EngineLog.lines().indexOf(line));
        assertEquals(1, EngineLog.count("HDPTransport.onRead("));
        t.disconnect();
        assertEquals(1, EngineLog.count("HDPTransport.onDisconnected(77)"));
        assertNull(t.BtHealth);
    }

    /**
     * No profile proxy is set here, so connect gets none and reports the link down.
     */
    @Test public void noProfileOrNoAdapterReportsDisconnected() {
        HDPTransport t = HDPTransport.create(app);
        t.setListener(77L);
        t.connect(dev.getAddress());
        assertEquals(1, EngineLog.count("HDPTransport.onDisconnected(77)"));
        // This is a static shadow setting, so the finally block restores it for later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            t = HDPTransport.create(app);
            t.setListener(77L);
            t.connect(dev.getAddress());
            assertEquals(2, EngineLog.count("HDPTransport.onDisconnected(77)"));
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
