/*
 * Robolectric tests for SoundPlayer: playing registered media URIs with a completion callback for
 * each player, stopping, failure on empty or unknown sources and missing assets, volume mapping
 * onto the music stream, and vibration.
 */
package com.norvolin.soundplayer;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.dalnozo.logger.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private String sound(String name)
	{
		Uri uri = Uri.parse("content://media/external/audio/" + name);
		// Registers the URI with the shadow media player at 500 ms duration, so idling for one
		// second lets playback run to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
		return uri.toString();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void eachPlayerReportsItsOwnEndAndStops()
	{
		SoundPlayer one = SoundPlayer.create(app, 5);
		SoundPlayer two = SoundPlayer.create(app, 6);
		assertTrue(one.PlaySoundByURI(sound("b")));
		assertTrue(two.PlaySoundByURI(sound("c")));
		idle();
		// Each player reports completion exactly once, under its own id.
		assertEquals(1, EngineLog.count("SoundPlayer.onSoundCompleted(5)"));
		assertEquals(1, EngineLog.count("SoundPlayer.onSoundCompleted(6)"));

		EngineLog.clear();
		assertTrue(one.PlaySoundByURI(sound("b")));
		// Stopping before the end suppresses the completion callback.
		one.StopPlaying();
		idle();
		assertEquals(0, EngineLog.count("SoundPlayer.onSoundCompleted("));
		assertFalse(one.PlaySoundByURI(""));
		// An empty string and a URI that was never registered both fail.
		assertFalse(one.PlaySoundByURI("content://media/external/audio/unknown"));
	}

	@Test
	public void missingAssetGivesFalse()
	{
		assertFalse(SoundPlayer.create(app, 1).PlaySoundFromAssets("sounds/none.mp3"));
		assertFalse(SoundPlayer.create(app, 1).PlaySoundFromAssets(""));
	}

	@Test
	public void volumeMapsOntoMusicSteps()
	{
		AudioManager audio = app.getSystemService(AudioManager.class);
		shadowOf(audio).setStreamMaxVolume(15);
		SoundPlayer player = SoundPlayer.create(app, 1);
		// Volume runs from 0 to 65535: 32768 × 15 / 65535 ≈ 7.5 sets step 7 of 15, and reading
		// back gives 7 × 65535 / 15 = 30583, so the value drops to a whole step.
		player.SetVolume(32768);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(30583, player.GetVolume());
		player.SetVolume(65535);
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(65535, player.GetVolume());
		player.SetVolume(0);
		assertEquals(0, player.GetVolume());
	}

	@Test
	public void vibrateAndCancel()
	{
		Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		SoundPlayer player = SoundPlayer.create(app, 1);
		player.Vibrate(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// Zero cancels the vibration rather than starting one.
		player.Vibrate(0);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(shadowOf(vibrator).isCancelled());
	}
}
