/*
 * Declares a LayoutEngineView inflatable from layout XML, passing a fixed 4 and the edittext view
 * id.
 */
package com.solnezo.healthconnected;

import android.content.Context;
import android.util.AttributeSet;

import com.norvolin.layoutengine.LayoutEngineView;

public class HealthView extends LayoutEngineView
{
	public HealthView( Context context, AttributeSet attrs)
	{
		super( context, attrs, 4, R.id.edittext );
	}

}
