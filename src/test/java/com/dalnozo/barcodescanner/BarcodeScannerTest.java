/*
 * Checks the path through an external scanner app. startScan sends the SCAN intent for a result
 * with request code 5000, choosing the mode by type: 1 gives QR_CODE_MODE and 0 gives
 * PRODUCT_MODE. The activity result is turned into engine calls on listener 77. An OK answer
 * carrying the SCAN action forwards the text and format. A cancel reports error 1 and an answer
 * with any other action reports error 3. When no app can take the intent, startScan returns false
 * and reports error 2.
 */
package com.dalnozo.barcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.dalnozo.logger.EngineLog;
import com.solnezo.healthconnected.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	private HealthActivity activity;

	@Before
	public void setUp() {
		activity = HealthLauncher.launch().get();
		BarcodeScanner.setListener(77L);
		EngineLog.clear();
	}

	/**
	 * Returns the started intent so the caller can feed a result back against that same request.
	 */
	private Intent scan(int type, String mode) {
		assertTrue(BarcodeScanner.startScan(type));
		var r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SCAN, r.intent.getAction());
		assertEquals(mode, r.intent.getStringExtra("SCAN_MODE"));
		assertEquals(5000, r.requestCode);
		return r.intent;
	}

	@Test
	public void scannedCodeReachesEngine() {
		Intent started = scan(1, "QR_CODE_MODE");
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
			new Intent(SCAN).putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("BarcodeScanner.onResult(77, 4006381333931, EAN_13)", EngineLog.find("BarcodeScanner.onResult("));
	}

	@Test
	public void cancelForeignAnswerAndNoAppReachOnError() {
		shadowOf(activity).receiveResult(scan(0, "PRODUCT_MODE"), Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(scan(0, "PRODUCT_MODE"), Activity.RESULT_OK, new Intent("other").putExtra("SCAN_RESULT", "x"));
		assertEquals(1, EngineLog.count("BarcodeScanner.onError(77, 1)"));
		assertEquals(1, EngineLog.count("BarcodeScanner.onError(77, 3)"));
		// With checkActivities(true), Robolectric refuses to start intents that no activity
		// resolves, so here the scan request has no app to go to.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(BarcodeScanner.startScan(1));
		assertEquals(1, EngineLog.count("BarcodeScanner.onError(77, 2)"));
	}
}
