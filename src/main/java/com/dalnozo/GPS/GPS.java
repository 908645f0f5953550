package com.dalnozo.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GPS implements LocationListener
{
	private final Context 			m_context;
	/**
	 * Volatile because stop() may clear it from a different thread than the one delivering
	 * location callbacks.
	 */
	private volatile long 			m_nListenerPtr = 0;
	private LocationManager      	m_locationManager = null;
	private int[]					m_locationInts;
	private Location 				m_bestLocation = null;
	private Handler					m_handler;
	private static int				MIN_TIME_DIFF = 1000 * 60;	// 1 min
	/**
	 * Integer.MIN_VALUE, sent when a fix lacks altitude, speed or accuracy.
	 */
	private static int 				N_INVALID_LOCATION_VALUE = 0x80000000;

	public final static GPS create(Context context)
	{
	    return new GPS(context);
	}

	public void setListener(long nNativeListenerPtr)
	{
		m_nListenerPtr = nNativeListenerPtr;
	}

	public GPS(Context context)
    {
		m_context  = context;
    	m_locationInts = new int[5];
		m_handler = new Handler(Looper.getMainLooper());
	}

	public boolean start()
	{
		if (m_context == null)
		{
			return false;
		} 

		// Location updates are requested from the main looper, so callbacks arrive on the main
		// thread.
		m_handler.post(new Runnable() {
			public void run()
			{
		    	doStart();
			}});
		return true;
    }

	private synchronized void doStart()
	{
		m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
		if (m_locationManager != null)
		{
			// always register GPS followed by Network !
	        m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	        m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	public synchronized void stop()
    {
		// Cleared first so any callback already queued is dropped rather than sent to a released
		// native listener.
		m_nListenerPtr = 0;
		m_handler.removeCallbacksAndMessages(null);
		m_bestLocation = null;
		if (m_locationManager != null) 
		{
		    m_locationManager.removeUpdates(this);
			m_locationManager = null;
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location)
	{
		if (m_nListenerPtr == 0)
		{
			return;
		}

		if (location != null) 
		{
			if (m_bestLocation == null || isBetterLocation(location, m_bestLocation)) 
			{
				m_bestLocation = location;
				// Fixed-point values: microdegrees for lat/lon (47.3769 becomes 47376900),
				// millimetres for altitude and accuracy, mm/s for speed. The same array is reused
				// for each report.
				m_locationInts[0] = (int)(location.getLatitude() * 1E6);
				m_locationInts[1] = (int)(location.getLongitude() * 1E6);
				m_locationInts[2] = location.hasAltitude() ? (int)(location.getAltitude() * 1000.0) : N_INVALID_LOCATION_VALUE;
				m_locationInts[3] = location.hasSpeed() ? (int)(location.getSpeed() * 1000.0F) : N_INVALID_LOCATION_VALUE;
				m_locationInts[4] = location.hasAccuracy() ? (int)(location.getAccuracy() * 1000.0F) : N_INVALID_LOCATION_VALUE;
				onLocation(m_nListenerPtr, m_locationInts);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  * @return true if the new Location is better than the current one
	  */
	private boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
		if (currentBestLocation == null) 
		{
			// A new location is always better than no location
			return true;
		}

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > MIN_TIME_DIFF;
	    boolean isSignificantlyOlder = timeDelta < -MIN_TIME_DIFF;
	    boolean isNewer = timeDelta > 0;

	   // If it's been more than a minute since the current location, use the new location
	   if (isSignificantlyNewer) 
	   {
		   return true;
	   }

	   // If the new location is more than a minute older, it must be worse
	   if (isSignificantlyOlder) 
	   {
		   return false;
	   }

	   // Check whether the new location fix is more or less accurate
	   int nAccuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
	   boolean isMoreAccurate = nAccuracyDelta < 0;
	   boolean isSignificantlyLessAccurate = nAccuracyDelta > 200;
	   boolean isLessAccurate = nAccuracyDelta > 0;

	   // Check if the old and new location are from the same provider
	   boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	   // Determine location quality using a combination of timeliness and accuracy
	   if (isMoreAccurate) 
	   {
		   return true;
	   } 
	   
	   if (isNewer && !isLessAccurate) 
	   {
		   return true;
	   }
	   
	   if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
	   {
		   return true;
	   }

	   return false;
	}

	private boolean isSameProvider(String provider1, String provider2) 
	{
	    if (provider1 == null) 
	    {
	      // Two null providers count as the same provider.
	      return provider2 == null;
	    }
	    
	    return provider1.equals(provider2);
	}

	private static native void onLocation(long nListenerInt, int[] locationInts);
}
