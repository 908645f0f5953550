/*
 * Tests SmartLock under Robolectric with listener 77. Credentials are saved, read, deleted and
 * disabled with Play services installed by HealthLauncher, and each result is checked as a
 * SmartLock line in EngineLog. With several saved credentials, a read goes through a picker
 * activity whose result the test feeds back. Calls made with no client, or without Play services,
 * are expected to report failure.
 */
package com.dalnozo.SmartLock;

import android.app.Activity;
import android.content.Intent;

import com.dalnozo.logger.EngineLog;
import com.google.android.gms.auth.api.credentials.Credential;
import com.solnezo.healthconnected.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
	private HealthActivity activity;
	private SmartLock lock;

	@Before
	public void setUp() {
		activity = HealthLauncher.launch().get();
		lock = SmartLock.create(activity);
		lock.setListener(77L);
		EngineLog.clear();
	}

	private void connectWithPlayServices() {
		HealthLauncher.installPlayServices();
		lock.connect();
	}

	/**
	 * True only when EngineLog holds exactly this line, not merely a line starting with it.
	 */
	private static boolean has(String strLine) {
		return EngineLog.lines().contains(strLine);
	}

	@Test
	public void connectSaveAndRead() {
		connectWithPlayServices();
		assertTrue(has("SmartLock.onInitializationFinished(77, true)"));
		lock.saveCredentials("ann", "pw1");
		assertTrue(has("SmartLock.onSaveResult(77, true)"));
		lock.readCredentials();
		assertTrue(has("SmartLock.onReadResult(77, true, ann, pw1)"));
		lock.deleteCredentials("ann", "pw1");
		// After delete and disable, a read is expected to fail with a null name and password.
		lock.disable();
		lock.readCredentials();
		assertTrue(has("SmartLock.onReadResult(77, false, null, null)"));
	}

	@Test
	public void severalSavedGoThroughThePicker() {
		connectWithPlayServices();
		lock.saveCredentials("ann", "pw1");
		lock.saveCredentials("bob", "pw2");
		lock.readCredentials();
		// With two saved credentials, the read starts an activity for a result instead of
		// answering. Returning the chosen credential gives a true read with its name and password,
		// and a cancel gives a false one.
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(i, Activity.RESULT_OK,
			new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("bob").setPassword("pw2").build()));
		assertTrue(has("SmartLock.onReadResult(77, true, bob, pw2)"));

		lock.readCredentials();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(has("SmartLock.onReadResult(77, false, null, null)"));
	}

	@Test
	public void saveBeforeConnectAndWithoutPlayServicesFail() {
		// Clearing the static client makes save fail as if connect never ran. Without Play
		// services installed, connect and read fail as well.
		ReflectionHelpers.setStaticField(SmartLock.class, "mClient", null);
		lock.saveCredentials("ann", "pw1");
		assertTrue(has("SmartLock.onSaveResult(77, false)"));
		lock.connect();
		assertTrue(has("SmartLock.onInitializationFinished(77, false)"));
		lock.readCredentials();
		assertTrue(has("SmartLock.onReadResult(77, false, null, null)"));
	}
}
