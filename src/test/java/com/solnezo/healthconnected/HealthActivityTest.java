/*
 * Robolectric tests for HealthActivity, HealthApp and HealthService together. They cover start-up,
 * lifecycle, keys, configuration changes, incoming intents, kiosk mode, permissions, toasts,
 * location services and USB permission. Stubbed engine answers are set through health.* system
 * properties before the code under test reads them. Outcomes are read from the engine log and from
 * shadows of the application, activity, window and system services.
 */
package com.solnezo.healthconnected;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.*;
import android.os.*;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.*;
import com.dalnozo.network.Network;
import com.dalnozo.nfc.NFCManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest
{
	private static final String ACTIVATED = "LayoutEngineActivity.OnActivated(77, com.solnezo.healthconnected.HealthActivity)";
	private final HealthApp app = (HealthApp)RuntimeEnvironment.getApplication();
	private HealthActivity act;

	@Before
	public void setUp()
	{
		// Makes 77 the value expected as the view's native pointer and as the first argument of
		// logged engine calls.
		System.setProperty("health.GetNativeCallback", "77");
	}

	@After
	public void tearDown()
	{
		// Removes every health.* property, including ones a test set itself, so stubbed answers do
		// not carry into later tests.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("health."));
	}

	private void launch()
	{
		act = HealthLauncher.launch().get();
	}

	private static void assertLogged(String... calls)
	{
		for(String call : calls)
			assertNotNull(call, EngineLog.find(call));
	}

	private static List<String> answers(String method)
	{
		List<String> found = new ArrayList<>();
		// Cuts the 15-character "HealthActivity." prefix, leaving entries such as
		// "onPermissionResult(true)".
		for(String line : EngineLog.lines())
			if(line.startsWith("HealthActivity." + method + "("))
				found.add(line.substring(15));
		return found;
	}

	private int flags(int mask)
	{
		return act.getWindow().getAttributes().flags & mask;
	}

	@Test
	public void startInitsEngineViewAndService()
	{
		launch();
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		ApplicationInfo ai = app.getApplicationInfo();
		// initApp receives the application, the display size, the public source, data and source
		// directories, and the external storage directory, in that order.
		assertEquals("HealthApp.initApp(com.solnezo.healthconnected.HealthApp, " + dm.widthPixels + ", " + dm.heightPixels + ", "
				+ ai.publicSourceDir + ", " + ai.dataDir + ", " + ai.sourceDir + ", " + Utils.getExternalStorageDir(app) + ")", EngineLog.find("HealthApp.initApp("));
		HealthView main = act.findViewById(R.id.main);
		assertEquals(77L, (long)ReflectionHelpers.getField(main, "m_nNativePtr"));
		// filterEquals compares action and target class, so the service must have been started
		// with ACTION_START.
		assertTrue(shadowOf(app).getNextStartedService().filterEquals(new Intent(HealthService.ACTION_START).setClass(app, HealthService.class)));
		assertLogged("HealthActivity::HealthServiceConnection::onServiceConnected()", ACTIVATED);
	}

	@Test
	public void pauseAndResume()
	{
		var c = HealthLauncher.launch();
		EngineLog.clear();
		c.pause();
		// Pausing moves the background timer to 60000, and resuming sets it back to 5000.
		assertLogged("LayoutEngineActivity.OnDeactivated(77)", "BtMan::suspend", "HealthService.setMinTimerIntervalInBG(60000)");
		EngineLog.clear();
		c.resume();
		assertLogged(ACTIVATED, "BtMan::resume", "HealthService.setMinTimerIntervalInBG(5000)");
		BtMan.registerBtActivity(this);
		EngineLog.clear();
		// While a Bluetooth activity is registered, pausing leaves the timer interval untouched.
		c.pause();
		BtMan.unregisterBtActivity(this);
		assertNull(EngineLog.find("HealthService.setMinTimerIntervalInBG("));
	}

	@Test
	public void backAndMenuKeys()
	{
		launch();
		act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertLogged("LayoutEngineActivity.OnMenu(77)");
		System.setProperty("health.OnBack", "true");
		// With health.OnBack true the engine takes the back press and the activity stays open;
		// false lets it finish.
		act.onBackPressed();
		assertLogged("LayoutEngineActivity.OnBack(77)");
		assertFalse(act.isFinishing());
		System.setProperty("health.OnBack", "false");
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void configurationChangeReappliesOrientation()
	{
		var c = HealthLauncher.launch();
		Configuration cfg = new Configuration(c.get().getResources().getConfiguration());
		cfg.orientation = Configuration.ORIENTATION_PORTRAIT;
		System.setProperty("health.GetUnitedOrientation", "2");
		// With the stubbed answer 2 and a portrait configuration, the activity requests landscape.
		c.configurationChange(cfg);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
		cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
		EngineLog.clear();
		// In landscape the orientation is queried once but not set again.
		c.configurationChange(cfg);
		assertEquals(1, EngineLog.count("LayoutEngineActivity.GetUnitedOrientation()"));
		assertNull(EngineLog.find("setScreenOrientation("));
	}

	@Test
	public void intents() throws IOException
	{
		var c = HealthLauncher.launch();
		var local = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent i)
			{
				local.add(i);
			}
		}, new IntentFilter(NFCManager.INTENT_TAG_DISCOVERED));
		// Each intent is routed by what it carries: a data extra, a notification action, a shared
		// file, a view URI or an NFC tag.
		c.newIntent(new Intent().putExtra("data", "p1"));
		c.newIntent(new Intent(HealthBroadcastEvents.NOTIFICATION_ACTION).putExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 3)
				.putExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA, "{}"));
		Uri pdf = Uri.parse("content://p/docs/r.pdf");
		// Serves two bytes for the shared URI; they must be copied into the cache as shared.pdf,
		// while the engine gets the original file name.
		shadowOf(app.getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream(new byte[]{37, 80}));
		c.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("healthconnected://open")));
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", from(byte[].class, new byte[]{1, 2}),
				from(int[].class, new int[]{4}), from(Bundle[].class, new Bundle[]{new Bundle()}), from(long.class, 0L));
		c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, new byte[]{1, 2}));
		// Idles so posted work, such as the local tag broadcast, has run.
		ShadowLooper.idleMainLooper();
		assertLogged("HealthActivity.onExternalParam(p1)", "HealthActivity.onNotificationAction(3, {})",
				"HealthActivity.onFileShared(" + new File(app.getCacheDir(), "shared.pdf") + ", r.pdf)", "HealthActivity.onUriIntent(healthconnected://open)");
		assertArrayEquals(new byte[]{37, 80}, Files.readAllBytes(new File(app.getCacheDir(), "shared.pdf").toPath()));
		assertEquals(1, local.size());
		// The tag is broadcast locally exactly once, with the same Tag object and id bytes.
		assertSame(tag, local.get(0).getParcelableExtra(NfcAdapter.EXTRA_TAG));
		assertArrayEquals(new byte[]{1, 2}, local.get(0).getByteArrayExtra(NfcAdapter.EXTRA_ID));
	}

	@Test
	public void kioskMode()
	{
		System.setProperty("health.isKioskModeActive", "true");
		System.setProperty("health.isKioskAlwaysOnModeActive", "true");
		launch();
		int kiosk = FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD | FLAG_KEEP_SCREEN_ON;
		// With both kiosk answers true, all four lock-screen and keep-on window flags are set at
		// launch.
		assertEquals(kiosk, flags(kiosk));
		// The volume key is consumed and logged with its key code.
		assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertLogged("KioskMode: blocked forbidden key event (25)");
		// Losing focus in kiosk mode sends a close-system-dialogs broadcast.
		act.onWindowFocusChanged(false);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.get(sent.size() - 1).getAction());
		// Neither (false, true) nor (true, false) turns the flags back on.
		act.onKioskModeChanged(false, true);
		assertEquals(0, flags(kiosk));
		act.onKioskModeChanged(true, false);
		assertEquals(0, flags(kiosk));

		// With kiosk mode off, the same key and focus loss neither log nor broadcast.
		System.setProperty("health.isKioskModeActive", "false");
		EngineLog.clear();
		int count = sent.size();
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		act.onWindowFocusChanged(false);
		assertNull(EngineLog.find("KioskMode"));
		assertEquals(count, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void kioskWatchdogRestoresFromBackground() throws Exception
	{
		System.setProperty("health.isKioskModeActive", "true");
		var service = Robolectric.buildService(HealthService.class, new Intent(HealthService.ACTION_START)).create().startCommand(0, 1);
		// Before any process is reported in the foreground-service state, 1.5 s pass without the
		// activity being restored.
		Thread.sleep(1500);
		Intent restored = shadowOf(app).getNextStartedActivity();
		assertNull(restored);
		var process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		// Polls up to 500 × 10 ms, about five seconds, for the watchdog to start the activity once
		// the app's process is marked as a foreground service.
		for(int i = 0; i < 500 && restored == null; i++)
		{
			Thread.sleep(10);
			restored = shadowOf(app).getNextStartedActivity();
		}
		service.destroy();
		assertEquals(HealthActivity.class.getName(), restored.getComponent().getClassName());
		// Because the activity is started from a service, the intent needs the new-task flag.
		assertTrue((restored.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void permissions()
	{
		launch();
		// Code 10 asks for fine and coarse location and returns true because a request was made.
		assertTrue(act.requestPermission(10));
		ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
		assertEquals(10, request.requestCode);
		assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
		// Code 30 returns false, and once both location permissions are granted, code 10 returns
		// false too.
		assertFalse(act.requestPermission(30));
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		assertFalse(act.requestPermission(10));

		act.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
		act.onRequestPermissionsResult(20, new String[]{BODY_SENSORS}, new int[]{PERMISSION_DENIED});
		act.onRequestPermissionsResult(30, new String[0], new int[0]);
		// Granted results answer true, a denial answers false, and code 30 with empty results
		// gives no answer.
		assertEquals(Arrays.asList("onPermissionResult(true)", "onPermissionResult(false)"), answers("onPermissionResult"));
	}

	@Test
	public void toastsAndKeepScreenOn()
	{
		launch();
		// An empty message shows no toast.
		act.showToast("");
		assertEquals(0, ShadowToast.shownToastCount());
		act.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		act.setKeepScreenOn();
		assertEquals(FLAG_KEEP_SCREEN_ON, flags(FLAG_KEEP_SCREEN_ON));
		act.clearKeepScreenOn();
		assertEquals(0, flags(FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void locationServices()
	{
		launch();
		act.requestLocationServices();
		// Without Play services the location settings screen is opened directly.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
		HealthLauncher.installPlayServices();
		LocationManager lm = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		act.requestLocationServices();
		// With Play services and GPS enabled, nothing is started.
		assertNull(shadowOf(act).getNextStartedActivity());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		act.requestLocationServices();
		// With both providers off, a resolution is started for a result; RESULT_OK answers true
		// and RESULT_CANCELED answers false.
		Intent resolution = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.getAction());
		shadowOf(act).receiveResult(resolution, Activity.RESULT_OK, null);
		shadowOf(act).receiveResult(resolution, Activity.RESULT_CANCELED, null);
		// Three answers are expected: a true from one of the two earlier requests, then the two
		// resolution results in order.
		assertEquals(Arrays.asList("onLocationServicesResult(true)", "onLocationServicesResult(true)", "onLocationServicesResult(false)"), answers("onLocationServicesResult"));
	}

	@Test
	public void usbPermission() throws Exception
	{
		launch();
		act.requestUsbPermission((UsbManager)act.getSystemService(Context.USB_SERVICE), null);
		// The pending intent the activity keeps for the USB permission answer.
		PendingIntent answer = ReflectionHelpers.getField(act, "mUsbPermissionIntent");
		answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		ShadowLooper.idleMainLooper();
		// Without the granted extra the answer is false.
		answer.send(app, 0, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("onUsbPermissionResult(true)", "onUsbPermissionResult(false)"), answers("onUsbPermissionResult"));
	}
}
