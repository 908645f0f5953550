/*
 * Plays short sounds for native code, with one lazily created MediaPlayer per instance, and relays
 * the end of each playback back to native code. The asset and URI play methods each build the
 * player through CreatePlayer, reset it, load a new source, prepare it and start it. When playback
 * finishes or fails, the native pointer given at construction is passed to onSoundCompleted.
 * Volume is exchanged with callers on a 0..65535 scale and mapped onto the music stream's own
 * range, and a vibrate call is included.
 */
package com.norvolin.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.dalnozo.logger.Logger;

import java.io.FileDescriptor;

public class SoundPlayer {
    private Context m_context;
    private MediaPlayer m_mp;
    /**
     * Opaque handle passed unchanged to onSoundCompleted so native code can tell which player
     * ended.
     */
    private long m_nNativePlayerPtr = 0L;

    public static SoundPlayer create(Context context, long nNativePlayerPtr) {
        return new SoundPlayer(context, nNativePlayerPtr);
    }

    public SoundPlayer(Context context, long nNativePlayerPtr) {
        m_context = context;
        m_nNativePlayerPtr = nNativePlayerPtr;
    }

    /**
     * Each instance has its own player. The listeners are attached only when it is first created
     * and report to this instance's native pointer.
     */
    boolean CreatePlayer() {
        if (m_mp != null) {
            return true;
        }
        try {
            m_mp = new MediaPlayer();
        } catch(Exception e) {
            Logger.str("[E]SoundPlayer::CreatePlayer() error creating a player");
            return false;
        }
        if (m_mp == null) {
            Logger.str("[E]SoundPlayer::CreatePlayer() player is null");
            return false;
        }

        m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                onSoundCompleted(m_nNativePlayerPtr);
            }
        });
        m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                onSoundCompleted(m_nNativePlayerPtr);
                Logger.str("[E]SoundPlayer::CreatePlayer() error state");
                return true; // we handled the error
            }
        });
        return true;
    }

    boolean PlaySoundFromAssets(String strSoundAssetsPath) {
        if (strSoundAssetsPath == null || strSoundAssetsPath.equals("") || !CreatePlayer()) {
            return false;
        }
        try {
            AssetFileDescriptor afd = m_context.getResources().getAssets().openFd(strSoundAssetsPath);
            FileDescriptor fd = afd.getFileDescriptor();
            long nStartOffset = afd.getStartOffset();
            long nLength = afd.getLength();
            // setDataSource only works once the player is back in its idle state, and reset gets
            // it there from any earlier play, so the same player can be reused for each sound.
            m_mp.reset();
            // The player keeps its own reference once setDataSource returns, so closing here does
            // not cut off playback; it is closed when setDataSource throws as well.
            try {
                m_mp.setDataSource(fd, nStartOffset, nLength);
            } finally {
                afd.close();
            }
            // prepare is synchronous and blocks the calling thread until the source is ready.
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();

        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundFromAssets() exception " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the URI through the application context rather than the stored one, then follows the
     * same reset, prepare and start order as the asset path.
     */
    boolean PlaySoundByURI(String strURI) {
        if (strURI == null || strURI.equals("") || !CreatePlayer()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(strURI);
            m_mp.reset();

            // hm.. careful with giving reference to activyt!!
            m_mp.setDataSource(m_context.getApplicationContext(), uri);
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundByURI() exception " + e.getMessage());
            return false;
        }
        return true;
    }

    void StopPlaying() {
        if (!CreatePlayer()) {
            return;
        }
        // stop is only called while playing, so a player that is idle or already finished is left
        // alone.
        if (m_mp.isPlaying()) {
            m_mp.stop();
        }
    }

    void SetVolume(int nVolume) {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        int nMaxVolume;
        nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (nMaxVolume > 0) {
            // Widening to long keeps the product within range; for example 32768 with a maximum of
            // 15 gives 491520 / 65535 = 7.
            nVolume = (int)((nVolume * (long)nMaxVolume) / 65535);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
        }
    }

    int GetVolume() {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            // 32767, the middle of the 0..65535 scale, is returned when no real volume can be
            // read.
            return(32767);
        }
        int nVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Logger.str("GetVolume() nVolume: " + nVolume + " nMaxVolume: " + nMaxVolume);
        if (nMaxVolume > 0) {
            // For example, level 7 of 15 maps to 7 * 65535 / 15 = 30583.
            nVolume = (int)((nVolume * (long)65535) / nMaxVolume);
            return nVolume;
        }
        return (32767);
    }

    // Vibrate
    void Vibrate(int nMilliseconds) {
        Vibrator v = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            return;
        }
        // A positive duration starts a vibration, while zero or a negative value cancels one in
        // progress.
        if (nMilliseconds > 0) {
            v.vibrate(nMilliseconds);
        } else {
            v.cancel();
        }
    }

    private static native void onSoundCompleted(long nListenerPtr);
}
