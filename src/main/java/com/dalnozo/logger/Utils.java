package com.dalnozo.logger;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;

public class Utils
{
	/**
	 * The engine is handed the ordinal, so the order stays.
	 */
	public enum TransportOperationResult
	{
		OK,
		ERROR,
		BLUETOOTH_OPERATION_ERROR,
		BLUETOOTH_OPERATION_TIMEOUT
	}

	public static final int PERMISSIONS_BLUETOOTH = 10;
	public static final int PERMISSIONS_BODY_SENSORS = 20;

	/**
	 * The app's folder on external storage, made when missing.
	 */
	public static String getExternalStorageDir(Context context)
	{
		File dir = context.getExternalFilesDir(null);
		if(dir == null)
			dir = new File(context.getFilesDir(), "external");
		if(!dir.exists() && !dir.mkdirs())
			Logger.err("getExternalStorageDir: can't make " + dir);
		return dir.getAbsolutePath();
	}

	/**
	 * The permissions behind a request code; an unknown code gives none.
	 */
	public static String[] getPermissionsList(int nCode)
	{
		switch(nCode)
		{
			case PERMISSIONS_BLUETOOTH:
				return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
			case PERMISSIONS_BODY_SENSORS:
				return new String[] { Manifest.permission.BODY_SENSORS };
		}
		return new String[0];
	}

	public static String bondStateToString(int nState)
	{
		switch(nState)
		{
			case BluetoothDevice.BOND_NONE: return "BOND_NONE";
			case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
			case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
		}
		return "UNKNOWN(" + nState + ")";
	}
}
