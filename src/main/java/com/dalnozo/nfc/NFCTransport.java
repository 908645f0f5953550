/*
 * Links native code to one NFC tag, chosen by an address string, and relays command and answer
 * exchanges with it. connect registers a local broadcast receiver and stores the target address.
 * When a forwarded tag's address matches, the tag is kept and the listener gets onConnected. write
 * sends a command through the tag's NfcF or NfcA technology and schedules onRead 10 ms later on a
 * shared executor. disconnect unregisters the receiver and schedules onDisconnected, which clears
 * the tag state. Every native callback needs a nonzero pointer from setListener.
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

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCTransport
{
    /**
     * This static pool of three threads is shared by all instances and runs the delayed read and
     * disconnect callbacks.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    private Context m_Context = null;
    private long m_nListenerPtr = 0;
    private NFCEventReceiver m_nfcReceiver = null;
    private boolean m_bTransportActive = false;
    private Tag m_tag = null;
    private String m_strTargetAddress = null;
    /**
     * Holds the padded 8-byte ID of the last tag the receiver saw, whether or not that tag matched
     * the target.
     */
    private byte[] m_IDm;
    public final static int SMALL_WAITING_TIME = 10;
    private ScheduledFuture m_notifyDataTimerTaskFuture = null;
    private ScheduledFuture m_disconnectTimeoutTaskFuture = null;

	public static native void onDisconnected(long ptr);

    public static native void onConnected(long ptr);

    public static native void onRead(long ptr, byte[] buffer, int length);

    private NFCTransport(Context context)
    {
        m_Context = context;
        m_nfcReceiver = new NFCEventReceiver();
    }

    public static NFCTransport create(Context context) {
        return NFCManager.isNFCAvailable(context) ? new NFCTransport(context) : null;
    }

    public void setListener(long listenerPtr)
    {
        m_nListenerPtr = listenerPtr;
    }

    public synchronized void connect(String addr)
    {
        Logger.str("NFC connect");

        // Register local broadcast receiver for the tags that HealthActivity forwards, until
        // disconnect.
        if (!m_bTransportActive)
            LocalBroadcastManager.getInstance(m_Context).registerReceiver(m_nfcReceiver, new IntentFilter(NFCManager.INTENT_TAG_DISCOVERED));

        m_bTransportActive = true;
        m_strTargetAddress = addr;
    }

    public void disconnect()
    {
        m_bTransportActive = false;
        LocalBroadcastManager.getInstance(m_Context).unregisterReceiver(m_nfcReceiver);

        cancelTimerTask(m_disconnectTimeoutTaskFuture);

        // onDisconnected runs 10 ms later on an executor thread and clears the tag, ID and, unless
        // connect was called again meanwhile, the address.
        m_disconnectTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                onDisconnected();
            }
        }, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }

    public synchronized void write(byte[] buffer)
    {
        // Commands are dropped without notice until a matching tag has arrived after connect.
        if(!m_bTransportActive || m_tag == null)
            return;
        else
        {
            SendCmd(buffer);
        }
    }

    public void SendCmd(byte[] buffer)
    {
        String tagTech[] = m_tag.getTechList();

        byte[] receivedData = new byte[1];
        receivedData[0] = 0;


        // Each tech entry is checked, so a tag that lists both NfcF and NfcA gets the command
        // twice and keeps the answer of whichever comes later in its list. If it lists neither,
        // the single zero byte stands as the answer.
        for(String tech: tagTech) {

            if(tech.contains("NfcF")) {
                INFCTag nfcFTag = new NfcFTag(m_tag);
                receivedData = nfcFTag.Transceive(buffer);
            }

            if(tech.contains("NfcA")) {
                INFCTag nfcATag = new NfcATag(m_tag);
                receivedData = nfcATag.Transceive(buffer);
            }
        }

        Logger.str("NFC answer = " + Logger.bytesToHex(receivedData));
        // Cancelling the pending notification means that when two answers arrive within 10 ms,
        // only the later one is delivered.
        cancelTimerTask(m_notifyDataTimerTaskFuture);
        m_notifyDataTimerTaskFuture = executor.schedule(new NotifyDataTimerTask(receivedData), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
    }

    private void onConnected()
    {
        Logger.str("NFC onConnected: listener = " + m_nListenerPtr);

        if( m_nListenerPtr != 0 && m_bTransportActive)
        {
            onConnected(m_nListenerPtr);
        }
    }

    private synchronized void onDisconnected()
    {
        Logger.str( "NFC onDisconnected: listener = " + m_nListenerPtr );

        // Cancelling the pending read keeps an answer from reaching native code after the
        // disconnect report.
        cancelTimerTask(m_notifyDataTimerTaskFuture);
        cancelTimerTask(m_disconnectTimeoutTaskFuture);

        m_tag = null;
        if (!m_bTransportActive)
            m_strTargetAddress = null;
        m_IDm = null;

        if( m_nListenerPtr != 0 )
        {
            onDisconnected(m_nListenerPtr);
        }
    }

    private synchronized void cancelTimerTask(ScheduledFuture timerTaskFuture) {
        if (timerTaskFuture != null) {
            timerTaskFuture.cancel(false);
            // The identity comparison decides which field to clear. A future that matches neither
            // field is still cancelled, but both fields stay as they are.
            if (timerTaskFuture == m_disconnectTimeoutTaskFuture)
                m_disconnectTimeoutTaskFuture = null;
            else if (timerTaskFuture == m_notifyDataTimerTaskFuture)
                m_notifyDataTimerTaskFuture = null;
            executor.purge();
        }
    }

    private void onRead(byte dataReceived[])
    {
            ByteBuffer data = null;

            // A one-byte answer is treated as the failure result from the tag classes, so it
            // always goes on as a single zero byte, even when the tag really sent one nonzero
            // byte.
            if(dataReceived.length == 1)
            {
                Logger.str("error package");
                data = ByteBuffer.allocate(1);
                data.put((byte)0);
            }
            else
            {
                data = ByteBuffer.allocate(dataReceived.length);
                System.arraycopy(dataReceived, 0, data.array(), 0, dataReceived.length);
            }
            Logger.str( "NFCTransport::OnRead() size = " + data.array().length + ", bytes = " + Logger.bytesToHex(data.array()));

            if(m_nListenerPtr != 0 && m_bTransportActive)
            {
                onRead(m_nListenerPtr, data.array(), data.array().length);
            }
    }

    public class NFCEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.str("TransportBroadcast: " + intent.getAction());

            if (NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction()))
            {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                String tagTech[] = tag.getTechList();

                for(String tech: tagTech)
                {
                    Logger.str( "Tech found: " + tech);
                }
                
                m_IDm = NFCManager.FormTagID(tag);
                String device_address = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);
                
                Logger.str("m_bTransportActive = " + m_bTransportActive);
                // The tag counts only if its formed address, "NFC:" followed by the hex of the
                // padded ID, equals the address given to connect.
                if(m_bTransportActive && device_address.compareTo(m_strTargetAddress) == 0)
                {
                    m_tag = tag;
                    onConnected();
                }
              }
        }
    }


    /**
     * Carries one answer from SendCmd to onRead on an executor thread.
     */
    public class NotifyDataTimerTask implements Runnable {

        public byte data[] = null;

        protected NotifyDataTimerTask(byte[] data)
        {
            this.data = data;
        }


        @Override
        public void run() {
            onRead(data);
        }
    }
}
