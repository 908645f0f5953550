/*
 * Checks GPS against Robolectric's shadow LocationManager with both the GPS and network providers
 * enabled. start is expected to register the GPS object on both providers. Simulated locations are
 * delivered by idling the main looper. Each report appears in EngineLog as a GPS.onLocation line
 * holding the listener id and five integers. The helper below counts reports per simulated
 * location, so a test can show which locations are passed on and which are dropped.
 */
package com.dalnozo.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalnozo.logger.EngineLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSTest
{
	/**
	 * Base time of every simulated location; tests offset it in milliseconds.
	 */
	private static final long T = 1700000000000L;
	private ShadowLocationManager locations;
	private GPS gps;

	@Before
	public void setUp()
	{
		Context context = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		gps = GPS.create(context);
		EngineLog.clear();
	}

	/**
	 * Sends one GPS location at the given time, with that accuracy only when it is above zero. It
	 * expects as many onLocation reports as there are expected entries, and, if any, one line
	 * starting with expected[0].
	 */
	private void fix(long time, float accuracy, String... expected)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(55.75);
		location.setLongitude(37.625);
		location.setTime(time);
		if(accuracy > 0)
			location.setAccuracy(accuracy);
		EngineLog.clear();
		locations.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected.length, EngineLog.count("GPS.onLocation("));
		if(expected.length > 0)
			assertNotNull(EngineLog.find("GPS.onLocation(" + expected[0]));
	}

	@Test
	public void startReportsFixesInFixedPoint()
	{
		gps.setListener(100);
		assertTrue(gps.start());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(gps));
		assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(gps));
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(55.75);
		location.setLongitude(37.625);
		location.setAltitude(120.5);
		location.setSpeed(2.5f);
		location.setAccuracy(4.5f);
		location.setTime(T);
		locations.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		// Values are scaled to integers: latitude and longitude by a million (55.75 gives
		// 55750000), and altitude, speed and accuracy by a thousand (120.5 gives 120500, 4.5 gives
		// 4500).
		assertNotNull(EngineLog.find("GPS.onLocation(100, [55750000, 37625000, 120500, 2500, 4500])"));
		gps.stop();
	}

	@Test
	public void onlyBetterFixesAreReportedUntilStop()
	{
		gps.setListener(101);
		gps.start();
		shadowOf(Looper.getMainLooper()).idle();
		// A field the location does not carry is expected as Integer.MIN_VALUE; the first location
		// sets no altitude, speed or accuracy.
		int none = Integer.MIN_VALUE;
		fix(T, 0, "101, [55750000, 37625000, " + none + ", " + none + ", " + none + "]");
		// A location two minutes older is dropped even at accuracy 1, and one at the same time
		// with accuracy 50 is dropped too. One second later with accuracy 150 is reported, and the
		// next at 400 is dropped.
		fix(T - 120000, 1);
		fix(T, 50);
		fix(T + 1000, 150, "101, [55750000, 37625000, " + none + ", " + none + ", 150000]");
		fix(T + 2000, 400);
		gps.stop();
		// After stop no listener remains on any provider, and a newer, more accurate location
		// yields no report.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		fix(T + 120000, 1);
	}

	@Test
	public void stopBeforeThePostedStartRegistersNothing()
	{
		gps.setListener(102);
		// stop runs before the main looper has run anything start queued, and once that work runs,
		// nothing may be registered.
		gps.start();
		gps.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
