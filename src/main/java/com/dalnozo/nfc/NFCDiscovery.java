/*
 * Reports NFC tags to native code as discovered devices, using the native handle passed to start
 * in every callback. The constructor registers a local broadcast receiver for the tag action that
 * NFCManager defines. start opens a 250 ms window on a shared executor; when the window ends, the
 * executor reports any saved tag and calls stop, which sends onDiscoveryFinished once. Tags
 * arriving while discovery is active are reported at once; otherwise they wait in
 * m_FoundDeviceMap, which is locked on itself because the receiver and the executor both use it.
 */
package com.dalnozo.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery {
    public static final int MILLISECONDS_TO_SEARCH = 250;
    /**
     * This single thread is static, so timeout tasks from every instance run one after another on
     * it.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    Context mContext = null;
    private NFCEventReceiver nfcReceiver = null;
    private long m_nNativeDiscovery = 0;
    boolean m_bDiscoveryActive = false;
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    /**
     * Keyed by device name, and every tag is named "NFC", so the map holds at most one entry and a
     * later tag replaces an earlier one.
     */
    HashMap<String ,String > m_FoundDeviceMap = null;

    public static native void onDeviceFound(long nativeDiscovery, String deviceName, String deviceAddress);

    public static native void onDiscoveryFinished(long nativeDiscovery);

    public NFCDiscovery(Context context)
    {
        Logger.str("NFCDiscovery");

        this.mContext = context;
       
        nfcReceiver = new NFCEventReceiver();
        // Register local broadcast receiver from NFC adapter.
        IntentFilter filter = new IntentFilter(NFCManager.INTENT_TAG_DISCOVERED);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(nfcReceiver, filter);

        m_FoundDeviceMap = new HashMap<String, String >();
        m_FoundDeviceMap.clear();
    }

    public static NFCDiscovery create(Context context){
        boolean isNFC = NFCManager.isNFCAvailable(context); 
        Logger.str("NFCDiscovery::create: NFC available? " + (isNFC? "YES" : "NO"));   
        
        // Returns null when the package manager reports no NFC feature, so callers must check
        // before use.
        return isNFC? new NFCDiscovery(context) : null;           
    }

    public boolean start(long nativeDiscovery) {
        Logger.str("NFC discovery start");

        m_nNativeDiscovery = nativeDiscovery;
        m_bDiscoveryActive = true;

        // Cancelling the earlier timeout first means a repeated start restarts the 250 ms window
        // instead of leaving two pending tasks.
        cancelTimeoutTask();

        // After the search window, report devices saved while discovery was inactive and finish.
        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (m_FoundDeviceMap) {
                    for (Map.Entry<String, String> entry : m_FoundDeviceMap.entrySet()) {
                        Logger.str("Device found: " + entry.getKey());
                        onDeviceFound(m_nNativeDiscovery, entry.getKey(), entry.getValue());
                    }

                    m_FoundDeviceMap.clear();
                }

                // stop reports the finish only if discovery is still active, so if stop already
                // ran this call does nothing.
                stop();
            }
        }, MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);
        
        return true;
    }

    public synchronized void stop() {
        Logger.str("NFC discovery finish");

        // The flag means onDiscoveryFinished is sent at most once until the next start sets it
        // again.
        if (m_bDiscoveryActive) {
            m_bDiscoveryActive = false;

            cancelTimeoutTask();
            
            onDiscoveryFinished(m_nNativeDiscovery);
        }
    }
    
    private synchronized void cancelTimeoutTask() {
        if (m_discoveryTimeoutTaskFuture != null) {
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            // purge removes the cancelled task from the shared executor's queue right away.
            executor.purge();
        }
    }
   

    // Our handler for received Intents. This will be called whenever
    // an Intent with an action corresponding to the IntentFilter is broadcasted.
    public class NFCEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.str("Discovery broadcast: " + intent.getAction());
            if (NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction())) 
            {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag == null) {
                    Logger.str("ERROR = null tag");
                    return;
                }

                                
                // IDs shorter than 8 bytes are zero-padded: a 4-byte ID fills bytes 0 to 3 and
                // leaves bytes 4 to 7 zero, so the address always encodes 8 bytes.
                byte[] IDm = NFCManager.FormTagID(tag); 
                tag.getTechList();
                String device_name = "NFC";
                String device_address = "NFC:" + Logger.bytesToHexNoSpaces(IDm);
                Logger.str("NFC Device found: name = " + device_name + "; Address = "+device_address);
                
                // An inactive discovery keeps the tag until the next start's timeout reports it.
                if(m_bDiscoveryActive) {
                    Logger.str("Notify device");
                    onDeviceFound(m_nNativeDiscovery, device_name, device_address);
                }
                else
                {
                    Logger.str("Save device");
                    synchronized (m_FoundDeviceMap) {
                        m_FoundDeviceMap.put(device_name, device_address);
                    }
                }
            }

             
        }
    }


}
