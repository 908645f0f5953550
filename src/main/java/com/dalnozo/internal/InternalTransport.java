/*
 * Acts as the connection layer for the built-in devices found by InternalDiscovery, keyed by the
 * address string passed to connect(). Step counter addresses only get a delayed onConnected. The
 * pulse camera address starts a PulseCamera whose averaged RGB frames are packed into ints and
 * sent through onRead. The heart-rate address registers with SamsungHRM and forwards readings the
 * same way. setListener() must be called first, as every native callback takes the stored listener
 * pointer.
 */
package com.dalnozo.internal;

import android.content.Context;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class InternalTransport {

    long m_nListenerPtr = 0;
    Context mContext = null;
    /**
     * Remembered so disconnect() knows which resource to release; it is set even when connect()
     * returns early.
     */
    private String inputAddress = null;
    private PulseCamera pulseCamera = null;
    private SamsungHRM samsungHRM = null;

    public static InternalTransport create(Context c) { return new InternalTransport(c); }
    private InternalTransport(Context c) { mContext = c; }

    // native methods
    private static native void onRead(long listener, byte[] buffer, int length);
    private static native void onConnected(long listener);
    private static native void onDisconnected(long listener);
    private static native void onPairResult(long listener, boolean p);

    public void setListener(long l) { m_nListenerPtr = l; }

    public void connect(String address) {
        Logger.str("Internal connect");

        inputAddress = address;

        // Without a listener connect() returns without creating anything or calling back.
        if (m_nListenerPtr == 0) {
            return;
        }

        // the step counters report onConnected() once, 10ms after connect()
        if (address.equals("FF:FF:FF:FF:FF:FF") || address.equals("FF:FF:FF:FF:FF:FE")) { // Step counter
            // Each Timer owns a thread; cancelling it from inside the task ends that thread after
            // the one run.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onConnected(m_nListenerPtr);
                    timer.cancel();
                }
            }, 10);
        } else if (address.equals("FF:FF:FF:FF:FF:FD")) { // Pulse camera
            Logger.str("Connecting Internal Pulse Camera");
            // Connection success comes later, from the camera thread, once the camera has opened
            // or failed.
            pulseCamera = new PulseCamera(mContext, new PulseCamera.Listener() {
                @Override
                public void onCameraInitialised(boolean success) {
                    Logger.str("InternalTransport::OnCameraInitialised");
                    if (success) {
                        onConnected(m_nListenerPtr);
                    } else {
                        onDisconnected(m_nListenerPtr);
                    }
                }

                @Override
                public void onNewData(double[] rgb) {
                    // multiply by 10^5 to keep 5 decimal places, then truncate to int
                    int r = (int) (rgb[0] * Math.pow(10, 5));
                    int g = (int) (rgb[1] * Math.pow(10, 5));
                    int b = (int) (rgb[2] * Math.pow(10, 5));

                    // Example: an average red of 123.456789 becomes 12345678; the three ints fill
                    // 12 bytes in ByteBuffer's default big-endian order, red then green then blue.
                    byte rgbBytes[] = new byte[12];

                    ByteBuffer.wrap(rgbBytes, 0, rgbBytes.length).putInt(r).putInt(g).putInt(b);

                    onRead(m_nListenerPtr, rgbBytes, rgbBytes.length);
                }
            });
        } else if (address.equals("Samsung HRM sensor")) {
            samsungHRM = new SamsungHRM();

            // A separate init() on this new instance; any status other than Available is reported
            // as a disconnect.
            SamsungHRM.Status status = samsungHRM.init(mContext);
            if (status == SamsungHRM.Status.Available) {
                samsungHRM.connect(new SamsungHRM.Listener() {
                    @Override
                    public void onNewData(double heartRate) {
                        // multiply by 10^2 to keep 2 decimal places, then truncate to int
                        int heartRateInt = (int) (heartRate * Math.pow(10, 2));

                        // Example: a heart rate of 72.345 becomes 7234, sent as 4 big-endian
                        // bytes.
                        byte heartRateBytes[] = new byte[4];

                        ByteBuffer.wrap(heartRateBytes, 0, heartRateBytes.length).putInt(heartRateInt);

                        onRead(m_nListenerPtr, heartRateBytes, heartRateBytes.length);
                    }
                });

                onConnected(m_nListenerPtr);
            } else {
                onDisconnected(m_nListenerPtr);
            }
        }
    }

    public void disconnect() {
        Logger.str("Internal transport disconnect");

        // release the sensor / camera prepared in connect()
        if ("FF:FF:FF:FF:FF:FD".equals(inputAddress)) {
            if (pulseCamera != null) {
                pulseCamera.disconnect();
                pulseCamera = null;
            }
        } else if ("Samsung HRM sensor".equals(inputAddress)) {
            if (samsungHRM != null) {
                samsungHRM.disconnect();
                samsungHRM = null;
            }
        }

        // onDisconnected is sent 10 ms later for any address, including ones connect() did not
        // handle.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onDisconnected(m_nListenerPtr);
                timer.cancel();
            }
        }, 10);
    }

    public void pair(String address) {
        Logger.str("Internal pair");

        // Only these four addresses get a pair result. Any other address produces no callback.
        if (address.equals("FF:FF:FF:FF:FF:FF") || address.equals("FF:FF:FF:FF:FF:FE") || address.equals("FF:FF:FF:FF:FF:FD") || address.equals("Samsung HRM sensor")) {
            if (address.equals("FF:FF:FF:FF:FF:FF")) {
                Logger.str("AndroidStepCounter");
            } else if (address.equals("FF:FF:FF:FF:FF:FD")) {
                Logger.str("AndroidPulseCamera");
            } else if (address.equals("FF:FF:FF:FF:FF:FE")) {
                Logger.str("AndroidAccelerometerStepCounter");
            } else {
                Logger.str("Samsung HRM sensor");
            }

            // With a listener pointer of 0 the pair result is not sent.
            if (m_nListenerPtr != 0) {
                onPairResult(m_nListenerPtr, true);
            }
        }
    }
}
