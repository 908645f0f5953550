/*
 * Starts TextToSpeechService through Robolectric with a start intent carrying a message. It then
 * completes the engine's initialization through the shadow's init listener. The tests check the
 * spoken text, the rate and pitch taken from secure settings, the locale, and shutdown. Later
 * texts go through sayText and the main looper; once the engine is shut down, sayText is expected
 * to start the service again with the text.
 */
package com.dalnozo.TextToSpeech;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private TextToSpeechService start(String message)
	{
		Intent intent = new Intent(TextToSpeechService.ACTION_START).setClass(app, TextToSpeechService.class)
				.putExtra(TextToSpeechService.KEY_MESSAGE, message);
		// startCommand(0, 1) delivers the intent as start id 1. onInit with SUCCESS is then given
		// by hand, so the start message is spoken before the caller looks.
		TextToSpeechService service = Robolectric.buildService(TextToSpeechService.class, intent).create().startCommand(0, 1).get();
		shadowOf(service.m_tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return service;
	}

	private void say(String message)
	{
		TextToSpeechService.sayText(app, message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void speaksStartMessageAndSaidText()
	{
		// Rate 120 and pitch 80 from settings are expected unchanged in the engine's params.
		// Without these settings, the second test expects 90 and 70.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE, 120);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH, 80);
		TextToSpeechService service = start("Hello");
		ShadowTextToSpeech tts = shadowOf(service.m_tts);
		// The service itself is the engine's init listener.
		assertEquals(service, tts.getOnInitListener());
		assertEquals("Hello", tts.getLastSpokenText());
		Bundle params = ReflectionHelpers.getField(service.m_tts, "mParams");
		assertEquals(120, params.getInt("rate"));
		assertEquals(80, params.getInt("pitch"));
		assertEquals(new Locale("en"), tts.getCurrentLanguage());

		say("Again");
		assertEquals("Again", tts.getLastSpokenText());
		// With flags 0, a start command with a null intent ends with the engine shut down.
		service.onStartCommand(null, 0, 2);
		assertTrue(tts.isShutdown());
	}

	@Test
	public void defaultsWithoutSettingsAndRestartWhenSpeakingFails()
	{
		TextToSpeechService service = start("Hi");
		Bundle params = ReflectionHelpers.getField(service.m_tts, "mParams");
		assertEquals(90, params.getInt("rate"));
		assertEquals(70, params.getInt("pitch"));

		// Cleared so that the next started service seen is the one sayText starts.
		shadowOf(app).clearStartedServices();
		// With the engine shut down, speaking fails, and sayText is expected to start the service
		// with the text under KEY_MESSAGE.
		service.m_tts.shutdown();
		say("Lost");
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(TextToSpeechService.class.getName(), restart.getComponent().getClassName());
		assertEquals("Lost", restart.getStringExtra(TextToSpeechService.KEY_MESSAGE));

		// Android restarts the sticky service with a null intent: nothing to queue
		service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
		// After the retry start, initializing the engine speaks nothing.
		shadowOf(service.m_tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNull(shadowOf(service.m_tts).getLastSpokenText());
	}
}
