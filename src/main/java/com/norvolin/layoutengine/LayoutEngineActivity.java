/*
 * Abstract base activity that relays lifecycle, back, menu and orientation events to a native
 * layout engine. Each relay passes m_nNativePtr, which subclasses set, along with m_view; until
 * then the native calls receive 0. Resume and pause become activated and deactivated, and pause
 * first commits any open text edit in the view. Configuration changes re-request the orientation
 * that native code reports.
 */
package com.norvolin.layoutengine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.dalnozo.logger.Logger;

public abstract class LayoutEngineActivity extends FragmentActivity
{
	private static native void OnActivated(long ptr, Object handler);
	private static native boolean OnBack(long ptr);
	private static native void OnDeactivated(long ptr);
	private static native boolean OnMenu(long ptr);

	private static native int GetUnitedOrientation();

	protected LayoutEngineView m_view = null;
	protected long m_nNativePtr = 0;

	/**
	 * Returns true here; subclasses can override it to return false.
	 */
	protected boolean isPauseTimersOnDeactivate()
	{
		return true;
	}

	protected void onActivated()
	{
		OnActivated(m_nNativePtr, this);
	}

	protected void onDeactivated()
	{
		OnDeactivated(m_nNativePtr);
	}

	protected boolean onBack()
	{
		return OnBack(m_nNativePtr);
	}

	protected boolean onMenu()
	{
		return OnMenu(m_nNativePtr);
	}

	protected int getUnitedOrientation()
	{
		return GetUnitedOrientation();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		Logger.str("Activity.onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
		Logger.str("Activity.onDestroy");

        super.onDestroy();
    }

	@Override
	protected void onResume()
    {
		Logger.str("Activity.onResume, elapsedRealtime = " + SystemClock.elapsedRealtime());

        super.onResume();
		// Native activation runs after the framework resume and is given this activity as its
		// handler.
		onActivated();
    }

	@Override
	protected void onPause()
    {
		Logger.str("Activity.onPause, elapsedRealtime = " + SystemClock.elapsedRealtime());

        super.onPause();

		if(m_view != null)
		{
			// Commits the open edit's text to native code before it learns of the deactivation.
			m_view.FinishEditing(false);
		}

		onDeactivated();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

		// The native value is compared with Configuration.ORIENTATION_* and then passed to
		// setScreenOrientation; this works because ORF_PORTRAIT and ORF_LANDSCAPE share those
		// values, 1 and 2. With device landscape (2) and a native value of 1, portrait is
		// requested; with a native value of 0, either orientation triggers a request for
		// unspecified.
		int nUnitedOrientation = getUnitedOrientation();

		// Re-apply the united orientation when the device orientation does not match it
		if( (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
				nUnitedOrientation != Configuration.ORIENTATION_PORTRAIT)
			||
			(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
				nUnitedOrientation != Configuration.ORIENTATION_LANDSCAPE) )
		{
			setScreenOrientation(nUnitedOrientation);
		}
    }

	@Override
	public void onBackPressed()
	{
		boolean bBackHandled = false;

		// The native handler is only asked when a view is attached
		if(m_view != null)
		{
			// The view goes first and closes an open edit; the short-circuit then skips native
			// code, and the activity does not finish.
			bBackHandled = m_view.onBack() || onBack();
		}

		if(!bBackHandled)
		{
			// An embedded activity sets the result on its parent.
			Intent backIntent = new Intent();
			(getParent() != null ? getParent() : this).setResult(Activity.RESULT_OK, backIntent);
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu key goes to native code; returning false means no system options menu is shown.
		onMenu();
		return false;
	}

	void setFullscreen(boolean bFullScreen)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		if(bFullScreen)
		{
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		else
		{
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		// The changed flags take effect only once the attributes are set back on the window.
		getWindow().setAttributes(lp);
	}

    /**
     * These values equal Configuration.ORIENTATION_UNDEFINED, PORTRAIT and LANDSCAPE.
     */
    static final int ORF_ANY = 0;
    static final int ORF_PORTRAIT = 1;
    static final int ORF_LANDSCAPE = 2;

	void setScreenOrientation(int nOrientationFlag)
	{
		Logger.str("setScreenOrientation(" + nOrientationFlag + ")");

		// Any other value leaves the requested orientation unchanged.
		switch(nOrientationFlag)
		{
			case ORF_ANY: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
			case ORF_PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
			case ORF_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
		}
	}

	public void exit()
	{
		finish();
	}
}
