/*
 * Speaks text messages with the Android TextToSpeech engine inside a started service. Callers use
 * sayText, which sends a local broadcast; the receiver registered in onCreate speaks the message
 * at once if the engine is ready. Starting the service with a message in KEY_MESSAGE builds a
 * fresh engine and queues that message until onInit reports success. At that point the queued
 * messages are spoken, and m_enabled lets the receiver speak directly. If speaking directly fails,
 * the receiver restarts the service with the message, so it goes through the queue path instead.
 */
package com.dalnozo.TextToSpeech;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {
    public static final String ACTION_START = "com.dalnozo.TextToSpeech.action.voice.START";
    public static final String ACTION_PLAY = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.PLAY";

    public static final String KEY_MESSAGE = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.MESSAGE";
    private static final int INACTIVITY_PERIOD = 5;

    /**
     * Set only by a successful onInit and cleared at each onStartCommand, so the receiver skips
     * speaking while a new engine is still initialising.
     */
    boolean m_enabled;
    TextToSpeech m_tts;
    BroadcastReceiver m_receiver;

    /**
     * Messages that arrived before the engine was ready; the list is only read or changed inside
     * syncObject blocks.
     */
    ArrayList<String> messagesToPronounce = new ArrayList<String>();
    final Object syncObject = new Object();

    @Override
    public void onInit(int code) {
        Logger.str("TextToSpeech::onInit(" + code + ")");
        if (code == TextToSpeech.SUCCESS) {
            m_enabled = true;
            //Default rate
            int rate = 90;
            int pitch;
            try {
                rate = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
                pitch = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                //Default pitch
                pitch = 70;
            }

            m_tts.setPitch(pitch/100.0f);
            m_tts.setSpeechRate(rate/100.0f);
            m_tts.setLanguage(new Locale("en"));

            synchronized (syncObject){
                for (String message : messagesToPronounce)
                {
                    // QUEUE_ADD plays the queued messages in arrival order, so each one does not
                    // cut off the one before it.
                    m_tts.speak(message, TextToSpeech.QUEUE_ADD, null);
                }
                messagesToPronounce.clear();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.str("TextToSpeech::onStartCommand()");
        m_enabled = false;
        // Any previous engine is shut down. This first engine is used only to ask for the default
        // engine name and is then shut down. The second engine, which reports to onInit, uses that
        // name.
        if (m_tts != null)
            m_tts.shutdown();
        TextToSpeech probe = new TextToSpeech(TextToSpeechService.this, null);
        m_tts = new TextToSpeech(this, this, probe.getDefaultEngine());
        probe.shutdown();
        synchronized (syncObject)
        {
            // A restart of the sticky service brings a null intent and no message.
            if (intent != null)
                messagesToPronounce.add(intent.getStringExtra(KEY_MESSAGE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Logger.str("TextToSpeechService:: Received intent. Enabled? " + m_enabled);
                if (m_enabled) {
                    // A result other than SUCCESS sends the message to a fresh start of the
                    // service, which rebuilds the engine and queues the message. A broadcast
                    // received while m_enabled is false is neither spoken nor stored.
                    if (m_tts.speak(intent.getStringExtra(KEY_MESSAGE), TextToSpeech.QUEUE_ADD, null) != TextToSpeech.SUCCESS) {
                        Intent startIntent = new Intent(ACTION_START)
                                .setClass(context, TextToSpeechService.class);
                        startIntent.putExtra(KEY_MESSAGE, intent.getStringExtra(KEY_MESSAGE));
                        context.startService(startIntent);
                        return;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ACTION_PLAY);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, intentFilter);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
        if (m_tts != null)
            m_tts.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does not start the service: the broadcast reaches only a receiver that a running service
     * registered in its onCreate.
     */
    static void sayText(Context context, String message)
    {
        Logger.str("TextToSpeech:: Sending message: " + message);
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(KEY_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
