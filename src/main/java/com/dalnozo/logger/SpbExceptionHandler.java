package com.dalnozo.logger;

import android.app.Activity;

/**
 * Default uncaught-exception handler: logs the crash, then hands it on to the handler that was
 * there before.
 */
public class SpbExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler m_previous;
	private final String m_strWhere;

	private SpbExceptionHandler(Thread.UncaughtExceptionHandler previous, String strWhere)
	{
		m_previous = previous;
		m_strWhere = strWhere;
	}

	public static void installHandler()
	{
		install("application");
	}

	public static void installHandler(Activity activity)
	{
		install(activity.getClass().getSimpleName());
	}

	private static void install(String strWhere)
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installed once: a second call keeps the handler chain as it is
		if(current instanceof SpbExceptionHandler)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler(current, strWhere));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		Logger.err("Uncaught exception in " + m_strWhere + ", thread " + thread.getName(), new Exception(e));
		if(m_previous != null)
			m_previous.uncaughtException(thread, e);
	}
}
