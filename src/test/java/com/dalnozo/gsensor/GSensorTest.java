/*
 * Checks that GSensor turns accelerometer events into engine calls in milli-g with a millisecond
 * timestamp. It also checks that a second Start adds no second listener, that an event with fewer
 * than three values is dropped, and that Stop unregisters the listener.
 */
package com.dalnozo.gsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalnozo.logger.EngineLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GSensorTest
{
	private Context context;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		EngineLog.clear();
	}

	/**
	 * GSensor keeps its registration across calls, so stopping here keeps one test's listener out
	 * of the next.
	 */
	@After
	public void tearDown()
	{
		GSensor.Stop();
	}

	private void reading(float... values)
	{
		// Sensor timestamps are in nanoseconds, so 123456789 ns is reported as 123 ms.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(123456789L).build());
	}

	@Test
	public void startSendsReadingsInMilliG()
	{
		GSensor.Start(context);
		reading(1f, -2f, 9.5f);
		// Each value becomes thousandths of g, cut toward zero: 1 m/s² is about 101.97 and gives
		// 101, and -2 gives -203, not -204.
		assertNotNull(EngineLog.find("GSensor.onGSensorData(101, -203, 968, 123)"));
	}

	@Test
	public void secondStartIgnoredShortReadingDroppedStopEnds()
	{
		GSensor.Start(context);
		GSensor.Start(context);
		assertEquals(1, sensors.getListeners().size());
		reading(1f, 2f);
		assertEquals(0, EngineLog.count("GSensor.onGSensorData("));
		GSensor.Stop();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
