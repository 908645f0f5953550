package com.dalnozo.logger;

import android.util.Log;

/**
 * Writes the app's log lines under the tag "health".
 */
public class Logger
{
	static final String TAG = "health";

	public static void str(String strText)
	{
		Log.d(TAG, strText);
	}

	public static void err(String strText)
	{
		Log.e(TAG, strText);
	}

	public static void err(String strText, Exception e)
	{
		Log.e(TAG, strText, e);
	}

	/**
	 * Two upper-case hex digits a byte, a space between bytes: {0x0A, 0xFF} gives "0A FF".
	 */
	public static String bytesToHex(byte[] bytes)
	{
		return toHex(bytes, " ");
	}

	public static String bytesToHexNoSpaces(byte[] bytes)
	{
		return toHex(bytes, "");
	}

	private static String toHex(byte[] bytes, String strSeparator)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < bytes.length; i++)
		{
			if(i > 0)
				sb.append(strSeparator);
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
