/*
 * Robolectric tests for push messaging. They cover registration started on launch and on resume,
 * pending pushes cleared, token reporting with and without Play services, token refresh, and
 * received messages forwarded to the engine. Started services are read from the shadow
 * application's queue.
 */
package com.solnezo.healthconnected;

import android.app.Application;
import android.content.Intent;

import com.dalnozo.logger.EngineLog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	private static final String SET_ID = "GcmRegistrationIntentService.setGCMRegistrationID(", MSG = "GcmListenerService.onGCMMessageReceived(";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Pops started services until it finds a registration intent, discarding the others on the
	 * way; returns null once the queue is empty.
	 */
	private Intent nextRegistration() {
		Intent i;
		while((i = shadowOf(app).getNextStartedService()) != null)
			if(i.getComponent().getClassName().equals(GcmRegistrationIntentService.class.getName()))
				return i;
		return null;
	}

	private void register(Intent i) {
		// Runs the intent service synchronously, so its log line exists when the call returns.
		Robolectric.buildIntentService(GcmRegistrationIntentService.class, i).create().handleIntent();
	}

	@Test
	public void resumeRegistersTokenAndClearsPendingPushes() {
		HealthLauncher.installPlayServices();
		HealthApp.addPendingGCMNotification("{\"a\":1}");
		var c = HealthLauncher.launch();
		assertTrue(HealthApp.getPendingGCMNotifications().isEmpty());
		register(nextRegistration());
		// The reported token must be neither empty nor the text null.
		assertFalse(EngineLog.find(SET_ID).matches(".*\\((null)?\\)"));

		HealthApp.addPendingGCMNotification("{\"b\":2}");
		c.pause().resume();
		assertTrue(HealthApp.getPendingGCMNotifications().isEmpty());
		assertNotNull(nextRegistration());
	}

	@Test
	public void withoutPlayServicesEmptyTokenAndRefresh() {
		HealthLauncher.launch();
		assertNull(nextRegistration());
		register(new Intent(app, GcmRegistrationIntentService.class));
		// Without Play services the token is reported empty.
		assertEquals(SET_ID + ")", EngineLog.find(SET_ID));
		// a token refresh starts the registration
		Robolectric.buildService(GcmInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
		assertNotNull(nextRegistration());
	}

	@Test
	public void messageReachesEngine() {
		receive(new Intent().putExtra("tag", "t1").putExtra("message", "Hi").putExtra("protocol", "https://")
			.putExtra("host", "h.example").putExtra("port", "8443").putExtra("observer", "obs"));
		receive(new Intent().putExtra("message", "Hey").putExtra("host", "h.example"));
		// Protocol, host and port are joined into one address; when protocol or port is missing
		// the address is null even though a host was given.
		assertEquals(1, EngineLog.count(MSG + "t1, Hi, https://h.example:8443, obs)"));
		assertEquals(1, EngineLog.count(MSG + "null, Hey, null, null)"));
	}

	private void receive(Intent i) {
		i.setAction("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123");
		Robolectric.buildService(GcmListenerService.class, i).create().startCommand(0, 1);
	}
}
