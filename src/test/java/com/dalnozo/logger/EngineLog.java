package com.dalnozo.logger;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine stand-in was handed: its log lines under the tag "health".
 */
public class EngineLog
{
	public static List<String> lines()
	{
		List<String> lines = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG))
			lines.add(item.msg);
		return lines;
	}

	/**
	 * The first line that starts with the call, such as "HealthApp.initApp(", or null.
	 */
	public static String find(String strCall)
	{
		for(String line : lines())
			if(line.startsWith(strCall))
				return line;
		return null;
	}

	/**
	 * Waits up to 5 s, running the main looper, for the first line that starts with the call, which
	 * another thread hands the engine; fails when none comes.
	 */
	public static String await(String strCall) throws InterruptedException
	{
		for(int i = 0; i < 500 && find(strCall) == null; i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		if(find(strCall) == null)
			throw new AssertionError("no " + strCall);
		return find(strCall);
	}

	public static int count(String strCall)
	{
		int n = 0;
		for(String line : lines())
			if(line.startsWith(strCall))
				n++;
		return n;
	}

	public static void clear()
	{
		ShadowLog.clear();
	}
}
