/*
 * Robolectric tests of HealthService: creation and start, restart and stop commands with the kiosk
 * watchdog thread, foreground notifications built from JSON, step counter registration with
 * background polling through JobScheduler or AlarmManager, and exact alarms from postAlarm. The
 * service reads its settings from system properties prefixed "health."; tearDown clears the three
 * this class sets. The static HealthService.m_SensorManager is nulled before and after each test
 * so none sees a manager left by another. Tests that lower SDK_INT restore the value captured in
 * SDK inside finally, since the field is global to the run.
 */
package com.solnezo.healthconnected;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.dalnozo.logger.EngineLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest
{
	/**
	 * Device id the service treats as the step counter; RegisterSensor and UnregisterSensor ignore
	 * other ids, as unregisterAndOtherDevices shows.
	 */
	private static final String STEPS = "AndroidStepCounter";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read at class load, before any test changes SDK_INT, so finally blocks can restore the
	 * runner's level.
	 */
	private static final int SDK = Build.VERSION.SDK_INT;
	/**
	 * Set by create so tearDown can destroy the running service; tests that destroy it themselves
	 * null it to avoid a second destroy.
	 */
	private ServiceController<HealthService> controller;

	@Before
	public void setUp()
	{
		HealthService.m_SensorManager = null;
		EngineLog.clear();
	}

	@After
	public void tearDown()
	{
		if(controller != null)
			controller.destroy();
		HealthService.m_SensorManager = null;
		for(String p : new String[] {"areBackgroundOperationsEnabled", "shouldIgnoreBatteryOptimization", "getDefaultNotificationJSON"})
			System.clearProperty("health." + p);
	}

	private HealthService create()
	{
		controller = Robolectric.buildService(HealthService.class).create();
		return controller.get();
	}

	private int command(HealthService service, String strAction)
	{
		// A null action sends a null intent, as the system does when it restarts a START_STICKY
		// service.
		return service.onStartCommand(strAction == null ? null : new Intent(strAction).setClass(app, HealthService.class), 0, 1);
	}

	private static Thread watchdog(HealthService service)
	{
		// The private watchdog thread, read by reflection to check that it is running or has
		// stopped.
		return ReflectionHelpers.getField(service, "m_kioskTimer");
	}

	private static String title(Notification notification)
	{
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void commandsRunTimerAndWatchdog() throws Exception
	{
		System.setProperty("health.areBackgroundOperationsEnabled", "true");
		System.setProperty("health.shouldIgnoreBatteryOptimization", "true");
		// With all three flags, create goes foreground with id 1 and the JSON title, and opens the
		// battery-optimization request for this package.
		System.setProperty("health.getDefaultNotificationJSON", "{\"title\":\"Running\"}");
		HealthService service = create();
		assertEquals("HealthService.initHealthService(com.solnezo.healthconnected.HealthService)", EngineLog.find("HealthService.initHealthService("));
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Running", title(shadowOf(service).getLastForegroundNotification()));
		Intent battery = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals("package:" + app.getPackageName(), battery.getDataString());

		// Start, a null intent and restart must each return START_STICKY, set the 5000 ms
		// background interval and start the watchdog; stop must end it within 3 s.
		for(String strAction : new String[] {HealthService.ACTION_START, null, HealthService.ACTION_RESTART})
		{
			EngineLog.clear();
			assertEquals(Service.START_STICKY, command(service, strAction));
			assertEquals("HealthService.setMinTimerIntervalInBG(5000)", EngineLog.find("HealthService.setMinTimerIntervalInBG("));
			Thread thread = watchdog(service);
			assertTrue(thread.isAlive());
			// Waits until the watchdog has polled kiosk mode at least once, so stop is tested
			// against a loop that is already running.
			EngineLog.await("HealthActivity.isKioskModeActive(");
			command(service, HealthService.ACTION_STOP);
			thread.join(3000);
			assertFalse(thread.isAlive());
		}
		command(service, HealthService.ACTION_START);
		// The old thread is kept so the test can check that stop then start replaces it rather
		// than reusing it.
		Thread old = watchdog(service);
		command(service, HealthService.ACTION_STOP);
		command(service, HealthService.ACTION_START);
		old.join(3000);
		assertFalse(old.isAlive());
		assertTrue(watchdog(service).isAlive());

		// Destroyed here and nulled so tearDown does not destroy twice; destroy must log
		// stopHealthService and leave the foreground.
		controller.destroy();
		controller = null;
		assertNotNull(EngineLog.find("HealthService.stopHealthService("));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void createWithoutBackgroundOperationsOrBatteryRequest()
	{
		HealthService service = create();
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedActivity());
		// With no flags set the service stays in the background, asks for nothing and reports
		// state 1.
		assertEquals(1, service.GetServiceState());

		// The engine asks, but the package is already exempt, or the platform is older than 6.
		System.setProperty("health.shouldIgnoreBatteryOptimization", "true");
		controller.destroy();
		// The package is marked exempt, so create must not open the request.
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		create();
		assertNull(shadowOf(app).getNextStartedActivity());
		controller.destroy();
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
		// API 22 predates the request; with SDK_INT at 22, create must open nothing even though
		// the package is not exempt.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try
		{
			create();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void foregroundActivityEvents()
	{
		HealthService service = create();
		// The call returns true while a service exists; the work is posted to the main looper, so
		// the test idles it before checking.
		assertTrue(HealthService.SendAddForegroundActivityEvent("{\"id\":7,\"title\":\"Measuring\",\"text\":\"Pulse\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		// State 2 while a foreground activity is shown, back to 1 after it is removed.
		assertEquals(2, service.GetServiceState());
		assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Measuring", title(notification));
		assertEquals("Pulse", notification.extras.getString(Notification.EXTRA_TEXT));

		HealthService.SendRemoveForegroundActivityEvent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, service.GetServiceState());
		assertTrue(shadowOf(service).isForegroundStopped());

		// With background operations on, the service goes back to the default notification.
		System.setProperty("health.areBackgroundOperationsEnabled", "true");
		System.setProperty("health.getDefaultNotificationJSON", "{\"title\":\"Running\"}");
		// Add and remove in one step with background operations on leaves the default
		// notification, id 1, in the foreground.
		HealthService.SendAddForegroundActivityEvent("{\"id\":7}");
		HealthService.SendRemoveForegroundActivityEvent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Running", title(shadowOf(service).getLastForegroundNotification()));

		controller.destroy();
		controller = null;
		// With no live service the event is refused and returns false.
		assertFalse(HealthService.SendAddForegroundActivityEvent("{\"id\":7}"));
		create();
		assertTrue(HealthService.SendAddForegroundActivityEvent("{\"id\":8}"));
		shadowOf(Looper.getMainLooper()).idle();
		// service still refers to the destroyed instance, so its id staying 1 shows the event for
		// id 8 went to the new one.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
	}

	@Test
	public void stepCounterFeed() throws Exception
	{
		HealthService service = create();
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		// Registering the sensor with the shadow is needed before RegisterSensor can find a step
		// counter.
		shadowOf(sensors).addSensor(stepCounter);
		JobScheduler jobs = (JobScheduler)app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		// Passing false schedules two jobs: the sensor job every 15 minutes, run by
		// StepCounterBackgroundService, and the internet job hourly on any network.
		service.RegisterSensor(STEPS, false);
		JobInfo sensorJob = shadowOf(jobs).getPendingJob(HealthService.JOB_ID_SENSOR);
		JobInfo internetJob = shadowOf(jobs).getPendingJob(HealthService.JOB_ID_INTERNET);
		assertEquals(15 * 60 * 1000, sensorJob.getIntervalMillis());
		assertEquals(StepCounterBackgroundService.class.getName(), sensorJob.getService().getClassName());
		assertEquals(60 * 60 * 1000, internetJob.getIntervalMillis());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, internetJob.getNetworkType());

		// Passing true cancels both jobs and registers a live listener instead.
		service.RegisterSensor(STEPS, true);
		assertTrue(jobs.getAllPendingJobs().isEmpty());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {1234}).setTimestamp(5000000000L).build());
		// await is used because the reading may reach onSensorData off the test thread; the whole
		// log line, bytes and length, must match, and the last argument is false for a live
		// reading.
		assertEquals("HealthService.onSensorData([00 50 00 00 04 D2 00 00 00 00 00 00 13 88], 14, false)", EngineLog.await("HealthService.onSensorData("));

		SensorEventListener listener = ReflectionHelpers.getField(service, "m_SensorListener");
		assertTrue(shadowOf(sensors).hasListener(listener, stepCounter));
	}

	@Test
	public void unregisterAndOtherDevices()
	{
		HealthService service = create();
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		JobScheduler jobs = (JobScheduler)app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		service.RegisterSensor(STEPS, true);
		SensorEventListener listener = ReflectionHelpers.getField(service, "m_SensorListener");
		// Unregistering all sensors removes the listener from the manager.
		service.UnregisterSensors();
		assertFalse(shadowOf(sensors).hasListener(listener));

		service.RegisterSensor(STEPS, true);
		service.UnregisterSensor(STEPS);
		assertFalse(shadowOf(sensors).hasListener(listener));
		service.RegisterSensor(STEPS, false);
		// Unregistering the step counter after a background registration cancels both jobs.
		service.UnregisterSensor(STEPS);
		assertTrue(jobs.getAllPendingJobs().isEmpty());

		// Another device id changes nothing.
		service.RegisterSensor("Other", false);
		assertTrue(jobs.getAllPendingJobs().isEmpty());
		service.RegisterSensor(STEPS, false);
		service.UnregisterSensor("Other");
		assertEquals(2, jobs.getAllPendingJobs().size());
	}

	@Test
	public void backgroundPollingBeforeLollipopUsesRepeatingAlarm()
	{
		HealthService service = create();
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Below 21 polling uses a repeating ELAPSED_REALTIME_WAKEUP alarm every 15 minutes aimed
		// at BackgroundSensorAlarmReceiver, and stopping cancels it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try
		{
			service.startBackgroundStepCounterPolling(STEPS);
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
			assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
			assertEquals(BackgroundSensorAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			service.stopBackgroundStepCounterPolling(STEPS);
			assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
		}
	}

	@Test
	public void postAlarmStartsServiceAtExactTime()
	{
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		long at = System.currentTimeMillis() + 60000;
		HealthService.postAlarm(at - 1000);
		// Posting again replaces the earlier alarm, so only one alarm, the later time, stays
		// scheduled.
		HealthService.postAlarm(at);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		// On current levels the alarm is an exact RTC wakeup allowed while idle, so it still fires
		// in doze.
		assertTrue(alarm.isAllowWhileIdle());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		shadowOf(alarms).fireAlarm(alarm);
		// Firing the alarm starts HealthService.
		assertEquals(HealthService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// KitKat has no idle mode: a plain exact alarm.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try
		{
			HealthService.postAlarm(at);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
		}
		alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		assertFalse(alarm.isAllowWhileIdle());
	}
}
