/*
 * Checks how Network carries engine requests to the platform. It builds tray notifications from
 * JSON, whose tap and button actions call back into the engine. It sets an exact alarm that starts
 * HealthService, opens URLs in a browser or an in-app WebView, and handles email, calls, SMS,
 * sharing and launching other installed apps. Notifications without an id take
 * Network.m_nNotificationID, which each such post raises by one. Helpers read what a launched
 * HealthActivity started, idle the main looper so sent intents arrive, and collect the engine's
 * action callbacks in log order.
 */
package com.dalnozo.network;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.dalnozo.logger.EngineLog;
import com.dalnozo.logger.HealthBroadcastEvents;
import com.solnezo.healthconnected.HealthActivity;
import com.solnezo.healthconnected.HealthLauncher;
import com.solnezo.healthconnected.HealthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private NotificationManager nm()
	{
		return app.getSystemService(NotificationManager.class);
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HealthActivity activity;

	/**
	 * Launches a fresh HealthActivity and keeps it, so started() reads what that activity
	 * launched.
	 */
	private HealthActivity activity()
	{
		return activity = HealthLauncher.launch().get();
	}

	private Intent started()
	{
		// Returns null once nothing more was started, which the tests use to show a call did
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void trayNotificationFromJson()
	{
		String json = "{\"id\":7,\"title\":\"T\",\"text\":\"X\",\"channelId\":\"c1\",\"channelName\":\"N\",\"playSound\":true,"
				+ "\"actionId\":3,\"actionExtra\":\"e\",\"buttons\":[{\"actionId\":5,\"title\":\"B1\",\"actionExtra\":\"x1\"},"
				+ "{\"actionId\":6,\"title\":\"B2\",\"actionExtra\":\"x2\"}]}";
		Network.showTrayNotification(app, json);
		Notification n = shadowOf(nm()).getNotification(7);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("X", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("c1", n.getChannelId());
		// playSound true gives the channel a sound; the channel with the empty id, used when no
		// channelId is given, has none, as checked later.
		assertNotNull(nm().getNotificationChannel("c1").getSound());
		assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
		// The group key is the package name, a dot and the channel id, so channel c1 gives
		// "<package>.c1".
		assertEquals(app.getPackageName() + ".c1", n.getGroup());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HealthActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(HealthBroadcastEvents.NOTIFICATION_ACTION, tap.getAction());
		// The JSON's actionId and actionExtra travel as extras on the tap intent.
		assertEquals(3, tap.getIntExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 0));
		assertEquals("e", tap.getStringExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA));

		assertEquals("B2", n.actions[1].title);
		// Buttons are sent out of order to show that each carries its own id and extra.
		send(n.actions[1].actionIntent);
		send(n.actions[0].actionIntent);
		assertEquals("[Network.onNotificationAction(6, x2), Network.onNotificationAction(5, x1)]", actions());

		// each notification's tap and buttons carry its own action, updated when posted again
		Network.showTrayNotification(app, "{\"id\":7,\"actionId\":4,\"actionExtra\":\"bp\",\"buttons\":[{\"actionId\":11,\"actionExtra\":\"bp\"}]}");
		Network.showTrayNotification(app, "{\"actionId\":7,\"actionExtra\":\"weight\",\"buttons\":[{\"actionId\":11,\"actionExtra\":\"weight\"}]}");
		// The post above used the counter and raised it by one, so the weight notification has id
		// - 1 and the next post, steps, gets id.
		int id = Network.m_nNotificationID;
		Network.showTrayNotification(app, "{\"actionId\":8,\"actionExtra\":\"steps\"}");
		assertEquals("bp", tapExtra(7));
		assertEquals("steps", tapExtra(id));
		// An older notification's button keeps its own extra after later posts.
		send(shadowOf(nm()).getNotification(id - 1).actions[0].actionIntent);
		send(shadowOf(nm()).getNotification(7).actions[0].actionIntent);
		assertEquals("[Network.onNotificationAction(6, x2), Network.onNotificationAction(5, x1), Network.onNotificationAction(11, weight), Network.onNotificationAction(11, bp)]", actions());

		Network.removeTrayNotification(app, 7);
		assertNull(shadowOf(nm()).getNotification(7));
	}

	private String tapExtra(int id)
	{
		return shadowOf(shadowOf(nm()).getNotification(id).contentIntent).getSavedIntent().getStringExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA);
	}

	private void send(PendingIntent pi)
	{
		try
		{
			// A cancelled PendingIntent fails the test rather than being ignored.
			pi.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			throw new AssertionError(e);
		}
		// Delivery is queued on the main looper, so idling runs it before the log is read.
		idle();
	}

	private String actions()
	{
		ArrayList<String> list = new ArrayList<>();
		for(String line : EngineLog.lines())
			if(line.startsWith("Network.onNotificationAction("))
				list.add(line);
		// Keeps only the action callbacks, in the order they were logged.
		return list.toString();
	}

	@Test
	public void unparsableJsonGivesPlainNotificationUnderCounter()
	{
		int id = Network.m_nNotificationID;
		Network.showTrayNotification(app, "{not json");
		// A post without a usable id takes the counter value and raises the counter by one.
		assertEquals(id + 1, Network.m_nNotificationID);
		Notification n = shadowOf(nm()).getNotification(id);
		assertNull(n.extras.getString(Notification.EXTRA_TITLE));
		assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertNull(n.actions);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HealthActivity.class.getName(), tap.getComponent().getClassName());
		// With no action, a tap only opens HealthActivity and tells the engine nothing.
		assertNull(tap.getAction());

		// ongoing and no actionId: a tap only opens the activity
		Network.showTrayNotification(app, "{\"id\":8,\"ongoing\":true,\"actionId\":0}");
		n = shadowOf(nm()).getNotification(8);
		assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		// An ongoing notification is not auto-cancelled.
		assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertNull(shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertNull(nm().getNotificationChannel("").getSound());
	}

	@Test
	public void timedNotificationStartsServiceAndTellsEngine() throws Exception
	{
		long at = System.currentTimeMillis() + 60000;
		assertTrue(Network.CreateNotificationAt(app, at));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		// A window length of 0 means an exact alarm.
		assertEquals(0, alarm.getWindowLengthMs());
		// Robolectric registers manifest receivers by action alone, so an intent with data never
		// reaches them; deliver it as Android would, to the receiver its manifest filter picks.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's intent is limited to this app's package.
		assertEquals(app.getPackageName(), fired.getPackage());
		// Clearing this means the next started service is the one the receiver starts.
		shadowOf(app).clearStartedServices();
		ResolveInfo to = app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0);
		((BroadcastReceiver)Class.forName(to.activityInfo.name).newInstance()).onReceive(app, fired);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(HealthService.class.getName(), service.getComponent().getClassName());
		assertNotNull(EngineLog.find("AlarmReceiver.OnAlarm("));
	}

	@Test
	public void browserAndWebView()
	{
		// true opens the URL in an external browser through ACTION_VIEW.
		Network.OpenURL(activity(), "https://example.org/a", true);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/a", view.getDataString());
		Network.OpenURL(activity, "", true);
		assertNull(started());

		// false shows the page in a dialog that holds a WebView.
		Network.OpenURL(activity, "https://example.org/b", false);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		WebView web = (WebView)((FrameLayout)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void email() throws Exception
	{
		// FileProvider keeps the folders of the first test that used it
		((java.util.Map<?, ?>)ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		File file = new File(app.getFilesDir(), "report.pdf");
		file.createNewFile();
		String json = "{\"addresses\":[\"a@b.c\"],\"subject\":\"S\",\"body\":\"<b>B</b>\",\"ishtml\":true,"
				+ "\"attachments\":[{\"filename\":\"" + file.getPath() + "\"}]}";
		assertTrue(Network.createEMail(activity(), json));
		// The mail intent arrives wrapped as the chooser's EXTRA_INTENT.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// ishtml true gives the text/html type.
		assertEquals("text/html", mail.getType());
		assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("<b>B</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The file in the files folder is shared as a content URI under the app's FileProvider
		// authority.
		assertEquals("content://com.solnezo.healthconnected.provider/files/report.pdf", uris.get(0).toString());

		// A subject alone or an empty attachment list is refused, while a body alone is enough,
		// and without ishtml the type is text/plain.
		assertFalse(Network.createEMail(activity, "{\"addresses\":[],\"subject\":\"S\"}"));
		assertFalse(Network.createEMail(activity, "{\"attachments\":[]}"));
		assertTrue(Network.createEMail(activity, "{\"addresses\":[],\"attachments\":[],\"body\":\"p\"}"));
		assertEquals("text/plain", ((Intent)started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void phoneSmsAndShare()
	{
		assertTrue(Network.makePhoneCall(activity(), "123"));
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:123", call.getDataString());
		// An empty number is refused.
		assertFalse(Network.makePhoneCall(activity, ""));

		// true opens the messaging app with the text prefilled.
		assertTrue(Network.sendSMS(activity, "456", "hi", true));
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:456", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// false sends through SmsManager, so no activity is started.
		assertTrue(Network.sendSMS(activity, "789", "direct", false));
		assertEquals("789", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("direct", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertNull(started());

		assertTrue(Network.shareApp(activity, "https://x/app", "Share", "Try it"));
		// The share intent also arrives wrapped in a chooser.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://x/app", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Try it", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(Network.shareApp(activity, "", "Share", "Try it"));
	}

	@Test
	public void outsideApps()
	{
		// Before any install, each launcher call finds nothing, returns false or does nothing, and
		// no activity starts.
		assertFalse(Network.openExternalApp(activity(), "com.example.other"));
		assertFalse(Network.CallGoogleDuo(activity));
		Network.CallDoctorsOffice(activity);
		assertNull(started());

		install("com.example.other");
		install("com.google.android.apps.tachyon");
		install("com.caresclix");
		// An installed package is launched through its main activity.
		assertTrue(Network.openExternalApp(activity, "com.example.other"));
		assertEquals("com.example.other", started().getComponent().getPackageName());
		assertTrue(Network.CallGoogleDuo(activity));
		assertEquals("com.google.android.apps.tachyon", started().getComponent().getPackageName());
		Network.CallDoctorsOffice(activity);
		assertEquals("com.caresclix", started().getComponent().getPackageName());
	}

	private void install(String pkg)
	{
		// Registers a launcher activity for the package, so a MAIN and LAUNCHER query limited to
		// that package finds one.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
	}
}
