/*
 * Wraps the Samsung sensor extension SDK to detect a heart-rate sensor and stream its readings.
 * init() must run first: it creates the extension and sensor manager and returns a Status.
 * connect() and disconnect() reuse those objects and pick the sensor type with the same feature
 * test, so the listener is removed from the sensor it was added to. Incoming events go to a single
 * Listener, which disconnect() clears.
 */
package com.dalnozo.internal;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;
import com.dalnozo.logger.Logger;

public class SamsungHRM implements SsensorEventListener {

    /**
     * Outcome of init(): a usable sensor, a SecurityException from the SDK, or anything else.
     */
    enum Status {
        Available, PermissionRequired, Unavailable;
    }

    interface Listener {
        void onNewData(double heartRate);
    }

    private SsensorExtension mSensorExtension = null;
    private SsensorManager mSensorManager = null;
    private Listener mListener = null;

    public SamsungHRM() {}

    // the HRM sensor is looked up as feature / sensor type 2 first, then 3
    Status init(Context context) {
        try {
            mSensorExtension = new SsensorExtension();
            mSensorExtension.initialize(context);
            mSensorManager = new SsensorManager(context, mSensorExtension);

            if(mSensorExtension.isFeatureEnabled(2)) {
                Logger.str("Samsung HRM sensor exists in system");
                return Status.Available;
            } else if (mSensorExtension.isFeatureEnabled(3)) {
                Logger.str("Samsung HRM sensor exists in system");
                return Status.Available;
            }
        } catch (SsdkUnsupportedException e) {
            Logger.str("Samsung sensors are unavailable");
            return Status.Unavailable;
        } catch (IllegalMonitorStateException e) {
            // An already initialized extension is only logged; with no return here it ends as
            // Unavailable below.
            Logger.str("Samsung sensors extension is already initialized");
        } catch (SecurityException e) {
            // mSensorManager may still be null here, in which case a later connect() returns
            // false.
            return Status.PermissionRequired;
        }

        return Status.Unavailable;
    }
    boolean connect(final Listener listener){
        // False when init() did not get as far as creating both objects, or when no listener is
        // given; nothing is registered then.
        if(mSensorExtension != null && mSensorManager != null && listener != null) {
            mListener = listener;
            if(mSensorExtension.isFeatureEnabled(2)) {
                Ssensor hrmSensor = mSensorManager.getDefaultSensor(2);
                // The listener is stored before registering, so the first event already has
                // somewhere to go.
                mSensorManager.registerListener(this, hrmSensor, 0);
            }
            else if (mSensorExtension.isFeatureEnabled(3)) {
                Ssensor hrmSensor = mSensorManager.getDefaultSensor(3);
                mSensorManager.registerListener(this, hrmSensor, 0);
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    boolean disconnect() {
        // Cleared first, so any event arriving during unregistration is dropped by
        // OnSensorChanged.
        mListener = null;
        if (mSensorExtension != null && mSensorManager != null) {
            if(mSensorExtension.isFeatureEnabled(2)) {
                Ssensor hrmSensor = mSensorManager.getDefaultSensor(2);
                mSensorManager.unregisterListener(this, hrmSensor);
            }
            else if (mSensorExtension.isFeatureEnabled(3)) {
                Ssensor hrmSensor = mSensorManager.getDefaultSensor(3);
                mSensorManager.unregisterListener(this, hrmSensor);
            }
            else{
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public void OnSensorChanged(SsensorEvent event) {
        // Only the first value of the event is passed on; events with no values are ignored.
        if (mListener != null && event.values.length > 0)
            mListener.onNewData(event.values[0]);
    }

    @Override
    public void OnAccuracyChanged(Ssensor sensor, int accuracy) {
        Logger.str("SamsungHRM: accuracy changed " + accuracy + ", do nothing");
    }
}
