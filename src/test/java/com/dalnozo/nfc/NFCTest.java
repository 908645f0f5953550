/*
 * Robolectric tests for NFC discovery and the NFC transport. Fake tags are built around a
 * dynamic-proxy tag service and handed to the launched activity as tag-discovered intents. Every
 * exchange with any fake tag bumps one shared counter, so tests can tell from the answer and the
 * count which tag was used and how many tries were made. Results are read from the engine log,
 * where the listener id given to start or setListener reappears as the first argument of each
 * logged callback.
 */
package com.dalnozo.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.HealthLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NFCTest
{
	/**
	 * The expected address is "NFC:" followed by these id bytes in hex, which gives ADDRESS.
	 */
	private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8};
	private static final String ADDRESS = "NFC:0102030405060708";
	private ActivityController<?> activity;
	/**
	 * Shared by every tag made by tag(), so a later tag's failures are counted against the running
	 * total, not its own calls; tests that reuse it set it back to zero.
	 */
	private int transceives;

	@Before
	public void setUp()
	{
		// Must be on before create() is called; noNfcFeatureGivesNoModules shows both modules come
		// back null without it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = HealthLauncher.launch();
		EngineLog.clear();
	}

	/** A tag whose exchanges fail `failures` times, then answer AB 01. */
	private Tag tag(byte[] id, int tech, int failures)
	{
		// The counter is tested and then incremented, so with failures 4, calls one to four see
		// counts 0 to 3 and fail, and the fifth call succeeds; any other service method just
		// returns true.
		INfcTag service = (INfcTag)Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, a) -> {
			if(m.getName().equals("transceive"))
				return new TransceiveResult(transceives++ < failures ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, new byte[]{(byte)0xAB, 1});
			return true;
		});
		Tag tag = new Tag(id, new int[]{tech}, new Bundle[]{new Bundle()}, 1, 0, service);
		tag.setConnectedTechnology(tech); // Robolectric's connect() leaves it unset
		return tag;
	}

	private void pass(Tag tag)
	{
		// Sends the tag through onNewIntent and then idles the main looper, so work the handlers
		// post has run before the test asserts.
		activity.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void discoveryReportsTagsPassedOnInItsWindow() throws Exception
	{
		NFCDiscovery discovery = NFCDiscovery.create(RuntimeEnvironment.getApplication());
		assertTrue(discovery.start(70));
		pass(tag(ID, TagTechnology.NFC_F, 0));
		assertNotNull(EngineLog.find("NFCDiscovery.onDeviceFound(70, NFC, " + ADDRESS + ")"));
		EngineLog.await("NFCDiscovery.onDiscoveryFinished(70)");
		// The tag is reported exactly once, even though the window stays open until the finished
		// callback.
		assertEquals(1, EngineLog.count("NFCDiscovery.onDeviceFound("));
	}

	@Test
	public void tagSeenBeforeStartIsReportedWhenTheWindowCloses() throws Exception
	{
		NFCDiscovery discovery = NFCDiscovery.create(RuntimeEnvironment.getApplication());
		pass(tag(new byte[]{1, 2, 3, 4}, TagTechnology.NFC_A, 0));
		// A tag passed before start is held rather than reported; its four-byte id shows up below
		// padded with zero bytes to eight.
		assertEquals(0, EngineLog.count("NFCDiscovery.onDeviceFound("));
		discovery.start(71);
		EngineLog.await("NFCDiscovery.onDiscoveryFinished(71)");
		discovery.stop();
		assertNotNull(EngineLog.find("NFCDiscovery.onDeviceFound(71, NFC, NFC:0102030400000000)"));
		// Stopping after the window has closed must not report a second finish.
		assertEquals(1, EngineLog.count("NFCDiscovery.onDiscoveryFinished(71)"));
	}

	@Test
	public void noNfcFeatureGivesNoModules()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
		assertNull(NFCDiscovery.create(RuntimeEnvironment.getApplication()));
		assertNull(NFCTransport.create(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void transportConnectsWritesAndDisconnects() throws Exception
	{
		NFCTransport transport = NFCTransport.create(RuntimeEnvironment.getApplication());
		transport.setListener(72);
		transport.connect(ADDRESS);
		pass(tag(ID, TagTechnology.NFC_F, 0));
		assertNotNull(EngineLog.find("NFCTransport.onConnected(72)"));
		// This tag has another id and would fail its first nine exchanges, so the [AB 01] answer
		// below shows the write still went to the first, connected tag.
		pass(tag(new byte[]{9, 9, 9, 9}, TagTechnology.NFC_A, 9));
		transport.write(new byte[]{6, 0});
		EngineLog.await("NFCTransport.onRead(72, [AB 01], 2)");
		transport.disconnect();
		EngineLog.await("NFCTransport.onDisconnected(72)");
	}

	@Test
	public void connectRightAfterDisconnectKeepsItsTargetAndDisconnectStopsListening() throws Exception
	{
		NFCTransport transport = NFCTransport.create(RuntimeEnvironment.getApplication());
		transport.setListener(75);
		transport.connect("NFC:0000000000000001");
		transport.disconnect();
		// Connecting again before the disconnect completes must keep the new target: the matching
		// tag below still connects.
		transport.connect(ADDRESS);
		EngineLog.await("NFCTransport.onDisconnected(75)");
		pass(tag(ID, TagTechnology.NFC_F, 0));
		assertNotNull(EngineLog.find("NFCTransport.onConnected(75)"));
		transport.disconnect();
		EngineLog.clear();
		// After the last disconnect, a tag pass must log nothing containing TransportBroadcast,
		// showing the transport no longer listens.
		pass(tag(ID, TagTechnology.NFC_F, 0));
		assertNull(EngineLog.find("TransportBroadcast"));
	}

	@Test
	public void otherTagDoesNotConnectAndWriteBeforeConnectIsDropped() throws Exception
	{
		NFCTransport transport = NFCTransport.create(RuntimeEnvironment.getApplication());
		transport.setListener(73);
		pass(tag(ID, TagTechnology.NFC_F, 0));
		// A write with no connection is dropped rather than queued: no exchange is counted and no
		// read is reported.
		transport.write(new byte[]{6, 0});
		transport.connect("NFC:0000000000000001");
		pass(tag(ID, TagTechnology.NFC_F, 0));
		Thread.sleep(100);
		assertEquals(0, transceives);
		assertNull(EngineLog.find("NFCTransport.onConnected(73)"));
		assertNull(EngineLog.find("NFCTransport.onRead(73"));
		transport.disconnect();
	}

	@Test
	public void nfcFTriesFiveTimesNfcAOnceFailureGivesZeroByte() throws Exception
	{
		// NFC-F retries: four failures then a success take five exchanges and return the answer.
		assertArrayEquals(new byte[]{(byte)0xAB, 1}, new NfcFTag(tag(ID, TagTechnology.NFC_F, 4)).Transceive(new byte[]{6}));
		assertEquals(5, transceives);
		transceives = 0;
		// Five failures use up all five tries and yield the single zero byte.
		assertArrayEquals(new byte[]{0}, new NfcFTag(tag(ID, TagTechnology.NFC_F, 5)).Transceive(new byte[]{6}));
		assertEquals(5, transceives);
		transceives = 0;
		NFCTransport transport = NFCTransport.create(RuntimeEnvironment.getApplication());
		transport.setListener(74);
		transport.connect(ADDRESS);
		// Through the transport an NFC-A tag gets a single try, so its one failure gives [00] with
		// length 1.
		pass(tag(ID, TagTechnology.NFC_A, 1));
		transport.write(new byte[]{6});
		EngineLog.await("NFCTransport.onRead(74, [00], 1)");
		assertEquals(1, transceives);
		transport.disconnect();
	}
}
