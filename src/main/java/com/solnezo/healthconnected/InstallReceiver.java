/*
 * Handles the install-referrer broadcast: it first restores HealthApp if its instance is null,
 * then passes the "referrer" extra to native code. Other broadcasts only cause the restore.
 */
package com.solnezo.healthconnected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnozo.logger.Logger;

public class InstallReceiver extends BroadcastReceiver
{
	static native void OnReferrerId( String referrerId );

    private String referrerId;
 
    @Override
    public void onReceive(Context context, Intent intent)
    {
		if ( HealthApp.getInstance() == null )
		{
			Log.d( "health", "HealthApp.getInstance() == null" );
			// Done before the action check, so any broadcast reaching this receiver restores the
			// application instance.
			HealthApp.restoreHealthApp( context.getApplicationContext() );
		}

        if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
        	Logger.str( "App is getting installed first time.." );
            referrerId = intent.getStringExtra("referrer"); //  referrerId is received here

            OnReferrerId( referrerId );
        }
    }
 
}
