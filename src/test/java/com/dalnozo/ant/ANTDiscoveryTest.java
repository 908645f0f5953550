/*
 * Tests ANTDiscovery with devices listed in the antplus.devices system property and the ANT+
 * plugins package installed in Robolectric's package manager. Without that package, create returns
 * null. Found devices and the end of discovery show up as EngineLog lines. finished waits for the
 * end line before counting it, so a second end line would show. The last test checks
 * ANTManager.getDeviceName against the build's maker and model.
 */
package com.dalnozo.ant;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalnozo.logger.EngineLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ANTDiscoveryTest
{
	@Before
	public void setUp()
	{
		// Each entry is type, number and name separated by colons. The expected lines join the
		// name with a type tag and pair the number with it: Belt and 12345 give BeltHRM and
		// 12345:HRM.
		System.setProperty("antplus.devices", "HEARTRATE:12345:Belt,BLOOD_PRESSURE:22:Cuff,WEIGHT_SCALE:777:Scale");
		EngineLog.clear();
	}

	@After
	public void tearDown()
	{
		// Cleared so that the device list does not carry over into other tests in the same JVM.
		System.clearProperty("antplus.devices");
	}

	private ANTDiscovery create()
	{
		PackageInfo plugins = new PackageInfo();
		plugins.packageName = "com.dsi.ant.plugins.antplus";
		plugins.versionName = "3.8";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugins);
		return ANTDiscovery.create(RuntimeEnvironment.getApplication());
	}

	/**
	 * Blocks until the end line for this ptr is logged, then returns how many there are, so a test
	 * can require exactly one.
	 */
	private static int finished(long ptr) throws InterruptedException
	{
		EngineLog.await("ANTDiscovery.onDiscoveryFinished(" + ptr + ")");
		return EngineLog.count("ANTDiscovery.onDiscoveryFinished(" + ptr + ")");
	}

	@Test
	public void discoveryReportsEachTypeAndFinishesAfterTimeout() throws Exception
	{
		create().start(80, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(EngineLog.find("ANTDiscovery.onDeviceFound(80, BeltHRM, 12345:HRM)"));
		assertNotNull(EngineLog.find("ANTDiscovery.onDeviceFound(80, CuffBPM, 22:BPM)"));
		assertNotNull(EngineLog.find("ANTDiscovery.onDeviceFound(80, ScaleWEIGHT, 777:WEIGHT)"));
		// Devices are reported once the main looper runs, but the timeout has not yet passed, so
		// no end line is logged.
		assertNull(EngineLog.find("ANTDiscovery.onDiscoveryFinished("));
		assertEquals(1, finished(80));
	}

	@Test
	public void noPluginsGivesNoDiscovery()
	{
		assertNull(ANTDiscovery.create(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void stopClosesScansAndFinishesOnce() throws Exception
	{
		ANTDiscovery discovery = create();
		discovery.start(81, 300);
		// One task lets start begin before stop. After stop, no device is found and the end is
		// logged exactly once.
		shadowOf(Looper.getMainLooper()).runOneTask();
		discovery.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, EngineLog.count("ANT device found"));
		assertEquals(1, EngineLog.count("ANTDiscovery.onDiscoveryFinished(81)"));
	}

	@Test
	public void zeroTimeoutSearchesFiveSeconds() throws Exception
	{
		create().start(82, 0);
		// After 4.5 s with a timeout of 0, discovery is still running; finished then waits for its
		// end.
		Thread.sleep(4500);
		assertNull(EngineLog.find("ANTDiscovery.onDiscoveryFinished("));
		assertEquals(1, finished(82));
	}

	@Test
	public void deviceNameNamesMakerOnce()
	{
		// A lower-case maker is capitalized and put before the model. A model that already starts
		// with the maker is returned as it is.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G930F");
		assertEquals("Samsung SM-G930F", ANTManager.getDeviceName());
		ShadowBuild.setManufacturer("Sony");
		ShadowBuild.setModel("Sony Xperia");
		assertEquals("Sony Xperia", ANTManager.getDeviceName());
	}
}
