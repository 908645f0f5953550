/*
 * Robolectric tests of the application object: device facts reported as JSON, IMEI lookup per SIM
 * slot and by SDK level, the screen-off handler under the kiosk flags, and the receivers that
 * start HealthService or log through EngineLog. Tests change global state: Build.VERSION.SDK_INT,
 * the static HealthApp.instance, and system properties prefixed "health." that the code under test
 * reads. tearDown puts all three back, so every test can start from the same platform level,
 * instance and empty flag set.
 */
package com.solnezo.healthconnected;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalnozo.logger.EngineLog;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class HealthAppTest
{
	/**
	 * The Robolectric application cast to HealthApp; the cast in setUp throws if the test
	 * application is of another class.
	 */
	private HealthApp app;

	@Before
	public void setUp()
	{
		app = (HealthApp)RuntimeEnvironment.getApplication();
		// Lets the IMEI queries in the tests return ids until a test revokes the permission on the
		// telephony shadow.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
	}

	@After
	public void tearDown()
	{
		// Resets SDK_INT to 35 whatever it started at; tests that drop it to 19 rely on this.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		// Tests that null the static instance make getInstance build a new object; putting app
		// back keeps later tests on the same HealthApp.
		ReflectionHelpers.setStaticField(HealthApp.class, "instance", app);
		// Removes every property with the "health." prefix, such as the kiosk flags, so a flag set
		// in one test cannot change another.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("health."));
	}

	private ShadowTelephonyManager telephony()
	{
		return shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Test
	public void platformFacts() throws Exception
	{
		ShadowBuild.setBoard("b1");
		ShadowBuild.setBrand("b2");
		ShadowBuild.setDevice("d3");
		ShadowBuild.setManufacturer("m4");
		ShadowBuild.setModel("m5");
		ShadowBuild.setProduct("p6");
		ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
		// The expected "serial" below is this ANDROID_ID, not a Build serial.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		BluetoothAdapter.getDefaultAdapter().setName("Phone BT");
		assertEquals("1.0.1", app.GetBuildVersion());
		// Keys are compared as one string, so the order in which GetPlatformInfoJSON inserts them
		// is part of what is tested.
		assertEquals("{\"board\":\"b1\",\"brand\":\"b2\",\"device\":\"d3\",\"manufacturer\":\"m4\",\"model\":\"m5\",\"product\":\"p6\","
				+ "\"serial\":\"a1b2\",\"abis\":[\"arm64-v8a\",\"armeabi-v7a\"],\"bt_name\":\"Phone BT\"}", app.GetPlatformInfoJSON());
		// With two slots the IMEI object is keyed by slot index as a string, "0" and "1".
		telephony().setPhoneCount(2);
		telephony().setDeviceId(0, "3550");
		telephony().setDeviceId(1, "3551");
		assertEquals("{\"IMEI\":{\"0\":\"3550\",\"1\":\"3551\"}}", app.GetPlatformImei());
		// Without the permission the result is an empty object, with no IMEI key at all.
		telephony().setReadPhoneStatePermission(false);
		assertEquals("{}", app.GetPlatformImei());
	}

	@Test
	public void platformFactsWithoutSimCountAndOnOldSdk() throws Exception
	{
		// A phone count of 0 still yields slot "0", filled from the single device id.
		telephony().setPhoneCount(0);
		telephony().setDeviceId("3559");
		assertEquals("{\"IMEI\":{\"0\":\"3559\"}}", app.GetPlatformImei());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		// At SDK 19 the IMEI key is kept but its object is empty.
		assertEquals("{\"IMEI\":{}}", app.GetPlatformImei());
		ShadowBuild.setSupportedAbis(new String[]{"x86_64", "x86", "arm64-v8a"});
		// At SDK 19 the abis array holds CPU_ABI then CPU_ABI2, and the supported-ABI list set
		// just above is ignored.
		assertEquals(new JSONArray().put(Build.CPU_ABI).put(Build.CPU_ABI2).toString(), new JSONObject(app.GetPlatformInfoJSON()).getJSONArray("abis").toString());
	}

	@Test
	public void screenOffWakesDeviceInAlwaysOnKiosk()
	{
		System.setProperty("health.isKioskModeActive", "true");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// Kiosk mode alone takes no wake lock on screen off.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		System.setProperty("health.isKioskAlwaysOnModeActive", "true");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// With the always-on flag too, a wake lock is acquired once and is no longer held once the
		// looper is idle.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());
		assertFalse(wakeLock.isHeld());
	}

	private void assertServiceStarted()
	{
		// filterEquals compares action, component and data but not extras.
		assertTrue(shadowOf(app).getNextStartedService().filterEquals(new Intent(HealthService.ACTION_START).setClass(app, HealthService.class)));
	}

	@Test
	public void alarm()
	{
		new AlarmReceiver().onReceive(app, new Intent("com.dalnozo.ALARM_ALERT"));
		assertServiceStarted();
		assertNotNull(EngineLog.find("AlarmReceiver.OnAlarm()"));
	}

	@Test
	public void backgroundSensorAlarmBelowSdk21()
	{
		new BackgroundSensorAlarmReceiver().onReceive(app, new Intent());
		// At the runner's default SDK this receiver starts nothing; at 19 it starts the service.
		assertNull(shadowOf(app).getNextStartedService());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		new BackgroundSensorAlarmReceiver().onReceive(app, new Intent());
		assertServiceStarted();
	}

	@Test
	public void installReferrer()
	{
		new InstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
		assertEquals("InstallReceiver.OnReferrerId(utm_source=shop)", EngineLog.find("InstallReceiver.OnReferrerId("));
		assertSame(app, HealthApp.getInstance());
	}

	@Test
	public void installReceiverAndActivityRestoreMissingApp()
	{
		// A null instance stands for a process where HealthApp was never set up, so the receiver
		// must call initApp itself.
		ReflectionHelpers.setStaticField(HealthApp.class, "instance", null);
		EngineLog.clear();
		new InstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
		assertNotSame(app, HealthApp.getInstance());
		assertNotNull(EngineLog.find("HealthApp.initApp("));

		Application restored = new Application();
		// A plain Application, not HealthApp, given the app's base context so the activity can
		// still reach resources.
		ReflectionHelpers.callInstanceMethod(restored, "attachBaseContext", from(Context.class, app.getBaseContext()));
		ReflectionHelpers.setStaticField(HealthApp.class, "instance", null);
		EngineLog.clear();
		var controller = Robolectric.buildActivity(HealthActivity.class);
		// Replaces the activity's private mApplication so getApplication returns the plain
		// Application and the activity takes its restore path.
		ReflectionHelpers.setField(controller.get(), "mApplication", restored);
		controller.create();
		assertNotSame(app, HealthApp.getInstance());
		assertNotNull(EngineLog.find("HealthApp.initApp("));
		assertEquals("Application was recently restored from backup. Restoring...", ShadowToast.getTextOfLatestToast());
	}
}
