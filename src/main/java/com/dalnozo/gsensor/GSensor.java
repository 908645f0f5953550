/*
 * Accelerometer readings are forwarded to native code as whole milli-g values with a millisecond
 * timestamp. A single static instance is created and registered by Start and unregistered and
 * dropped by Stop, so a repeated Start or Stop does nothing.
 */
package com.dalnozo.gsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GSensor implements SensorEventListener {
	
	private SensorManager m_sensorManager = null;
	private Sensor m_accelerometer = null;
	
	private static GSensor g_instance = null;
	
	/**
	 * Package-private entry points for the shared instance; Start must precede Stop for the
	 * listener to be removed.
	 */
	static void Start(Context ctx) {
		if (g_instance!=null) return;
		g_instance = new GSensor(ctx);
		g_instance.Resume();
	}
	static void Stop() {
		if (g_instance==null) return;
		g_instance.Suspend();		
		g_instance = null;
	}
	
	/**
	 * When no sensor manager is returned, m_accelerometer stays null and Resume and Suspend do
	 * nothing.
	 */
	public GSensor(Context context) {
		m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_accelerometer = null;
		if (m_sensorManager!=null)
			m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	public void Resume() {
        if (m_sensorManager!=null) {
	    	m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
	}

	public void Suspend() {
        if (m_sensorManager!=null) {
	        m_sensorManager.unregisterListener(this);
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Events with fewer than three axes are dropped. For 101.97162, 9.81 m/s^2 gives 1000.33,
		// cast to 1000; the cast truncates toward zero, so -0.5 m/s^2 gives -50. A timestamp of
		// 2,500,000 ns becomes 2 ms.
		if (event.values.length<3)
			return;
		
		// Values in m/s^2 are converted to milli-g; timestamp from ns to ms
		onGSensorData( 
				(int) (event.values[0]*101.97162F),
				(int) (event.values[1]*101.97162F),
				(int) (event.values[2]*101.97162F),
				event.timestamp/1000000);
	}
	
	static native void onGSensorData(int nX, int nY, int nZ, long  timestamp);

}
