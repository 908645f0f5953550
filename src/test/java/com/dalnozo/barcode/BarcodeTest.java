/*
 * Drives the in-app barcode scanner under Robolectric. A scan request must start BarcodeActivity
 * as a new task, and a camera preview frame holding a QR code must be decoded and reported to the
 * engine. Pressing back must report error 1 instead. setUp launches the host activity, sets
 * listener 77 and clears EngineLog, so each test's lookups see only its own lines. Both tests
 * enter through open before touching the scanner activity.
 */
package com.dalnozo.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.view.*;

import com.dalnozo.logger.EngineLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnezo.healthconnected.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	private HealthActivity activity;

	@Before
	public void setUp() {
		activity = HealthLauncher.launch().get();
		Barcode.setListener(77L);
		EngineLog.clear();
	}

	/**
	 * Checks that startScan(1) succeeds and that the started intent targets BarcodeActivity with
	 * FLAG_ACTIVITY_NEW_TASK set. It then builds the activity from that same intent, so the
	 * activity sees exactly the extras the scan request put there.
	 */
	private BarcodeActivity open() {
		assertTrue(Barcode.startScan(1));
		Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(BarcodeActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(BarcodeActivity.class, i).setup().get();
	}

	/**
	 * Builds a YUV 4:2:0 buffer of w*h*3/2 bytes: white luma (255) followed by neutral chroma
	 * (128). A QR square of side min(w,h)-20 is centered in it, with each dark module written as
	 * luma 0. For 640x480 that is 460800 bytes with a 460-pixel code starting at x=90, y=10.
	 */
	private static byte[] frame(int w, int h, String text) throws Exception {
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte)128);
		Arrays.fill(f, 0, w * h, (byte)255);
		int n = Math.min(w, h) - 20;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, n, n);
		for(int y = 0; y < n; y++)
			for(int x = 0; x < n; x++)
				if(m.get(x, y))
					f[(y + (h - n) / 2) * w + x + (w - n) / 2] = 0;
		return f;
	}

	@Test
	public void decodedCodeReachesEngine() throws Exception {
		BarcodeActivity a = open();
		// The surface callback is called by hand on the content view's first child, which must be
		// a SurfaceView. The camera and frame size are read only after this call.
		a.surfaceCreated(((SurfaceView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getHolder());
		Camera camera = ReflectionHelpers.getField(a, "m_camera");
		int w = ReflectionHelpers.getField(a, "m_nFrameWidth"), h = ReflectionHelpers.getField(a, "m_nFrameHeight");
		// Frame dimensions come from the activity's own fields, so the buffer length matches what
		// its preview callback expects.
		shadowOf(camera).invokePreviewCallback(frame(w, h, "HC-4711"));
		assertEquals("Barcode.onResult(77, HC-4711)", EngineLog.find("Barcode.on"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backReachesCancelAndNoInitNoScan() {
		BarcodeActivity a = open();
		a.onBackPressed();
		assertEquals("Barcode.onError(77, 1)", EngineLog.find("Barcode.on"));
		assertTrue(a.isFinishing());
		// After init(null), startScan must refuse and return false.
		Barcode.init(null);
		assertFalse(Barcode.startScan(1));
	}
}
