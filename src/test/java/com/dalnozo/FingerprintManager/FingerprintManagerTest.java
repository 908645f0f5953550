/*
 * Runs FingerprintManager under Robolectric. Availability is checked against shadowed fingerprint
 * hardware and enrolment. A started prompt is then driven through the androidx BiometricViewModel,
 * whose non-public getters are read by reflection. Prompt results are checked as the
 * FingerprintManager.onResult lines that EngineLog records, and stop is checked through the
 * prompt's cancellation signal.
 */
package com.dalnozo.FingerprintManager;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.*;

import androidx.biometric.*;
import androidx.lifecycle.ViewModelProvider;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest {
	@Test
	public void availableWithHardwareAndEnrolledFinger() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager fm = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
		fm.setIsHardwareDetected(true);
		// Hardware alone is not enough: with no finger enrolled isAvailable stays false, and one
		// enrolled finger turns it true.
		assertFalse(FingerprintManager.isAvailable(app));
		fm.setDefaultFingerprints(1);
		assertTrue(FingerprintManager.isAvailable(app));
	}

	@Test
	public void promptResultsAndStop() {
		var activity = HealthLauncher.launch().get();
		EngineLog.clear();
		FingerprintManager.start(activity, "Sign in", "Touch the sensor", "Use password");
		// Idling the main looper runs any work start queued on it, so the view model holds the
		// prompt's title, description and button text before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Object model = new ViewModelProvider(activity).get(BiometricViewModel.class);
		// The signal is taken while the prompt is active, so the same object can be checked before
		// and after stop.
		CancellationSignal signal = callInstanceMethod(callInstanceMethod(model, "getCancellationSignalProvider"), "getBiometricCancellationSignal");
		assertEquals("Sign in", callInstanceMethod(model, "getTitle").toString());
		assertEquals("Touch the sensor", callInstanceMethod(model, "getDescription").toString());
		assertEquals("Use password", callInstanceMethod(model, "getNegativeButtonText").toString());
		BiometricPrompt.AuthenticationCallback callback = callInstanceMethod(model, "getClientCallback");
		// Success, failure and error reach the client callback in that order. The expected log
		// maps them to onResult(true, null), onResult(false, null) and onResult(false, message).
		// The error message is also expected as the latest toast.
		callback.onAuthenticationSucceeded(callConstructor(BiometricPrompt.AuthenticationResult.class,
			ClassParameter.from(BiometricPrompt.CryptoObject.class, null), ClassParameter.from(int.class, 2)));
		callback.onAuthenticationFailed();
		callback.onAuthenticationError(7, "Too many attempts");
		assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
		assertEquals("[FingerprintManager.onResult(true, null), FingerprintManager.onResult(false, null), FingerprintManager.onResult(false, Too many attempts)]",
			EngineLog.lines().stream().filter(s -> s.startsWith("FingerprintManager.onResult(")).toList().toString());
		// The callbacks alone leave the signal uncancelled; only stop cancels it.
		assertFalse(signal.isCanceled());
		FingerprintManager.stop();
		assertTrue(signal.isCanceled());
	}
}
