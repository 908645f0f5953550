/*
 * Answers and logs system Bluetooth pairing broadcasts for the app. One receiver is registered on
 * the application context. It logs ACL connect and disconnect events and bond-state changes, and
 * it answers pairing requests only after ChangeState(true). For a PIN request it asks native code
 * for a PIN through onPinRequest and hands the UTF-8 bytes to the device's setPin method, found by
 * reflection. Consent and passkey-confirmation requests are confirmed by reflection one second
 * later on a single-thread scheduler, and only for the address BtRCTransport stored in
 * m_strBondingAddress just before calling createBond.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.annotation.Keep;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BtPinRequestReceiver extends BroadcastReceiver {
    /**
     * Set by the first create call and never cleared, so later create calls register nothing more;
     * ChangeState writes through it, so create has to run first.
     */
    private static BtPinRequestReceiver instance = null;
    /**
     * Starts false, so pairing requests are only logged until ChangeState(true); the ACL and
     * bond-state branches log regardless of this flag.
     */
    private boolean m_bIsEnabled = false;
    /**
     * The device that BtRCTransport bonds last; consent and passkey confirmations are given only
     * to it.
     */
    static volatile String m_strBondingAddress = null;
    /**
     * One worker thread, so delayed confirmations run in the order they were scheduled and
     * onReceive returns without waiting out the delay.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Milliseconds, paired with TimeUnit.MILLISECONDS below: a request that arrives at time t is
     * confirmed at about t + 1000 ms.
     */
    static final int DELAY_FOR_CONSENT_CONFIRMATION = 1000;
    /**
     * Compared with the variant extra of a pairing request; together with
     * PAIRING_VARIANT_PASSKEY_CONFIRMATION it selects the delayed-confirmation path.
     */
    static final int PAIRING_VARIANT_CONSENT = 3;
    /**
     * Used both in the filter built by create and in the last branch of onReceive, so the two must
     * stay the same string.
     */
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final String EXTRA_PAIRING_KEY = "android.bluetooth.device.extra.PAIRING_KEY";
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";

    /**
     * Registering on the application context ties the receiver to the application rather than to
     * the caller's context; a second call still builds a filter but registers nothing.
     */
    public static void create(Context context) {
        Logger.str("BtPinRequestReceiver::create");
        IntentFilter filter = new IntentFilter(ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        if (instance == null) {
            context.getApplicationContext().registerReceiver(instance = new BtPinRequestReceiver(), filter);
        }
    }
    @Keep
    public static void ChangeState(boolean bEnabled)
    {
        Logger.str("BtPinRequestReceiver::" + ((bEnabled == true) ? "Enable()" : "Disable()"));
        instance.m_bIsEnabled = bEnabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action is logged and dropped before any branch is tried.
        if (action == null) {
            Logger.str("BtPinRequestReceiver::onReceive(), action = NULL");
            return;
        }

        Logger.str("BtPinRequestReceiver::onReceive(), action = " + action);

        // The ACL and bond-state branches below only log; getUuids returns the cached service
        // list, which can be null, and that case is logged instead of iterated.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            ParcelUuid[] uuidList = dev.getUuids();
            Logger.str("ACTION_ACL_CONNECTED " + dev.getName() + ", state: " + Utils.bondStateToString(dev.getBondState()));
            if (uuidList != null) {
                for (ParcelUuid pu : uuidList) {
                    Logger.str("UUID found: " + pu.toString());
                }
            } else {
                Logger.str("UUIDs are null");
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_ACL_DISCONNECTED " + dev.getName() + ", state: " + Utils.bondStateToString(dev.getBondState()));
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_ACL_DISCONNECT_REQUESTED " + dev.getName() + ", state: " + Utils.bondStateToString(dev.getBondState()));
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.str("ACTION_BOND_STATE_CHANGED " + dev.getName() + ", state: " + Utils.bondStateToString(dev.getBondState()));
        } else if (ACTION_PAIRING_REQUEST.equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 when the extra is absent; it is logged as "Unknown pairing variant -1" and
            // matches neither the PIN branch nor the confirmation branch.
            int type = intent.getIntExtra(EXTRA_PAIRING_VARIANT, -1);
            Logger.str("BtPinRequestReceiver::pairing request: " +
                    ((type == BluetoothDevice.PAIRING_VARIANT_PIN) ? "PAIRING_VARIANT_PIN" :
                            ((type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) ? "PAIRING_VARIANT_PASSKEY_CONFIRMATION" :
                                    ((type == PAIRING_VARIANT_CONSENT) ? "PAIRING_VARIANT_CONSENT" :
                                            "Unknown pairing variant " + type ))));

            // A missing device ends handling here, while name and address are still logged below
            // even when the receiver is disabled.
            if (device == null) {
                return;
            }
            String name = device.getName();
            String address = device.getAddress();
            Logger.str("name = \"" + name + "\" address = \"" + address + "\"");
           // Disabled means the request gets neither a PIN nor a confirmation from this code.
           if (this.m_bIsEnabled == false) {
                Logger.str("BtPinRequestReceiver::Not enabled");
                return;
            }

           // Native code supplies the PIN; a null result returns without calling setPin. Every
           // reflection failure below is logged and swallowed, so the request is left unanswered
           // by this code.
           if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                try {
                    String pin = onPinRequest(name, address);
                    if (pin == null) {
                        return;
                    }
                    Logger.str("pin received");
                    // setPin is looked up at run time with a byte[] parameter; if the platform
                    // lacks it, NoSuchMethodException is logged.
                    Method setPin = device.getClass().getMethod("setPin", new Class[]{byte[].class});
                    Logger.str("BtPinRequestReceiver: after setPin getMethod");
                    // The PIN is sent as UTF-8 bytes: "1234" becomes the four bytes 0x31 0x32 0x33
                    // 0x34.
                    setPin.invoke(device, new Object[]{ pin.getBytes("UTF-8") });
                    Logger.str("BtPinRequestReceiver: after setPin invoke");
                } catch (UnsupportedEncodingException ex) {
                    Logger.str("[E]BtPinRequestReceiver: UnsupportedEncodingException");
                    ex.printStackTrace();
                } catch (NoSuchMethodException ex) {
                    Logger.str("[E]BtPinRequestReceiver: NoSuchMethodException " + ex.getMessage());
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    // InvocationTargetException wraps whatever setPin itself threw, so the cause's
                    // message is logged when there is one.
                    if (ex.getCause() != null) {
                        Logger.str("[E]BtPinRequestReceiver: InvocationTargetException " + ex.getCause().getMessage());
                        ex.getCause().printStackTrace();
                    } else {
                        Logger.str("[E]BtPinRequestReceiver: InvocationTargetException " + ex.getMessage());
                        ex.printStackTrace();
                    }
                } catch (IllegalAccessException ex) {
                    Logger.str("[E]BtPinRequestReceiver: IllegalAccessException " + ex.getMessage());
                    ex.printStackTrace();
                }
           }
            // The equals call is false while m_strBondingAddress is still null, so nothing is
            // confirmed before doPair has run once; confirmation requests from any other device
            // get no automatic reply.
            if ((type == PAIRING_VARIANT_CONSENT || type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) && address.equals(m_strBondingAddress)) {
                // Confirm the pairing that the app asked for after a short delay.
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The primitive boolean.class matches the
                            // setPairingConfirmation(boolean) signature, and the true passed below
                            // is boxed and unboxed by invoke.
                            Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                            Logger.str("BtPinRequestReceiver: after setPairingConfirmation getMethod");
                            // Runs on the executor thread using the device captured from the
                            // intent, about one second after the request.
                            setPairingConfirmation.invoke(device, true);
                            Logger.str("BtPinRequestReceiver: after setPairingConfirmation invoke");
                        } catch (NoSuchMethodException ex) {
                            Logger.str("[E]BtPinRequestReceiver: NoSuchMethodException " + ex.getMessage());
                            ex.printStackTrace();
                        } catch (InvocationTargetException ex) {
                            if (ex.getCause() != null) {
                                Logger.str("[E]BtPinRequestReceiver: InvocationTargetException " + ex.getCause().getMessage());
                                ex.getCause().printStackTrace();
                            } else {
                                Logger.str("[E]BtPinRequestReceiver: InvocationTargetException " + ex.getMessage());
                                ex.printStackTrace();
                            }
                        } catch (IllegalAccessException ex) {
                            Logger.str("[E]BtPinRequestReceiver: IllegalAccessException " + ex.getMessage());
                            ex.printStackTrace();
                        }

                    }
                }, DELAY_FOR_CONSENT_CONFIRMATION, TimeUnit.MILLISECONDS);
            }
        } else {
            Logger.str(action);
        }
    }
    /**
     * Implemented in native code; the returned string is the PIN to send, and null means no PIN is
     * sent.
     */
    static native String onPinRequest(String name, String address);

}
