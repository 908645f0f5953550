/*
 * Holds the action strings of the app's own broadcasts as constants, each under one shared dotted
 * prefix, so that code sending or receiving a broadcast can name it by constant.
 */
package com.dalnozo.logger;

/**
 * Action names of the app's own broadcasts.
 */
public class HealthBroadcastEvents
{
	public static final String NOTIFICATION_ACTION = "com.dalnozo.health.NOTIFICATION_ACTION";
	public static final String REGISTER_FOREGROUND_ACTIVITY_INTENT = "com.dalnozo.health.REGISTER_FOREGROUND_ACTIVITY";
	public static final String UNREGISTER_FOREGROUND_ACTIVITY_INTENT = "com.dalnozo.health.UNREGISTER_FOREGROUND_ACTIVITY";
	public static final String BLUETOOTH_TURN_ON_INTENT = "com.dalnozo.health.BLUETOOTH_TURN_ON";
	public static final String BLUETOOTH_TURN_OFF_INTENT = "com.dalnozo.health.BLUETOOTH_TURN_OFF";
	/**
	 * These two share their names with the BLUETOOTH_OPERATION_ERROR and
	 * BLUETOOTH_OPERATION_TIMEOUT values of Utils.TransportOperationResult.
	 */
	public static final String BLUETOOTH_OPERATION_ERROR = "com.dalnozo.health.BLUETOOTH_OPERATION_ERROR";
	public static final String BLUETOOTH_OPERATION_TIMEOUT = "com.dalnozo.health.BLUETOOTH_OPERATION_TIMEOUT";
}
