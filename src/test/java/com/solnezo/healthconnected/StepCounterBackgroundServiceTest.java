/*
 * Robolectric tests of StepCounterBackgroundService as a JobService. The sensor job registers a
 * step counter listener, passes only the first reading to onSensorData with the last flag true and
 * then finishes; the internet job connects, calls forceDisconnectAndSend after 5 s and finishes 15
 * s later without asking to reschedule. Stopping a job disconnects, removes listeners and drops
 * the delayed work. Time is advanced by idling the main looper for exact spans, so the 5000 and
 * 20000 ms limits are checked to the millisecond.
 */
package com.solnezo.healthconnected;

import android.app.job.JobParameters;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dalnozo.logger.EngineLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepCounterBackgroundServiceTest
{
	/**
	 * JUnit builds a new test object per test, so each test gets a freshly created service.
	 */
	private final StepCounterBackgroundService service = Robolectric.buildService(StepCounterBackgroundService.class).create().get();

	@Before
	public void setUp()
	{
		EngineLog.clear();
	}

	private static JobParameters job(int nId)
	{
		// Only the job id matters to these tests; every other parameter is null, 0 or false.
		return new JobParameters(null, null, nId, null, null, null, 0, false, false, false, null, null, null);
	}

	@Test
	public void sensorJobSendsFirstReadingAndFinishes()
	{
		SensorManager sensors = (SensorManager)service.getSystemService(Context.SENSOR_SERVICE);
		Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(stepCounter);
		// true means the job keeps running until the service calls jobFinished.
		assertTrue(service.onStartJob(job(HealthService.JOB_ID_SENSOR)));
		assertFalse(shadowOf(service).getIsJobFinished());
		// Two readings arrive, but only the first may be sent, after which the listener is gone.
		for(int steps : new int[] {1234, 1300})
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {steps}).setTimestamp(5000000000L).build());
		assertEquals(1, EngineLog.count("HealthService.onSensorData("));
		assertEquals("HealthService.onSensorData([00 50 00 00 04 D2 00 00 00 00 00 00 13 88], 14, true)", EngineLog.find("HealthService.onSensorData("));
		assertTrue(shadowOf(service).getIsJobFinished());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// The sensor job must not touch the connection.
		assertNull(EngineLog.find("StepCounterBackgroundService.force"));
	}

	@Test
	public void internetJobConnectsSendsAndFinishes()
	{
		assertTrue(service.onStartJob(job(HealthService.JOB_ID_INTERNET)));
		assertNotNull(EngineLog.find("StepCounterBackgroundService.forceConnect("));
		// At 4999 ms nothing is sent; one more millisecond reaches 5000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertNull(EngineLog.find("StepCounterBackgroundService.forceDisconnectAndSend("));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertNotNull(EngineLog.find("StepCounterBackgroundService.forceDisconnectAndSend("));
		// 5000 plus 14999 is 19999 ms, still unfinished; the next millisecond reaches 20000 and
		// the job ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
		assertFalse(shadowOf(service).getIsJobFinished());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(shadowOf(service).getIsJobFinished());
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
	}

	@Test
	public void stoppedJobDisconnectsAndDropsPendingWork()
	{
		SensorManager sensors = (SensorManager)service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		service.onStartJob(job(HealthService.JOB_ID_SENSOR));
		service.onStartJob(job(HealthService.JOB_ID_INTERNET));
		// Returning true from onStopJob asks the scheduler to run the job again later.
		assertTrue(service.onStopJob(job(HealthService.JOB_ID_INTERNET)));
		assertNotNull(EngineLog.find("StepCounterBackgroundService.forceDisconnect("));
		// Stopping the internet job also removes the sensor job's listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// 30 s spans both delays, so any work left queued would have logged by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(EngineLog.find("StepCounterBackgroundService.forceDisconnectAndSend("));
		assertFalse(shadowOf(service).getIsJobFinished());
	}
}
