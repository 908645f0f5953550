/*
 * Runs the two jobs that HealthService schedules. The sensor job registers for the step counter at
 * the fastest rate, sends the first reading to native code marked as real, unregisters and
 * finishes. The network job forces a connection, asks native code to disconnect and send after 5
 * s, and finishes after 20 s. onStopJob undoes both: it unregisters the sensor, disconnects and
 * drops pending handler callbacks.
 */
package com.solnezo.healthconnected;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;

public class StepCounterBackgroundService extends JobService implements SensorEventListener 
{
	/**
	 * Delay in ms before forceDisconnectAndSend in the network job.
	 */
	private static final int DISCONNECT_DELAY = 5000;
	/**
	 * Delay in ms before the network job reports itself finished.
	 */
	private static final int JOB_FINISHED_NOTIFICATION_DELAY = 20000;
 
    private JobParameters mParameters;
    /**
     * Bound to the thread that creates the service, so delayed callbacks run there.
     */
    private Handler mHandler = new Handler();
	/**
	 * Once set, later sensor events are ignored, so only one reading is sent and jobFinished runs
	 * once.
	 */
	private boolean mDataReceived = false;

	static native void forceConnect();
	static native void forceDisconnect();
	static native void forceDisconnectAndSend();

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (!mDataReceived)
		{
			Logger.str( "StepCounterBackgroundService::onSensorChanged()" );
			Logger.str( "Sensor = " + event.sensor + "; value = " + event.values[0] + "; timestamp = " + event.timestamp );
			ByteBuffer byteBuff	= ByteBuffer.allocate( 14 );
			// Same 14-byte layout as HealthService.SensorListener.send, but sent directly on the
			// callback thread with real set to true.
			byteBuff.putChar('P').putInt( (int)event.values[0]).putLong( event.timestamp /1000000 );
			HealthService.onSensorData( byteBuff.array(), 14, true );
			mDataReceived = true;
			((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
			// false: the job succeeded and needs no retry; the periodic schedule starts the next
			// run.
			jobFinished( mParameters, false );
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) 
	{
		Logger.str( "StepCounterBackgroundService::onStartJob(" + params.getJobId() + ")" );
		mParameters = params;

        if ( params.getJobId() == HealthService.JOB_ID_SENSOR )
		{
	    	SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			if (sensorManager != null)
			{
				try
				{
					Sensor stepSensor = sensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER );
					// If no sensor event arrives, the job is not finished from here. Without a step
					// counter nothing is registered and the job ends at once.
					if ( !sensorManager.registerListener( this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST ) )
						jobFinished( params, false );
				}
				catch ( IllegalStateException e )
				{
					Logger.err( "InvalidStateException" );
				}
			}
		}
		else if ( params.getJobId() == HealthService.JOB_ID_INTERNET )
		{
			forceConnect();
			mHandler.postDelayed( new Runnable() { @Override public void run() { forceDisconnectAndSend(); } }, DISCONNECT_DELAY );
			mHandler.postDelayed( new Runnable() { @Override public void run() { jobFinished( params, false ); } }, JOB_FINISHED_NOTIFICATION_DELAY );
		}

        // true tells the system the work goes on asynchronously until jobFinished is called.
        return true;
	}

	@Override
	public boolean onStopJob(JobParameters parameters) 
	{
		Logger.str( "StepCounterBackgroundService::onStopJob()" );
    	SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null)
        	sensorManager.unregisterListener(this);

		if ( mHandler != null )
		{
			// Runs for either job id, so it also disconnects after a sensor job.
			forceDisconnect();
			mHandler.removeCallbacksAndMessages( null );
		}

		try
		{
			Thread.sleep(100);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// true asks the system to reschedule the stopped job.
		return true;
	}

}
