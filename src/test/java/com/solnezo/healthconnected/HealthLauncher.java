package com.solnezo.healthconnected;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.dalnozo.logger.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: Robolectric, the Android host, creates HealthApp and
 * HealthActivity from the manifest, gives the activity HealthService's real binder and brings it
 * to resumed; then prints the activity's views and the engine stand-in's log lines.
 * Run: mvn -q test -Dtest=HealthLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HealthLauncher
{
	public static ActivityController<HealthActivity> launch()
	{
		HealthApp app = (HealthApp)RuntimeEnvironment.getApplication();
		Intent start = new Intent(HealthService.ACTION_START).setClass(app, HealthService.class);
		HealthService service = Robolectric.buildService(HealthService.class, start).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HealthService.class), service.onBind(start));
		ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return controller;
	}

	/** Installs the Play services host app, com.google.android.gms, whose stand-in then answers. */
	public static void installPlayServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	@Test
	public void start()
	{
		HealthActivity activity = launch().get();
		System.out.println("HealthActivity: " + activity.getLifecycle().getCurrentState());
		print(activity.getWindow().getDecorView(), "");
		for(String line : EngineLog.lines())
			System.out.println("health: " + line);
	}

	private static void print(View view, String strIndent)
	{
		System.out.println(strIndent + view.getClass().getName() + (view.getId() > 0 ? " id=" + view.getResources().getResourceEntryName(view.getId()) : "") + (view.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), strIndent + "  ");
	}
}
