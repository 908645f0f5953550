/*
 * Bridges a native library, loaded when the class is first used, with Android: it runs as a
 * started and bound service, feeds step-counter readings to native code, keeps itself in the
 * foreground with notifications built from JSON, and schedules background polling. onCreate sets
 * up the native side and registers a local receiver for foreground-activity add and remove
 * broadcasts. onStartCommand passes the timer interval to native code and starts a kiosk watchdog
 * thread. Foreground readings go from SensorListener through a single-thread executor into
 * onSensorData. In background mode, JobScheduler (AlarmManager before Lollipop) wakes
 * StepCounterBackgroundService instead. The static m_bCreated flag lets static senders broadcast
 * only while a created instance is listening.
 */
package com.solnezo.healthconnected;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;
import com.dalnozo.network.Network;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HealthService extends Service
{
	/**
	 * Passed to restartTimer for both START and RESTART commands, so the native side gets 5000 ms
	 * as its minimum background interval.
	 */
	public  static final int TICK_INTERVAL_MILLIS_ACTIVE        = 5000;
	public  static final int TICK_INTERVAL_MILLIS_SUSPENDED     = 60000;
	/**
	 * Shared period of 15 minutes for the sensor job and for the pre-Lollipop repeating alarm;
	 * JobScheduler and AlarmManager both take it in milliseconds.
	 */
	static final int INNER_SENSOR_BACKGROUND_UPDATE_RATE        = 15 * 60 * 1000;   //   15min
	/**
	 * Period of the network job, 60 minutes; that job also requires a network connection.
	 */
	private static final int INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE = 60 * 60 * 1000;   //   60min
	/**
	 * Sleep between kiosk checks, so the app is brought back within about a second of leaving the
	 * foreground.
	 */
	private static final long   KIOSK_INTERVAL					= TimeUnit.SECONDS.toMillis(1);//tempo di 1s per il kioskMode
	private static final int    NOTIFICATION_ID                 = 1;

	/**
	 * Job ids shared with StepCounterBackgroundService, which picks its work by comparing
	 * params.getJobId() against them; stopBackgroundStepCounterPolling cancels both.
	 */
	static final int JOB_ID_SENSOR   = 1;
	static final int JOB_ID_INTERNET = 2;

	/**
	 * Loop flag of the kiosk thread; clearing it ends the thread after its current sleep. A thread
	 * that is no longer m_kioskTimer ends there as well.
	 */
	private  volatile boolean	m_bRunning		= false;
	/**
	 * The current watchdog thread; while it is non-null, startKioskWatchdog starts no second
	 * thread. Setting it to null (onDestroy, ACTION_STOP) makes the running thread exit at its
	 * next loop check.
	 */
	private  volatile Thread	m_kioskTimer	= null;

	public static final String ACTION_START            = "com.solnezo.healthconnected.action.healthservice.START";
	public static final String ACTION_STOP             = "com.solnezo.healthconnected.action.healthservice.STOP";
	public static final String ACTION_ALARM            = "com.solnezo.healthconnected.EMPTY_ALARM";
	public static final String ACTION_RESTART          = "com.solnezo.healthconnected.action.healthservice.RESTART";

	public static final String EXTRA_NOTIFICATION_JSON = "com.solnezo.healthconnected.extra.healthservice.NOTIFICATION_JSON";

	/**
	 * Static and fetched lazily by RegisterSensor or UnregisterSensor; until then it is null, so
	 * UnregisterSensors does nothing.
	 */
	public static volatile SensorManager m_SensorManager = null;

	/**
	 * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
	 */
	private ForegroundActivityReceiver m_ForegroundActivityBroadcastReceiver = null;
	/**
	 * Created on the first RegisterSensor call and reused for every foreground registration, so
	 * unregistering it removes earlier registrations too.
	 */
	private SensorListener  m_SensorListener = null;
	/**
	 * The batched listener of background mode, kept so it can be unregistered.
	 */
	private SensorEventListener m_BackgroundListener = null;

	/**
	 * Released in onDestroy, but only when it is non-null and held.
	 */
	private PowerManager.WakeLock m_wakeLock; 

	/**
	 * Set by AddForegroundActivity; cleared only when RemoveForegroundActivity actually leaves the
	 * foreground. GetServiceState reports it.
	 */
	private boolean m_bInForeground = false;
	/**
	 * Static, so it belongs to the process rather than to an instance: true from the end of
	 * onCreate until onDestroy.
	 */
	private static boolean m_bCreated = false;

	/**
	 * One worker thread delivers sensor records to native code in arrival order. It is null after
	 * onDestroy, and send then drops readings.
	 */
	private ExecutorService m_ServiceCallbackExecutor;

	/**
	 * Handed out by onBind so that clients in the same process can call the service's public
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		HealthService getService() {
			return HealthService.this;
		}
	}

	static
	{
		Log.d("health", "com.solnezo.healthconnected.HealthService.static");
		// The native methods below can only run after this library is loaded; a load failure
		// surfaces as an error when the class is initialized.
		System.loadLibrary( "health" );
	}

	/**
	 * Called first in onCreate, before any other native method of this class.
	 */
	private static native void initHealthService( Context context );

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.str( "HealthService::onBind()" );
        // The same binder instance is returned for every bind.
        return mBinder;
    }

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.str( "HealthService::onUnbind()" );
		return super.onUnbind(intent);
	}

    private final IBinder mBinder = new LocalBinder();


	@Override
	public void onCreate() {
		if ( !(getApplication() instanceof HealthApp) )
			Log.d( "health" , "com.solnezo.healthconnected.onCreate: !(getApplication() instanceof HealthApp)" );

		Logger.str( "HealthService::onCreate()" );
		// Must come before shouldIgnoreBatteryOptimization, areBackgroundOperationsEnabled and the
		// default notification, which all call into native code.
		initHealthService( this );

		if( m_ServiceCallbackExecutor == null )
			m_ServiceCallbackExecutor = Executors.newSingleThreadExecutor();

		// One filter holds both actions, so one receiver handles both foreground-activity add and
		// remove.
		IntentFilter intentFilter = new IntentFilter( HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT );
		intentFilter.addAction( HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT );


		m_ForegroundActivityBroadcastReceiver = new ForegroundActivityReceiver();

		// A registration failure is only logged; the service keeps running but will not react to
		// foreground-activity broadcasts.
		try
		{
			LocalBroadcastManager.getInstance( this ).registerReceiver( m_ForegroundActivityBroadcastReceiver, intentFilter );
		}
		catch ( Exception e )
		{
			Logger.str( "Error in registering foreground activity broadcast receiver" );
		}

		if ( shouldIgnoreBatteryOptimization() )
			ignoreBatteryOptimizations();


		// When native code allows background work, the service goes foreground at once with the
		// default notification.
		if ( areBackgroundOperationsEnabled() )
		{
			startForeground(NOTIFICATION_ID, buildDefaultNotification());
		}

		// Set last, so SendAddForegroundActivityEvent broadcasts only once the receiver is
		// registered.
		m_bCreated = true;
	}


	/**
	 * On Android 6 and later, if the package is not yet exempt from battery optimization, it opens
	 * the system screen that asks the user to exempt it; on older versions it does nothing.
	 */
	private void ignoreBatteryOptimizations()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{//android 6+

			/**
			 check if this app is least ignoring battery optimization settings
			 if not, request to be added
			 */

			Logger.str( "begin battery optimization code (android 6+)" );

			PowerManager powerManager = (PowerManager) getSystemService( POWER_SERVICE );
			if ( powerManager != null )
			{
				String packName = getPackageName();
				Logger.str( "package name = " + (packName != null ? packName : "<null>") );
				if ( packName != null )
				{
					Intent intent = new Intent();

					if ( powerManager.isIgnoringBatteryOptimizations( packName ) )
						Logger.str( "already ignoring battery optimizations" );
					else
					{

						Logger.str( "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" );
						intent.setAction( android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS );
						intent.setData( Uri.parse( "package:" + packName ) );
						// Needed because the activity is started from a service context, not from
						// an activity.
						intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						startActivity( intent );
					}
				}
			}

			Logger.str( "end battery optimization code (android 6+)" );

		}
	}

	@Override
    public void onDestroy()
    {
        Logger.str( "HealthService onDestroy" );

        // The native side is stopped before the notification and receiver are removed.
        stopHealthService();
        stopForeground( true );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( m_ForegroundActivityBroadcastReceiver );

		if ( m_ServiceCallbackExecutor != null )
		{
			// shutdownNow drops queued sensor records that have not yet reached native code.
			m_ServiceCallbackExecutor.shutdownNow();
			m_ServiceCallbackExecutor = null;
		}

		if(m_wakeLock != null && m_wakeLock.isHeld())
			m_wakeLock.release();

		// Together with clearing m_kioskTimer, this ends the watchdog thread after its current
		// one-second sleep.
		m_bRunning      	= false;
		m_kioskTimer    	= null;
		m_bCreated 			= false;

		super.onDestroy();
    }



	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
    	Logger.str( "HealthService::onStartCommand()" );

		// A null intent is what a sticky service gets when the system recreates it; it is handled
		// like ACTION_START.
		String action = ( intent == null ) ? null : intent.getAction();

		Logger.str( "action = \"" + action + "\"" );

		if ( action == null || ACTION_START.equals( action ) )
		{
			restartTimer( HealthService.TICK_INTERVAL_MILLIS_ACTIVE );
			startKioskWatchdog();
		}
		else if (ACTION_STOP.equals( action ))
		{
			// Only stops the kiosk watchdog; the service, its sensors and its jobs keep running.
			m_bRunning = false;
			m_kioskTimer = null;
		}
		else if (ACTION_RESTART.equals(action))
		{
			// Any other action, such as the "alarm" action sent by postAlarm, only logs and falls
			// through to the return.
			restartTimer( HealthService.TICK_INTERVAL_MILLIS_ACTIVE );
			startKioskWatchdog();
		}

		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	private Notification buildDefaultNotification()
	{
		return Network.buildNotification( this, getDefaultNotificationJSON() );
	}

    /**
     * Forwards the interval to native code as the minimum background timer interval; nothing is
     * scheduled on the Java side.
     */
    public void restartTimer(int interval) {
		setMinTimerIntervalInBG( interval );
	}


	// Visible methods
    public void UnregisterSensors()
    {
       Logger.str( "UnregisterSensors" );

        if (m_SensorManager != null) {
            m_SensorManager.unregisterListener(m_SensorListener);
            m_SensorManager.unregisterListener(m_BackgroundListener);
        }
    }

	/**
	 * Only "AndroidStepCounter" is handled, and strDeviceId must be non-null. Foreground mode
	 * delivers readings through m_SensorListener and cancels background polling. Background mode
	 * registers a batched listener and starts the polling jobs or alarm. Each branch first removes
	 * the other mode's listener, so only one mode is active.
	 */
	@SuppressLint("NewApi")
	public void RegisterSensor( String strDeviceId, boolean foreground )
	{

		Logger.str( "RegisterSensor: " + strDeviceId + " " + foreground );

		if (m_SensorManager == null)
			m_SensorManager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );

		if ( m_SensorListener == null )
			m_SensorListener = new SensorListener();

		// The listener object is created even when no SensorManager is available, but nothing is
		// registered.
		if (m_SensorManager == null )
			return;

		if (strDeviceId.equals("AndroidStepCounter"))
		{
			Logger.str("really Register");

			if (foreground)
			{
				Sensor sensor = m_SensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER );
				m_SensorManager.unregisterListener( m_BackgroundListener );
				// The last argument is the maximum report latency in microseconds, here 1000 µs,
				// so readings are delivered almost unbatched.
				m_SensorManager.registerListener( m_SensorListener, sensor, SensorManager.SENSOR_DELAY_UI, 1000 );
				stopBackgroundStepCounterPolling( strDeviceId );
			}
			else
			{
				if ( m_SensorListener != null )
					m_SensorManager.unregisterListener( m_SensorListener );
				m_SensorManager.unregisterListener( m_BackgroundListener );

				// This listener is batched at 450000 µs = 450 s. It is kept, so the next register
				// and the unregister methods here remove it.
				m_BackgroundListener = new SensorEventListener()
				{
					@Override
					public void onSensorChanged( SensorEvent event ) {}

					@Override
					public void onAccuracyChanged( Sensor sensor, int accuracy ) {}

				};
				m_SensorManager.registerListener( m_BackgroundListener, m_SensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER ), SensorManager.SENSOR_DELAY_NORMAL, 450000 );

				// The batched listener's callbacks are empty; background readings reach native
				// code through StepCounterBackgroundService.
				startBackgroundStepCounterPolling( strDeviceId );
			}
		}
		else
		{
			Logger.str("unknown device");
		}
	}

	/**
	 * Removes both listeners from the step counter only and cancels background polling; other
	 * device ids are ignored.
	 */
	public void UnregisterSensor( String strDeviceId )
	{
		Logger.str( "UnregisterSensor:" + strDeviceId );

		if ( m_SensorManager == null )
			m_SensorManager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );

		if ( m_SensorManager == null )
			return;

		if ( strDeviceId.equals( "AndroidStepCounter" ) )
		 {
			Sensor sensor = m_SensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER );
			m_SensorManager.unregisterListener( m_SensorListener, sensor );
			m_SensorManager.unregisterListener( m_BackgroundListener, sensor );

			stopBackgroundStepCounterPolling( strDeviceId );
		 }
	 }

	/**
	 * Undoes startBackgroundStepCounterPolling. Before Lollipop it cancels the alarm, which
	 * matches because the intent has the same component and action and request code 0. From
	 * Lollipop on it cancels both jobs.
	 */
	public void stopBackgroundStepCounterPolling(String strDeviceId) 
	{
		Logger.str( "HealthService::stopBackgroundStepCounterPolling" );

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			AlarmManager alarms = (AlarmManager)getSystemService( Context.ALARM_SERVICE );

			Intent intent = new Intent( this, BackgroundSensorAlarmReceiver.class );
			intent.setAction( "com.dalnozo.UPDATE_SENSOR" );

			PendingIntent alarmIntent = PendingIntent.getBroadcast( this, 0, intent, 0 );

			if ( alarms != null )
				alarms.cancel(alarmIntent);
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE );

			if ( js != null )
			{
				js.cancel( JOB_ID_SENSOR );
				js.cancel( JOB_ID_INTERNET );
			}
		}
	}

	/**
	 * Before Lollipop it replaces any earlier alarm with an inexact repeating one that wakes the
	 * device, first firing 15 minutes from now. From Lollipop on it schedules the sensor job every
	 * 15 minutes and the network job every 60 minutes, both persisted across reboots. Scheduling
	 * an existing job id replaces that job.
	 */
	public void startBackgroundStepCounterPolling(String strDeviceId)
	{
		Logger.str( "HealthService::startBackgroundStepCounterPolling" );

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			AlarmManager alarms = (AlarmManager)getSystemService( Context.ALARM_SERVICE );

			Intent intent = new Intent( this, BackgroundSensorAlarmReceiver.class );
			intent.setAction( "com.dalnozo.UPDATE_SENSOR" );

			PendingIntent alarmIntent = PendingIntent.getBroadcast( this, 0, intent, 0 );

			if ( alarms != null )
			{
				alarms.cancel(alarmIntent);
				alarms.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INNER_SENSOR_BACKGROUND_UPDATE_RATE, INNER_SENSOR_BACKGROUND_UPDATE_RATE, alarmIntent );
			}
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			JobScheduler js = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );

			if ( js != null )
			{
				JobInfo.Builder builder = new JobInfo.Builder( JOB_ID_SENSOR, new ComponentName(this, StepCounterBackgroundService.class) );
				builder.setPeriodic( INNER_SENSOR_BACKGROUND_UPDATE_RATE );
				builder.setPersisted( true );
				js.schedule(builder.build());

				builder = new JobInfo.Builder( JOB_ID_INTERNET, new ComponentName( this, StepCounterBackgroundService.class ) );
				builder.setPeriodic( INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE );
				builder.setPersisted( true );
				builder.setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY );
				// On Android 8 and later the network job also waits until the battery is not low.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
					builder.setRequiresBatteryNotLow( true );

				js.schedule( builder.build() );
			}
		}
	}

	public int GetServiceState()
	{
		return m_bInForeground ? 2 : 1; // 1 - background, 2 - foreground
	}

	/**
	 * The notification id is read from the JSON, with 1 as default; m_bInForeground becomes true
	 * whichever id is used.
	 */
	public void AddForegroundActivity( String notificationJson )
	{
		Logger.str( "HealthService::AddForegroundActivity()" );

		Notification notification = Network.buildNotification( this, notificationJson );
		startForeground( Network.getNotificationID( notificationJson, 1 ), notification );

		m_bInForeground = true;

	}

	/**
	 * If background operations are off, it leaves the foreground and removes the notification.
	 * Otherwise it stays foreground with the default notification, and m_bInForeground stays as it
	 * was.
	 */
	public void RemoveForegroundActivity()
	{
		Logger.str( "HealthService::RemoveForegroundActivity()" );

		if ( !areBackgroundOperationsEnabled() )
		{
			stopForeground( true );
			m_bInForeground = false;
		}
		else
			startForeground( NOTIFICATION_ID, buildDefaultNotification() );  //  Transform into plain foreground service
	}


	/**
	 * Implemented in the "health" library; onSensorData takes a 14-byte record and a flag that is
	 * false for SensorListener and true for the job service.
	 */
	static native boolean areBackgroundOperationsEnabled();
	private static native void    onNotificationAction(int notificationID, String savedNotificationData );
	static native void    onSensorData( byte[] data, int length, boolean real );
	private static native void    stopHealthService();
	private static native boolean shouldIgnoreBatteryOptimization();
	private static native String getDefaultNotificationJSON();
	private static native void setMinTimerIntervalInBG( int minInterval );


	/**
	 * Delivered on the main thread by LocalBroadcastManager; it turns the two broadcast actions
	 * into AddForegroundActivity and RemoveForegroundActivity calls.
	 */
	private class ForegroundActivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( action.equals( HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT ) )
			{
				Logger.str( "HealthService::Receive REGISTER_FOREGROUND_ACTIVITY_INTENT" );

				String notificationJson = intent.getStringExtra( EXTRA_NOTIFICATION_JSON );

				AddForegroundActivity( notificationJson );
			}
			else if ( action.equals( HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT ))
			{
				Logger.str( "HealthService::Receive UNREGISTER_FOREGROUND_ACTIVITY_INTENT" );

				RemoveForegroundActivity();
			}
		}
	}


	class SensorListener implements SensorEventListener
	{

		/**
		 * Packs a big-endian record of char (2 bytes), int (4) and long (8), 14 bytes in all. For
		 * example, 'P', 1234 steps and 5000 ms give bytes 0–1 for 'P', 2–5 for 1234 and 6–13 for
		 * 5000.
		 */
		private void send( final int value, final long timestamp, final char sensor_type )
		{
			if ( m_ServiceCallbackExecutor != null )
			{
				m_ServiceCallbackExecutor.execute( new Runnable()
												   {
													   @Override
													   public void run()
													   {
														   ByteBuffer byteBuff = ByteBuffer.allocate( 14 );
														   byteBuff.putChar( sensor_type ).putInt( value ).putLong( timestamp );
														   onSensorData( byteBuff.array(), 14, false );
													   }

												   }

				);
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
			Logger.str( "SensorListener::onAccuracyChanged" );
		}

		@Override
		public void onSensorChanged( SensorEvent event )
		{
			switch ( event.sensor.getType() )
			{
				case Sensor.TYPE_STEP_COUNTER:
				{
					Logger.str( "Sensor = " + event.sensor + "; value = " + event.values[0] + "; timestamp = " + event.timestamp );
					// The step counter's float value is truncated to int, and the event timestamp
					// is turned from nanoseconds into milliseconds, e.g. 5 000 000 000 ns into
					// 5000.
					send( (int)event.values[0], event.timestamp / 1000000, 'P' );
				}
				break;
				// Linear-acceleration events are ignored without logging.
				case Sensor.TYPE_LINEAR_ACCELERATION:
					break;
				default:
					Logger.str( "Unknown sensor change" );
					break;
			}
		}

	}


	/**
	 * The flag is set before the check, so a START that arrives while a thread is alive keeps that
	 * thread running instead of creating another.
	 */
	private void startKioskWatchdog()
	{
		m_bRunning = true;
		if (m_kioskTimer != null)
			return;

		m_kioskTimer  = new Thread(new Runnable()
		{
			public void run()
			{
				do
				{
					handleKioskMode();
					try
					{
						Thread.sleep(KIOSK_INTERVAL);
					}
					catch (InterruptedException e)
					{
						Logger.str("Kiosk Thread interrupted: 'HealthService'");
					}
				}while(m_bRunning && m_kioskTimer == Thread.currentThread());

				// Cleared so a later start creates a fresh thread, unless a newer thread took its place.
				if (m_kioskTimer == Thread.currentThread())
					m_kioskTimer = null;
			}
		}, "KioskWatchdogThread");

		m_kioskTimer.start();
	}

	private void handleKioskMode()
	{
		// The app is relaunched only while kiosk mode is on and none of its packages is in the
		// foreground.
		if(HealthActivity.isKioskModeActive() && isInBackground())
		{
			Logger.str("KioskMode: detected background, restoring");
			restoreApp();
		}

	}

	private boolean isInBackground()
	{
		boolean isInBackground = true;
		// From Lollipop on, process importance is used; before that, the top activity of the most
		// recent task is used.
		List<String> runningPackages = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getActivePackages() : getActivePackagesCompat();

		if(runningPackages.contains(getApplicationContext().getPackageName()))
		{
			isInBackground = false;
		}

		return isInBackground;
	}

	private List<String> getActivePackagesCompat()
	{
		final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		// Takes the first of at most one running task, which is the task currently in front.
		final ComponentName componentName = taskInfo.get(0).topActivity;
		final List<String> runningPackages = new ArrayList<>(1);
		runningPackages.add(componentName.getPackageName());

		return runningPackages;
	}

	private List<String> getActivePackages() {
		final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		final List<String> activePackages = new ArrayList<>();

		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

		// Collects every package hosted by each process whose importance is IMPORTANCE_FOREGROUND.
		for (final ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				activePackages.addAll(Arrays.asList(processInfo.pkgList));
			}
		}

		return activePackages;
	}

	private void restoreApp()
	{
		Intent i = new Intent( this, HealthActivity.class );
		// Needed to start an activity from the service's context.
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(i);
	}

	@Keep
	public static boolean SendAddForegroundActivityEvent( String notificationJson )
	{
		Logger.str( "HealthService::SendForegroundActivityEvent" );

		if ( HealthApp.getInstance() == null || !m_bCreated )
			return false;

		Intent intent = new Intent( HealthBroadcastEvents.REGISTER_FOREGROUND_ACTIVITY_INTENT );

		intent.putExtra( HealthService.EXTRA_NOTIFICATION_JSON, notificationJson );

		LocalBroadcastManager.getInstance( HealthApp.getInstance() ).sendBroadcast( intent );

		return true;
	}

	/**
	 * Has no m_bCreated check; with no registered receiver, the broadcast simply has no effect.
	 */
	@Keep
	public static void SendRemoveForegroundActivityEvent()
	{
		Logger.str( "HealthService::SendForegroundActivityEvent" );

		Intent intent = new Intent( HealthBroadcastEvents.UNREGISTER_FOREGROUND_ACTIVITY_INTENT );

		LocalBroadcastManager.getInstance( HealthApp.getInstance() ).sendBroadcast( intent );
	}

	/**
	 * milliseconds is an absolute wall-clock time (RTC_WAKEUP), not a delay: currentTimeMillis() +
	 * 60000 fires in one minute. Any earlier alarm with the same intent is cancelled first, so
	 * only one stays pending. When it fires, it starts this service with action "alarm".
	 */
	public static void postAlarm( long milliseconds )
	{
		Context context = HealthApp.getInstance();

		AlarmManager alarmManager = (AlarmManager)context.getSystemService( ALARM_SERVICE );

		Intent intent = new Intent();
		intent.setAction( "alarm" );
		intent.setClass( context, HealthService.class );

		PendingIntent pendingIntent = PendingIntent.getService( context, 0, intent, 0 );

		try
		{
			alarmManager.cancel( pendingIntent );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// From Android 6 on, this form also fires while the device is idle.
				alarmManager.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent );
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact( AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent );
			} else {
				alarmManager.set( AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}
}
