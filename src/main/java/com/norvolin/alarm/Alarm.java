/*
 * Schedules one-shot alarms from JSON options through AlarmManager and, when an alarm fires,
 * reports its id to native code and posts an ongoing notification with optional buttons. set
 * stores each alarm's options in the default shared preferences under a prefixed key, and
 * cancelAll walks those keys to cancel the alarms and close their notifications. Button taps come
 * back to onReceive as intents whose action encodes the alarm id and button id. onReceive parses
 * that action, closes the notification and asks native code whether to bring the app forward. The
 * activity it starts is named by the static package and class fields, so they must be filled in
 * before a click for that step to happen.
 */
package com.norvolin.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dalnozo.logger.Logger;
import com.dalnozo.network.Network;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
	/**
	 * cancelAll treats every preference key with this prefix as a stored alarm, so any other
	 * preference whose key starts with it would also be removed.
	 */
	private static final String m_strPrefix = "alarm_";

	/**
	 * While this or the class name below is empty, a click accepted by native code opens no
	 * activity; package "a.b" with class "Main" starts "a.b.Main".
	 */
	public static String m_strPackageName = "";
	public static String m_strActivityClassName = "";
	/**
	 * A button's full action is this prefix, the alarm id, "_" and the button id, for example
	 * "btnAction7_2".
	 */
	public static final String m_strBtnActionPrefix = "btnAction";

	static native void onAlarm(String strAlarmId);
	static native boolean onAlarmClick(String strAlarmId, final int nBtnId);

	/**
	 * Unparseable options give 0; the result is read as seconds, since set multiplies it by 1000
	 * for the millisecond RTC clock.
	 */
	static int getTime(String strOptions)
	{
		JSONObject jsonOptions = null;
		try
		{
			jsonOptions = new JSONObject(strOptions);
		}
		catch(Exception e)
		{
		}

		int nTime = 0;

		if(jsonOptions != null)
		{
			nTime = Network.getInt(jsonOptions, "time", 0);
		}

		return nTime;
	}

	/**
	 * Returns null only for a null context.
	 */
	static PendingIntent createPendingIntent(Context context, String strAlarmID, String strOptions)
	{
		if(context == null)
		{
			return null;
		}

		Context appContext = context.getApplicationContext();

		// The id goes into the data URI because intent matching compares action, data and class
		// but not extras. Each alarm id therefore gets its own PendingIntent, updated to the
		// latest options when the id is set again.
		Intent alarmIntent = new Intent("com.dalnozo.ALARM", Uri.parse("SMM://" + strAlarmID));
		alarmIntent.setClass(appContext, Alarm.class);
		alarmIntent.putExtra("options", strOptions);

		// Request code 0 is shared by every alarm; the per-id data URI is what keeps their
		// PendingIntents apart.
		return PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns false without scheduling or storing anything when the context is null, there is no
	 * AlarmManager, or the options lack a string "id".
	 */
	static boolean set(Context context, String strOptions)
	{
		Logger.str("Alarm.set(" + strOptions + ")");

		if(context == null)
		{
			return false;
		}

		Context appContext = context.getApplicationContext();

		AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		if(alarmMgr == null)
		{
			return false;
		}

		String strAlarmID = null;

		try
		{
			JSONObject jsonOptions = new JSONObject(strOptions);
			strAlarmID = jsonOptions.getString("id");
		}
		catch(Exception e)
		{
			return false;
		}

		// The product below uses 1000L so it is computed as a long; in int, any time above
		// 2,147,483 seconds would overflow.
		int nTime = getTime(strOptions);

		Logger.str("Alarm.set: time = " + nTime);
		Logger.str("Alarm.set: current time = " + System.currentTimeMillis());

		PendingIntent pendingIntent = createPendingIntent(appContext, strAlarmID, strOptions);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Wakes up the device in Doze Mode
			alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nTime * 1000L, pendingIntent);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// KitKat made plain set inexact, so setExact keeps the trigger time; unlike the M
			// branch, it does not fire during Doze.
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nTime * 1000L, pendingIntent);
		}
		else
		{
			// Before KitKat, set is already exact.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, nTime * 1000L, pendingIntent);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		// Setting the same id again overwrites this entry, just as FLAG_UPDATE_CURRENT replaces
		// the scheduled options.
		editor.putString(m_strPrefix + strAlarmID, strOptions);
		editor.apply();

		return true;
	}

	/**
	 * Cancels every stored alarm and closes its notification; removals are batched in one editor
	 * and applied once after the loop, so the map being iterated is not changed underneath it.
	 */
	static void cancelAll(Context context)
	{
		if(context == null)
		{
			return;
		}

		Context appContext = context.getApplicationContext();

		AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		if(alarmMgr == null)
		{
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		if(prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> prefsMap = prefs.getAll();
		if(prefsMap == null)
		{
			return;
		}

		Set<? extends Map.Entry<String, ?>> prefsSet = prefsMap.entrySet();
		for(Map.Entry<String, ?> entry : prefsSet)
		{
			String strKey = entry.getKey();
			String strValue = entry.getValue().toString();

			if(strKey.startsWith(m_strPrefix))
			{
				// The key starts with the prefix, so substring cannot fail here; a key that is
				// exactly the prefix gives an empty id and is left in place.
				String strAlarmID = "";
				try
				{
					strAlarmID = strKey.substring(m_strPrefix.length());
				}
				catch(Exception e)
				{
				}

				if(!strAlarmID.isEmpty())
				{
					editor.remove(strKey);

					Logger.str("cancelling alarm " + strAlarmID + ": " + strValue);

					// The id rebuilds an intent with the same URI, which is what AlarmManager.cancel
					// matches against.
					PendingIntent pendingIntent = createPendingIntent(appContext, strAlarmID, strValue);
					if(pendingIntent != null)
					{
						alarmMgr.cancel(pendingIntent);
					}

					Logger.str("closing notification " + strAlarmID);

					closeNotification(appContext, strAlarmID);
				}
			}
		}

		editor.apply();
	}

	/**
	 * Cancels the notification onReceive posted under tag = alarm id and id 1; a null or empty id
	 * does nothing.
	 */
	static void closeNotification(Context context, String strAlarmID)
	{
		if((context == null) || (strAlarmID == null) || strAlarmID.isEmpty())
		{
			return;
		}

		Context appContext = context.getApplicationContext();

		NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
		{
			notificationManager.cancel(strAlarmID, 1);
		}
	}

	/**
	 * Handles two kinds of intent: button clicks, recognised by the action prefix, and alarm
	 * firings, which carry the "options" extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.str("Alarm.onReceive");

		if(intent == null)
		{
			return;
		}

		String strAction = intent.getAction();

		if((strAction == null) || strAction.isEmpty())
		{
			return;
		}

		Logger.str("Alarm.onReceive: action = " + strAction);

		if(strAction.startsWith(m_strBtnActionPrefix))
		{
			Logger.str("notification button click");

			// "btnAction7_2" becomes "7_2" and splits into "7" and "2"; an id containing "_" gives
			// more than two parts and falls through to the options path, which returns because
			// button intents carry no options.
			String strCmd = strAction.substring(m_strBtnActionPrefix.length());

			String[] cmdParts = strCmd.split("_");
			if(cmdParts.length == 2)
			{
				int nBtnID = 0;
				String strAlarmID = "";
				try
				{
					strAlarmID = cmdParts[0];
					nBtnID = Integer.parseInt(cmdParts[1]);
				}
				catch(Exception e)
				{
				}

				Logger.str("alarm ID = " + strAlarmID + ", button ID = " + nBtnID);

				// A non-numeric button part leaves nBtnID at 0, so the click is ignored.
				if(!strAlarmID.isEmpty() && (nBtnID > 0))
				{
					// The notification is closed before native code is asked, whatever it answers.
					closeNotification(context, strAlarmID);

					if(onAlarmClick(strAlarmID, nBtnID))
					{
						// Collapses the notification shade so the activity started next is
						// visible.
						Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
						context.sendBroadcast(it);

						if(!m_strPackageName.isEmpty() && !m_strActivityClassName.isEmpty())
						{
							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
							// receiver's context.
							context.startActivity(new Intent()
									.setClassName(m_strPackageName, m_strPackageName + "." + m_strActivityClassName)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}

					return;
				}
			}
		}

		String strOptions = intent.getStringExtra("options");

		if((strOptions == null) || strOptions.isEmpty())
		{
			return;
		}

		Logger.str("Alarm.onReceive: json = " + strOptions);

		String strAlarmID = null;
		try
		{
			JSONObject jsonOptions = new JSONObject(strOptions);
			strAlarmID = Network.getString(jsonOptions, "id");
		}
		catch(Exception e)
		{
			Logger.str("Error getting alarm ID");
			return;
		}

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The 10-second timeout bounds the wake lock, which keeps the CPU on while native code and
		// the notification run; every return after this point releases it first.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire(10 * 1000);

		JSONObject jsonOptions = null;
		try
		{
			jsonOptions = new JSONObject(strOptions);
		}
		catch(Exception e)
		{
		}

		if(jsonOptions == null)
		{
			wl.release();
			return;
		}

		String strTitle = Network.getString(jsonOptions, "title");
		String strBody = Network.getString(jsonOptions, "body");

		// Native code hears of the alarm before the notification is built.
		onAlarm(strAlarmID);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager == null)
		{
			wl.release();
			return;
		}

		Notification.Builder builder;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// All alarms share channel "alarm"; creating it again updates its name and description
			// to the latest alarm's title and body.
			NotificationChannel channel = new NotificationChannel("alarm", strTitle, importance);
			channel.setDescription(strBody);
			notificationManager.createNotificationChannel(channel);

			builder = new Notification.Builder(context, "alarm");
		}
		else
		{
			builder = new Notification.Builder(context);
		}

		if((strTitle != null) && !strTitle.equals(""))
		{
			builder.setContentTitle(strTitle);
		}

		if((strBody != null) && !strBody.equals(""))
		{
			builder.setContentText(strBody);
		}

		Logger.str("building notification: small icon ID = " + Network.m_nDefaultSmallIconID);

		// Ongoing, so the user cannot swipe it away; it leaves through closeNotification on a
		// button click or cancelAll. PRIORITY_MAX affects only pre-O devices, where channel
		// importance does not apply.
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setSmallIcon(Network.m_nDefaultSmallIconID)
				.setVibrate(new long[]{1000, 1000})
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_MAX);

		// "buttons" is optional; a missing or malformed array leaves jsonButtons null and adds no
		// actions.
		JSONArray jsonButtons = null;
		try
		{
			jsonButtons = jsonOptions.getJSONArray("buttons");
		}
		catch(Exception e)
		{
		}

		if(jsonButtons != null)
		{
			for(int i = 0; i < jsonButtons.length(); ++i)
			{
				JSONObject jsonButton = null;
				try
				{
					jsonButton = jsonButtons.getJSONObject(i);
				}
				catch(Exception e)
				{
				}

				if(jsonButton != null)
				{
					String strBtnText = Network.getString(jsonButton, "btn");
					int nBtnID = Network.getInt(jsonButton, "id", 0);

					// The same rules as the click path: text must be non-empty and the id
					// positive, or the button is skipped.
					if((strBtnText != null) && !strBtnText.isEmpty() && (nBtnID > 0))
					{
						Intent btnIntent = new Intent(context, Alarm.class);
						// The action differs for each alarm and button, so these PendingIntents
						// stay distinct even though all use request code 0.
						btnIntent.setAction(m_strBtnActionPrefix + strAlarmID + "_" + nBtnID);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, btnIntent, 0);
						builder.addAction(Network.m_nDefaultSmallIconID, strBtnText, pendingIntent);
					}
				}
			}
		}

		// Show the notification on the lock screen (Android 5.0+)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		// Posting the same alarm id again replaces its earlier notification.
		notificationManager.notify(strAlarmID, 1, builder.build());

		wl.release();
	}
}
