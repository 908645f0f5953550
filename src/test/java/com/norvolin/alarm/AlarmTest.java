/*
 * Robolectric tests for Alarm: setting an alarm from JSON options, firing it through its scheduled
 * PendingIntent, the ongoing notification it posts, the notification's buttons and cancelAll.
 * Tests inspect the shadow alarm and notification managers and the default shared preferences
 * directly. The health.onAlarmClick property decides whether a button click goes on to close
 * system dialogs and open the activity.
 */
package com.norvolin.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.HealthActivity;
import com.solnezo.healthconnected.HealthLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		// Clears the click answer so one test's setting cannot leak into the next.
		System.clearProperty("health.onAlarmClick");
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private Notification shown(String id)
	{
		// Notifications are looked up with the alarm id as tag and notification id 1; null means
		// none is shown.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id, 1);
	}

	private static String options(String id, int time)
	{
		// Time is in seconds; the two buttons carry ids 1 and 2, which come back as the second
		// argument of onAlarmClick.
		return "{\"id\":\"" + id + "\",\"time\":" + time + ",\"title\":\"Pills\",\"body\":\"Take two\","
				+ "\"buttons\":[{\"btn\":\"Done\",\"id\":1},{\"btn\":\"Later\",\"id\":2}]}";
	}

	private void send(PendingIntent pi) throws Exception
	{
		pi.send();
		// Idles the main looper so the component the intent reaches has run before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the alarm, fires it and returns its notification. */
	private Notification fire(String id, int time) throws Exception
	{
		assertTrue(Alarm.set(app, options(id, time)));
		List<ShadowAlarmManager.ScheduledAlarm> list = alarms().getScheduledAlarms();
		// The alarm just set is the last one scheduled.
		send(list.get(list.size() - 1).operation);
		return shown(id);
	}

	@Test
	public void alarmShowsNotificationAndButtonOpensActivity() throws Exception
	{
		HealthLauncher.launch();
		shadowOf(app).clearNextStartedActivities();
		assertTrue(Alarm.set(app, options("a1", 2000000000)));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Seconds become milliseconds, so 2000000000 s triggers at 2000000000000 ms, as an exact
		// wake-up alarm with a zero-length window.
		assertEquals(2000000000000L, alarm.triggerAtTime);
		assertEquals(0, alarm.getWindowLengthMs());
		// The raw options string is stored under "alarm_" plus the id.
		assertEquals(options("a1", 2000000000), prefs().getString("alarm_a1", null));

		send(alarm.operation);
		assertNotNull(EngineLog.find("Alarm.onAlarm(a1)"));
		Notification n = shown("a1");
		assertEquals("Pills", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Take two", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("Later", n.actions[1].title);

		System.setProperty("health.onAlarmClick", "true");
		// Pressing Later (id 2) with the click answer true dismisses the notification, broadcasts
		// close-system-dialogs and starts HealthActivity.
		send(n.actions[1].actionIntent);
		assertNotNull(EngineLog.find("Alarm.onAlarmClick(a1, 2)"));
		assertNull(shown("a1"));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(HealthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buttonWhenEngineSaysNoOnlyCloses() throws Exception
	{
		Notification n = fire("a2", 2000000000);
		// Without the property a click only dismisses: no activity is started and no close-dialogs
		// broadcast is sent.
		send(n.actions[0].actionIntent);
		assertNotNull(EngineLog.find("Alarm.onAlarmClick(a2, 1)"));
		assertNull(shown("a2"));
		assertNull(shadowOf(app).getNextStartedActivity());
		for(Intent i : shadowOf(app).getBroadcastIntents())
			assertNotEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, i.getAction());
	}

	@Test
	public void cancelAllCancelsForgetsAndCloses() throws Exception
	{
		prefs().edit().putString("other", "kept").commit();
		fire("c1", 2000000000);
		assertTrue(Alarm.set(app, options("c2", 2000000100)));
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertNotNull(shown("c1"));
		// two alarms at one time both fire, and an alarm set again under its id moves
		assertTrue(Alarm.set(app, options("c3", 2000000100)));
		assertTrue(Alarm.set(app, options("c1", 2000000200)));
		TreeSet<String> fired = new TreeSet<>();
		for(ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			EngineLog.clear();
			send(alarm.operation);
			// Clearing the log before each send makes find return that alarm's own line; the
			// TreeSet sorts the entries so the check does not depend on scheduling order.
			fired.add(alarm.triggerAtTime / 1000 + " " + EngineLog.find("Alarm.onAlarm("));
		}
		assertEquals("[2000000100 Alarm.onAlarm(c2), 2000000100 Alarm.onAlarm(c3), 2000000200 Alarm.onAlarm(c1)]", fired.toString());

		Alarm.cancelAll(app);
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertNull(shown("c1"));
		assertFalse(prefs().contains("alarm_c1"));
		assertFalse(prefs().contains("alarm_c2"));
		// cancelAll removes only the alarm_ entries and leaves unrelated preferences alone.
		assertEquals("kept", prefs().getString("other", null));
	}

	@Test
	public void optionsWithoutIdOrUnparsableSetNothing()
	{
		// Options without an id, or that fail to parse, return false and neither schedule nor
		// store anything.
		assertFalse(Alarm.set(app, "{\"time\":2000000000}"));
		assertFalse(Alarm.set(app, "{time"));
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertFalse(prefs().getAll().toString().contains("alarm_"));
	}
}
