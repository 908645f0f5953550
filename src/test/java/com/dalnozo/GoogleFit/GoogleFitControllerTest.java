/*
 * Drives GoogleFitController under Robolectric with Play services installed through
 * HealthLauncher. Results are read from the data points that HistoryApi.storedPoints keeps for the
 * activity. Engine callbacks are checked as the GoogleFitController.on lines of EngineLog, and
 * stored points are looked up by type and position. The tests cover connect, permission calls by
 * request code, activity results, exports of each measurement kind, long series split into parts,
 * and deletion by interval.
 */
package com.dalnozo.GoogleFit;

import android.app.Activity;

import com.dalnozo.logger.EngineLog;
import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.*;
import com.solnezo.healthconnected.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import static com.google.android.gms.fitness.data.DataType.*;
import static com.google.android.gms.fitness.data.Field.*;
import static com.google.android.gms.fitness.data.HealthFields.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitControllerTest {
	private static final long T = 1700000000000L;
	private HealthActivity activity;
	private GoogleFitController fit;
	private List<DataPoint> points;

	@Before
	public void setUp() {
		HealthLauncher.installPlayServices();
		activity = HealthLauncher.launch().get();
		fit = GoogleFitController.create(activity);
		// 77 is the listener value that every expected callback line carries first.
		fit.setListener(77L);
		// The same list is read after exports and deletes, and the assertions expect it to reflect
		// them.
		points = HistoryApi.storedPoints(activity);
		EngineLog.clear();
	}

	// as the engine calls them through JNI
	private void call(String strMethod, int nCode) {
		ReflectionHelpers.callInstanceMethod(fit, strMethod, ReflectionHelpers.ClassParameter.from(int.class, nCode));
	}

	/**
	 * Returns the n-th stored point of the given type in storage order, counting from 0, or null
	 * when there are fewer. n counts down only on points of that type.
	 */
	private DataPoint point(DataType type, int n) {
		for(DataPoint p : points)
			if(p.getDataType() == type && n-- == 0)
				return p;
		return null;
	}

	private Value value(DataType type, int n, Field field) {
		return point(type, n).getValue(field);
	}

	/**
	 * Keeps only the controller's callback lines other than onActivityResult and strips the shared
	 * GoogleFitController.on prefix. The lines are joined with newlines so a whole sequence
	 * compares as one string.
	 */
	private String results() {
		List<String> lines = EngineLog.lines();
		lines.removeIf(s -> !s.startsWith("GoogleFitController.on") || s.startsWith("GoogleFitController.onActivityResult"));
		return String.join("\n", lines).replace("GoogleFitController.on", "");
	}

	@Test
	public void connectAndExportWeight() {
		fit.connect(1001);
		fit.exportWeightMeasurement(5, "Acme", "S1", "1", T, 70.5f);
		assertEquals(70.5f, value(TYPE_WEIGHT, 0, FIELD_WEIGHT).asFloat(), 0);
		assertEquals("InitializationFinished(77, true, null)\nExportFinished(77, 5, true, ok)", results());
	}

	@Test
	public void permissionsAndUnknownCode() {
		// Codes 1002 and 1003 give true for both calls. 999 gives false for both, and connect with
		// 999 finishes initialization with false and no message.
		call("hasPermission", 1002);
		call("requestPermission", 1003);
		call("hasPermission", 999);
		call("requestPermission", 999);
		fit.connect(999);
		assertEquals("HasPermissionResult(77, true)\nRequestPermissionResult(77, true)\nHasPermissionResult(77, false)\n"
			+ "RequestPermissionResult(77, false)\nInitializationFinished(77, false, null)", results());
	}

	@Test
	public void withoutPlayServicesFailsAndConsentResultIsPassedOn() {
		// With the Play services package removed, connect fails with a message and
		// requestPermission reports false. Both activity results under request code 398 are still
		// passed on, as true for RESULT_OK and false for RESULT_CANCELED.
		shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
		fit.connect(1001);
		call("requestPermission", 1001);
		shadowOf(activity).callOnActivityResult(398, Activity.RESULT_OK, null);
		shadowOf(activity).callOnActivityResult(398, Activity.RESULT_CANCELED, null);
		assertEquals("InitializationFinished(77, false, Something went wrong. Error code: 1)\n"
			+ "RequestPermissionResult(77, false)\n"
			+ "RequestPermissionResult(77, true)\nRequestPermissionResult(77, false)", results());
	}

	@Test
	public void exportsStoreTheirPoints() {
		fit.connect(1003);
		// The last two blood-pressure arguments are stored as body position and measurement
		// location, 2 and 1 for the first call and 1 and 0 for the second. The glucose call is
		// expected to store level 6 with specimen source 2.
		fit.exportBloodPressureMeasurement(1, "", "", "", T, 120, 80, 2, 1);
		fit.exportBloodPressureMeasurement(1, "", "", "", T, 121, 81, 1, 0);
		fit.exportGlucoseMeasurement(2, "", "", "", T, 6, 1, 1);
		DataType bp = HealthDataTypes.TYPE_BLOOD_PRESSURE, g = HealthDataTypes.TYPE_BLOOD_GLUCOSE;
		assertEquals(120f, value(bp, 0, FIELD_BLOOD_PRESSURE_SYSTOLIC).asFloat(), 0);
		assertEquals(2, value(bp, 0, FIELD_BODY_POSITION).asInt());
		assertEquals(1, value(bp, 0, FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).asInt());
		assertEquals(0, value(bp, 1, FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).asInt());
		assertEquals(6f, value(g, 0, FIELD_BLOOD_GLUCOSE_LEVEL).asFloat(), 0);
		assertEquals(2, value(g, 0, FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE).asInt());

		// The test sends 1500 heart-rate samples one second apart. The export finishes twice under
		// id 4, so the series goes out in two parts. The last point starts at T plus 1500 seconds,
		// so each offset is added to the start time.
		long[] offsets = new long[1500];
		for(int i = 0; i < 1500; i++)
			offsets[i] = 1000L * (i + 1);
		fit.exportHeartRateMeasurement(4, "", "", "", T, offsets, new int[1500]);
		assertEquals(2, EngineLog.count("GoogleFitController.onExportFinished(77, 4, true"));
		assertEquals(T + 1500000, point(TYPE_HEART_RATE_BPM, 1499).getStartTime(MILLISECONDS));

		// Activity offsets mark interval ends: the second step point runs from the first offset to
		// the second, T+60000 to T+120000, and holds its own 20 steps.
		fit.exportActivity(5, "", "", "", T, new long[]{60000, 120000}, new int[]{10, 20});
		DataPoint s = point(TYPE_STEP_COUNT_DELTA, 1);
		assertEquals(T + 60000, s.getStartTime(MILLISECONDS));
		assertEquals(T + 120000, s.getEndTime(MILLISECONDS));
		assertEquals(20, s.getValue(FIELD_STEPS).asInt());
		// the first interval of part 2 starts where sample 999 ended
		fit.exportActivity(6, "", "", "", T, offsets, new int[1500]);
		// Index 1002 skips the two earlier step points, so it is sample 1000 of this export.
		// offsets[999] is 1000 * 1000 ms, giving T + 1000000.
		assertEquals(T + 1000000, point(TYPE_STEP_COUNT_DELTA, 1002).getStartTime(MILLISECONDS));
	}

	@Test
	public void deleteRemovesTypePointsInInterval() {
		fit.connect(1001);
		fit.exportWeightMeasurement(1, "Acme", "S1", "1", T, 70f);
		fit.exportFatPercentMeasurement(2, "", "", "", T, 20f);
		fit.exportHeartRateMeasurement(3, "", "", "", T, new long[]{0}, new int[]{70});
		fit.exportWeightMeasurement(4, "", "", "", T + 5000, 71f);
		assertEquals(20f, value(TYPE_BODY_FAT_PERCENTAGE, 0, FIELD_PERCENTAGE).asFloat(), 0);
		// Deleting T-1000 to T+1000 is expected to leave two points. The heart-rate point stays,
		// and so does the weight at T+5000, outside the interval. The first weight and the fat
		// point are removed.
		fit.deleteMeasurement(6, T - 1000, T + 1000, "Acme", "S1", "1");
		assertEquals(2, points.size());
		assertNotNull(point(TYPE_HEART_RATE_BPM, 0));
		assertEquals(71f, value(TYPE_WEIGHT, 0, FIELD_WEIGHT).asFloat(), 0);
	}
}
