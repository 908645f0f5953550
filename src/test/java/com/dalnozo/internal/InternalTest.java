/*
 * Checks the phone's built-in devices. Discovery reports the tracker entry in both setups tested,
 * and reports the step counter, pulse camera and heart-rate entries only when the phone has the
 * matching feature, sensor or manufacturer. InternalTransport connects to each device by its fixed
 * address. The pulse camera opens the back camera with the torch on and turns each preview frame
 * into one read, and the heart-rate sensor turns each event into one read. Disconnect releases the
 * camera or unregisters the listener. Where work runs on another thread, tests wait with
 * EngineLog.await.
 */
package com.dalnozo.internal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalnozo.logger.EngineLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternalTest
{
	private Application app;
	private ShadowSensorManager sensors;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
		EngineLog.clear();
	}

	/**
	 * Sets the manufacturer and adds a heart-rate sensor, the two conditions for the built-in
	 * heart-rate device, and returns the sensor so a test can send events on it.
	 */
	private Sensor samsungPhone()
	{
		ShadowBuild.setManufacturer("samsung");
		Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
		sensors.addSensor(heartRate);
		return heartRate;
	}

	@Test
	public void discoveryReportsThePhonesDevices() throws Exception
	{
		for(String feature : Arrays.asList(PackageManager.FEATURE_SENSOR_STEP_COUNTER, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH))
			shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		samsungPhone();
		// 90 is the listener id, echoed in every callback that follows.
		InternalDiscovery.create(app).start(90);
		assertNotNull(EngineLog.find("InternalDiscovery.onDeviceFound(90, Fitbit Activity Tracker, Fitbit Activity Tracker, 0)"));
		assertNotNull(EngineLog.find("InternalDiscovery.onDeviceFound(90, Internal Step Counter, FF:FF:FF:FF:FF:FF, 0)"));
		assertNotNull(EngineLog.find("InternalDiscovery.onDeviceFound(90, Internal Pulse Camera, FF:FF:FF:FF:FF:FD, 0)"));
		assertNotNull(EngineLog.find("InternalDiscovery.onDeviceFound(90, Samsung HRM Sensor, Samsung HRM sensor, 0)"));
		// Discovery finishes on another thread, so the test waits for it.
		EngineLog.await("InternalDiscovery.onDiscoveryFinished(90)");
	}

	@Test
	public void discoveryWithoutFeaturesReportsTrackerOnlyAndFinishesOnce() throws Exception
	{
		// A camera without flash and an unset manufacturer, so neither the pulse camera nor the
		// heart-rate device qualifies.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
		InternalDiscovery discovery = InternalDiscovery.create(app);
		discovery.start(91);
		EngineLog.await("InternalDiscovery.onDiscoveryFinished(91)");
		// Stopping after the finish must not report a second finish, which the count below checks.
		discovery.stop();
		assertEquals(1, EngineLog.count("InternalDiscovery.onDeviceFound("));
		assertEquals(0, EngineLog.count("InternalDiscovery.onPermissionRequired("));
		assertEquals(1, EngineLog.count("InternalDiscovery.onDiscoveryFinished(91)"));
	}

	@Test
	public void stepCounterConnectsAndInternalAddressesPair() throws Exception
	{
		InternalTransport transport = InternalTransport.create(app);
		transport.setListener(92);
		// The step counter connects on another thread, hence the wait.
		transport.connect("FF:FF:FF:FF:FF:FF");
		EngineLog.await("InternalTransport.onConnected(92)");
		for(String address : Arrays.asList("FF:FF:FF:FF:FF:FF", "FF:FF:FF:FF:FF:FE", "FF:FF:FF:FF:FF:FD", "Samsung HRM sensor"))
			transport.pair(address);
		assertEquals(4, EngineLog.count("InternalTransport.onPairResult(92, true)"));
		transport.disconnect();
		EngineLog.await("InternalTransport.onDisconnected(92)");
	}

	@Test
	public void pulseCameraSendsAverageColourWithTorchOn() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		InternalTransport transport = InternalTransport.create(app);
		transport.setListener(93);
		transport.connect("FF:FF:FF:FF:FF:FD");
		EngineLog.await("InternalTransport.onConnected(93)");
		// The camera is read through reflection from the transport's private pulseCamera object.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(transport, "pulseCamera"), "camera");
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame holds a full luma plane followed by a quarter-size interleaved chroma
		// plane, so a 4 by 2 preview takes 8 + 4 = 12 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for(int i = 0; i < frame.length; i++)
			frame[i] = (byte)(i < size.width * size.height ? 128 : i % 2 == 0 ? 200 : 100); // Y, then V, U: rgb 245, 82, 73
		// Delivers the frame to the transport's preview callback, which reports it as one read.
		shadowOf(camera).invokePreviewCallback(frame);
		assertNotNull(EngineLog.find("InternalTransport.onRead(93, [01 75 D7 20 00 7D 1F 40 00 6F 63 A0], 12)"));
		transport.disconnect();
		assertTrue(shadowOf(camera).isReleased());
		EngineLog.await("InternalTransport.onDisconnected(93)");
	}

	@Test
	public void pulseCameraWithoutPermissionDisconnects() throws Exception
	{
		// With the permission denied, connect reports a disconnect and never a connect.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		InternalTransport transport = InternalTransport.create(app);
		transport.setListener(94);
		transport.connect("FF:FF:FF:FF:FF:FD");
		EngineLog.await("InternalTransport.onDisconnected(94)");
		assertNull(EngineLog.find("InternalTransport.onConnected(94)"));
	}

	@Test
	public void samsungSensorSendsHeartRate() throws Exception
	{
		Sensor heartRate = samsungPhone();
		InternalTransport transport = InternalTransport.create(app);
		transport.setListener(95);
		transport.connect("Samsung HRM sensor");
		// This connect reports at once, with no other thread to wait for.
		assertNotNull(EngineLog.find("InternalTransport.onConnected(95)"));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heartRate).setValues(new float[]{72.5f}).build());
		// The 72.5 reading becomes a single four-byte read.
		assertNotNull(EngineLog.find("InternalTransport.onRead(95, [00 00 1C 52], 4)"));
		transport.disconnect();
		assertTrue(sensors.getListeners().isEmpty());
		EngineLog.await("InternalTransport.onDisconnected(95)");
	}

	@Test
	public void samsungSensorElsewhereDisconnects() throws Exception
	{
		// The sensor exists but the manufacturer is not set, so connect refuses the device.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
		InternalTransport transport = InternalTransport.create(app);
		transport.setListener(96);
		transport.connect("Samsung HRM sensor");
		assertNotNull(EngineLog.find("InternalTransport.onDisconnected(96)"));
		assertNull(EngineLog.find("InternalTransport.onConnected(96)"));
	}
}
