/*
 * Stand-in for the native library "health", the app's layout engine and logic, which is not in
 * this repository. The real library draws every screen on HealthView's surface and drives the
 * Java classes; this one draws nothing and decides nothing. It has one JNI function for each
 * native method that the Java and Kotlin sources declare. Each logs one line through
 * com.dalnozo.logger.Logger.str, "Class.method(arguments)": strings and numbers as they are,
 * arrays element by element (byte arrays in hex), other objects by class name, or null. Each that
 * returns a value answers from the Java system property health.<method> (System.getProperty, read
 * with Boolean.parseBoolean or Long.parseLong): false, 0 or null when it is unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct line
{
	char *s;
	size_t len;
	int args;
};

static void put(struct line *b, const char *t)
{
	size_t n = strlen(t);
	b->s = realloc(b->s, b->len + n + 1);
	memcpy(b->s + b->len, t, n + 1);
	b->len += n;
}

static struct line begin(const char *name)
{
	struct line b = { NULL, 0, 0 };
	put(&b, name);
	return b;
}

static void next(struct line *b)
{
	if (b->args++)
		put(b, ", ");
}

static void put_long(struct line *b, long long v)
{
	char t[32];
	snprintf(t, sizeof t, "%lld", v);
	next(b);
	put(b, t);
}

static void put_bool(struct line *b, jboolean v)
{
	next(b);
	put(b, v ? "true" : "false");
}

static void put_string(JNIEnv *e, struct line *b, jstring s)
{
	next(b);
	if (s == NULL)
	{
		put(b, "null");
		return;
	}
	const char *t = (*e)->GetStringUTFChars(e, s, NULL);
	put(b, t);
	(*e)->ReleaseStringUTFChars(e, s, t);
}

static void put_object(JNIEnv *e, struct line *b, jobject o)
{
	if (o == NULL)
	{
		next(b);
		put(b, "null");
		return;
	}
	jclass k = (*e)->GetObjectClass(e, o);
	jclass kc = (*e)->GetObjectClass(e, k);
	jmethodID getName = (*e)->GetMethodID(e, kc, "getName", "()Ljava/lang/String;");
	put_string(e, b, (jstring)(*e)->CallObjectMethod(e, k, getName));
}

static void put_bytes(JNIEnv *e, struct line *b, jbyteArray a)
{
	next(b);
	if (a == NULL)
	{
		put(b, "null");
		return;
	}
	jsize n = (*e)->GetArrayLength(e, a);
	jbyte *v = (*e)->GetByteArrayElements(e, a, NULL);
	put(b, "[");
	for (jsize i = 0; i < n; i++)
	{
		char t[4];
		snprintf(t, sizeof t, i ? " %02X" : "%02X", (unsigned char)v[i]);
		put(b, t);
	}
	put(b, "]");
	(*e)->ReleaseByteArrayElements(e, a, v, JNI_ABORT);
}

static void put_ints(JNIEnv *e, struct line *b, jintArray a)
{
	next(b);
	if (a == NULL)
	{
		put(b, "null");
		return;
	}
	jsize n = (*e)->GetArrayLength(e, a);
	jint *v = (*e)->GetIntArrayElements(e, a, NULL);
	put(b, "[");
	for (jsize i = 0; i < n; i++)
	{
		char t[16];
		snprintf(t, sizeof t, i ? ", %d" : "%d", (int)v[i]);
		put(b, t);
	}
	put(b, "]");
	(*e)->ReleaseIntArrayElements(e, a, v, JNI_ABORT);
}

static void finish(JNIEnv *e, struct line *b)
{
	put(b, ")");
	jclass logger = (*e)->FindClass(e, "com/dalnozo/logger/Logger");
	jmethodID str = (*e)->GetStaticMethodID(e, logger, "str", "(Ljava/lang/String;)V");
	(*e)->CallStaticVoidMethod(e, logger, str, (*e)->NewStringUTF(e, b->s));
	free(b->s);
}

static jstring property(JNIEnv *e, const char *name)
{
	char key[128];
	snprintf(key, sizeof key, "health.%s", name);
	jclass system = (*e)->FindClass(e, "java/lang/System");
	jmethodID get = (*e)->GetStaticMethodID(e, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*e)->CallStaticObjectMethod(e, system, get, (*e)->NewStringUTF(e, key));
}

static jboolean prop_boolean(JNIEnv *e, const char *name)
{
	jstring v = property(e, name);
	jclass boolean = (*e)->FindClass(e, "java/lang/Boolean");
	jmethodID parse = (*e)->GetStaticMethodID(e, boolean, "parseBoolean", "(Ljava/lang/String;)Z");
	return (*e)->CallStaticBooleanMethod(e, boolean, parse, v);
}

static jlong prop_long(JNIEnv *e, const char *name)
{
	jstring v = property(e, name);
	if (v == NULL)
		return 0;
	jclass type = (*e)->FindClass(e, "java/lang/Long");
	jmethodID parse = (*e)->GetStaticMethodID(e, type, "parseLong", "(Ljava/lang/String;)J");
	jlong r = (*e)->CallStaticLongMethod(e, type, parse, v);
	if ((*e)->ExceptionCheck(e))
	{
		(*e)->ExceptionClear(e);
		return 0;
	}
	return r;
}

static jint prop_int(JNIEnv *e, const char *name)
{
	return (jint)prop_long(e, name);
}

static jstring prop_string(JNIEnv *e, const char *name)
{
	return property(e, name);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_AlarmReceiver_OnAlarm(JNIEnv *env, jclass klass)
{
	struct line ln = begin("AlarmReceiver.OnAlarm(");
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_GcmListenerService_onGCMMessageReceived(JNIEnv *env, jclass klass, jstring tag, jstring message, jstring appURL, jstring observer)
{
	struct line ln = begin("GcmListenerService.onGCMMessageReceived(");
	put_string(env, &ln, tag);
	put_string(env, &ln, message);
	put_string(env, &ln, appURL);
	put_string(env, &ln, observer);
	finish(env, &ln);
	return prop_boolean(env, "onGCMMessageReceived");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_GcmRegistrationIntentService_setGCMRegistrationID(JNIEnv *env, jclass klass, jstring registrationID)
{
	struct line ln = begin("GcmRegistrationIntentService.setGCMRegistrationID(");
	put_string(env, &ln, registrationID);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_isDisabledGooglePlayServicesCheck(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthActivity.isDisabledGooglePlayServicesCheck(");
	finish(env, &ln);
	return prop_boolean(env, "isDisabledGooglePlayServicesCheck");
}

JNIEXPORT jlong JNICALL Java_com_solnezo_healthconnected_HealthActivity_GetNativeCallback(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthActivity.GetNativeCallback(");
	finish(env, &ln);
	return prop_long(env, "GetNativeCallback");
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_isKioskModeActive(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthActivity.isKioskModeActive(");
	finish(env, &ln);
	return prop_boolean(env, "isKioskModeActive");
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_isKioskAlwaysOnModeActive(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthActivity.isKioskAlwaysOnModeActive(");
	finish(env, &ln);
	return prop_boolean(env, "isKioskAlwaysOnModeActive");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthActivity_onNotificationAction(JNIEnv *env, jclass klass, jint actionId, jstring notoficationJson)
{
	struct line ln = begin("HealthActivity.onNotificationAction(");
	put_long(&ln, actionId);
	put_string(env, &ln, notoficationJson);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthActivity_onFileShared(JNIEnv *env, jclass klass, jstring path, jstring name)
{
	struct line ln = begin("HealthActivity.onFileShared(");
	put_string(env, &ln, path);
	put_string(env, &ln, name);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthActivity_onUriIntent(JNIEnv *env, jclass klass, jstring uri)
{
	struct line ln = begin("HealthActivity.onUriIntent(");
	put_string(env, &ln, uri);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_onLocationServicesResult(JNIEnv *env, jclass klass, jboolean bIsOn)
{
	struct line ln = begin("HealthActivity.onLocationServicesResult(");
	put_bool(&ln, bIsOn);
	finish(env, &ln);
	return prop_boolean(env, "onLocationServicesResult");
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_onPermissionResult(JNIEnv *env, jclass klass, jboolean bIsGranted)
{
	struct line ln = begin("HealthActivity.onPermissionResult(");
	put_bool(&ln, bIsGranted);
	finish(env, &ln);
	return prop_boolean(env, "onPermissionResult");
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthActivity_onUsbPermissionResult(JNIEnv *env, jclass klass, jboolean bIsGranted)
{
	struct line ln = begin("HealthActivity.onUsbPermissionResult(");
	put_bool(&ln, bIsGranted);
	finish(env, &ln);
	return prop_boolean(env, "onUsbPermissionResult");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthActivity_onExternalParam(JNIEnv *env, jclass klass, jstring param)
{
	struct line ln = begin("HealthActivity.onExternalParam(");
	put_string(env, &ln, param);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthApp_initApp(JNIEnv *env, jclass klass, jobject app_object, jint screen_w, jint screen_h, jstring publicSourceDir, jstring dataDir, jstring sourceDir, jstring external_storage)
{
	struct line ln = begin("HealthApp.initApp(");
	put_object(env, &ln, app_object);
	put_long(&ln, screen_w);
	put_long(&ln, screen_h);
	put_string(env, &ln, publicSourceDir);
	put_string(env, &ln, dataDir);
	put_string(env, &ln, sourceDir);
	put_string(env, &ln, external_storage);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthApp_isRetail(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthApp.isRetail(");
	finish(env, &ln);
	return prop_boolean(env, "isRetail");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthService_initHealthService(JNIEnv *env, jclass klass, jobject context)
{
	struct line ln = begin("HealthService.initHealthService(");
	put_object(env, &ln, context);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthService_areBackgroundOperationsEnabled(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthService.areBackgroundOperationsEnabled(");
	finish(env, &ln);
	return prop_boolean(env, "areBackgroundOperationsEnabled");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthService_onNotificationAction(JNIEnv *env, jclass klass, jint notificationID, jstring savedNotificationData)
{
	struct line ln = begin("HealthService.onNotificationAction(");
	put_long(&ln, notificationID);
	put_string(env, &ln, savedNotificationData);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthService_onSensorData(JNIEnv *env, jclass klass, jbyteArray data, jint length, jboolean real)
{
	struct line ln = begin("HealthService.onSensorData(");
	put_bytes(env, &ln, data);
	put_long(&ln, length);
	put_bool(&ln, real);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthService_stopHealthService(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthService.stopHealthService(");
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_solnezo_healthconnected_HealthService_shouldIgnoreBatteryOptimization(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthService.shouldIgnoreBatteryOptimization(");
	finish(env, &ln);
	return prop_boolean(env, "shouldIgnoreBatteryOptimization");
}

JNIEXPORT jstring JNICALL Java_com_solnezo_healthconnected_HealthService_getDefaultNotificationJSON(JNIEnv *env, jclass klass)
{
	struct line ln = begin("HealthService.getDefaultNotificationJSON(");
	finish(env, &ln);
	return prop_string(env, "getDefaultNotificationJSON");
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_HealthService_setMinTimerIntervalInBG(JNIEnv *env, jclass klass, jint minInterval)
{
	struct line ln = begin("HealthService.setMinTimerIntervalInBG(");
	put_long(&ln, minInterval);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_InstallReceiver_OnReferrerId(JNIEnv *env, jclass klass, jstring referrerId)
{
	struct line ln = begin("InstallReceiver.OnReferrerId(");
	put_string(env, &ln, referrerId);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_StepCounterBackgroundService_forceConnect(JNIEnv *env, jclass klass)
{
	struct line ln = begin("StepCounterBackgroundService.forceConnect(");
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_StepCounterBackgroundService_forceDisconnect(JNIEnv *env, jclass klass)
{
	struct line ln = begin("StepCounterBackgroundService.forceDisconnect(");
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_solnezo_healthconnected_StepCounterBackgroundService_forceDisconnectAndSend(JNIEnv *env, jclass klass)
{
	struct line ln = begin("StepCounterBackgroundService.forceDisconnectAndSend(");
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_hdp_HDPTransport_onConnected(JNIEnv *env, jclass klass, jlong nListenerPtr)
{
	struct line ln = begin("HDPTransport.onConnected(");
	put_long(&ln, nListenerPtr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_hdp_HDPTransport_onDisconnected(JNIEnv *env, jclass klass, jlong nListenerPtr)
{
	struct line ln = begin("HDPTransport.onDisconnected(");
	put_long(&ln, nListenerPtr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_hdp_HDPTransport_onRead(JNIEnv *env, jclass klass, jlong nListenerPtr, jbyteArray data, jint nSize)
{
	struct line ln = begin("HDPTransport.onRead(");
	put_long(&ln, nListenerPtr);
	put_bytes(env, &ln, data);
	put_long(&ln, nSize);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtDiscovery_onDeviceFound(JNIEnv *env, jclass klass, jlong nPtr, jstring sDeviceName, jstring sDeviceAddress, jint nRssi)
{
	struct line ln = begin("BtDiscovery.onDeviceFound(");
	put_long(&ln, nPtr);
	put_string(env, &ln, sDeviceName);
	put_string(env, &ln, sDeviceAddress);
	put_long(&ln, nRssi);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtDiscovery_onDiscoveryFinished(JNIEnv *env, jclass klass, jlong nPtr)
{
	struct line ln = begin("BtDiscovery.onDiscoveryFinished(");
	put_long(&ln, nPtr);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_dalnozo_bluetooth_BtMan_keepBluetoothTurnedOn(JNIEnv *env, jclass klass)
{
	struct line ln = begin("BtMan.keepBluetoothTurnedOn(");
	finish(env, &ln);
	return prop_boolean(env, "keepBluetoothTurnedOn");
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtMan_onOutsideBluetoothChange(JNIEnv *env, jclass klass, jboolean bEnabled)
{
	struct line ln = begin("BtMan.onOutsideBluetoothChange(");
	put_bool(&ln, bEnabled);
	finish(env, &ln);
}

JNIEXPORT jstring JNICALL Java_com_dalnozo_bluetooth_BtPinRequestReceiver_onPinRequest(JNIEnv *env, jclass klass, jstring name, jstring address)
{
	struct line ln = begin("BtPinRequestReceiver.onPinRequest(");
	put_string(env, &ln, name);
	put_string(env, &ln, address);
	finish(env, &ln);
	return prop_string(env, "onPinRequest");
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtRCTransport_onPairResult(JNIEnv *env, jclass klass, jlong p, jint r)
{
	struct line ln = begin("BtRCTransport.onPairResult(");
	put_long(&ln, p);
	put_long(&ln, r);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtRCTransport_onConnected(JNIEnv *env, jclass klass, jlong p)
{
	struct line ln = begin("BtRCTransport.onConnected(");
	put_long(&ln, p);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtRCTransport_onDisconnected(JNIEnv *env, jclass klass, jlong p, jint r, jstring s)
{
	struct line ln = begin("BtRCTransport.onDisconnected(");
	put_long(&ln, p);
	put_long(&ln, r);
	put_string(env, &ln, s);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtRCTransport_onRead(JNIEnv *env, jclass klass, jlong p, jbyteArray b, jint c)
{
	struct line ln = begin("BtRCTransport.onRead(");
	put_long(&ln, p);
	put_bytes(env, &ln, b);
	put_long(&ln, c);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_dalnozo_bluetooth_BtServer_onIncomingConnection(JNIEnv *env, jclass klass, jobject s, jstring name, jstring address)
{
	struct line ln = begin("BtServer.onIncomingConnection(");
	put_object(env, &ln, s);
	put_string(env, &ln, name);
	put_string(env, &ln, address);
	finish(env, &ln);
	return prop_boolean(env, "onIncomingConnection");
}

JNIEXPORT void JNICALL Java_com_dalnozo_bluetooth_BtServer_onIncomingConnectionError(JNIEnv *env, jclass klass)
{
	struct line ln = begin("BtServer.onIncomingConnectionError(");
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_dalnozo_bluetooth_BtServerErrorMonitor_IsKnownIncoming(JNIEnv *env, jobject self, jstring address)
{
	struct line ln = begin("BtServerErrorMonitor.IsKnownIncoming(");
	put_string(env, &ln, address);
	finish(env, &ln);
	return prop_boolean(env, "IsKnownIncoming");
}

JNIEXPORT void JNICALL Java_com_dalnozo_GoogleFit_GoogleFitController_onInitializationFinished(JNIEnv *env, jclass klass, jlong listenerPtr, jboolean success, jstring error)
{
	struct line ln = begin("GoogleFitController.onInitializationFinished(");
	put_long(&ln, listenerPtr);
	put_bool(&ln, success);
	put_string(env, &ln, error);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_GoogleFit_GoogleFitController_onExportFinished(JNIEnv *env, jclass klass, jlong listenerPtr, jlong id, jboolean success, jstring error)
{
	struct line ln = begin("GoogleFitController.onExportFinished(");
	put_long(&ln, listenerPtr);
	put_long(&ln, id);
	put_bool(&ln, success);
	put_string(env, &ln, error);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_GoogleFit_GoogleFitController_onHasPermissionResult(JNIEnv *env, jclass klass, jlong listenerPtr, jboolean result)
{
	struct line ln = begin("GoogleFitController.onHasPermissionResult(");
	put_long(&ln, listenerPtr);
	put_bool(&ln, result);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_GoogleFit_GoogleFitController_onRequestPermissionResult(JNIEnv *env, jclass klass, jlong listenerPtr, jboolean result)
{
	struct line ln = begin("GoogleFitController.onRequestPermissionResult(");
	put_long(&ln, listenerPtr);
	put_bool(&ln, result);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_GPS_GPS_onLocation(JNIEnv *env, jclass klass, jlong nListenerInt, jintArray locationInts)
{
	struct line ln = begin("GPS.onLocation(");
	put_long(&ln, nListenerInt);
	put_ints(env, &ln, locationInts);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_SmartLock_SmartLock_onSaveResult(JNIEnv *env, jclass klass, jlong ptr, jboolean success)
{
	struct line ln = begin("SmartLock.onSaveResult(");
	put_long(&ln, ptr);
	put_bool(&ln, success);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_SmartLock_SmartLock_onReadResult(JNIEnv *env, jclass klass, jlong ptr, jboolean success, jstring id, jstring password)
{
	struct line ln = begin("SmartLock.onReadResult(");
	put_long(&ln, ptr);
	put_bool(&ln, success);
	put_string(env, &ln, id);
	put_string(env, &ln, password);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_SmartLock_SmartLock_onInitializationFinished(JNIEnv *env, jclass klass, jlong ptr, jboolean result)
{
	struct line ln = begin("SmartLock.onInitializationFinished(");
	put_long(&ln, ptr);
	put_bool(&ln, result);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_imagepicker_ImagePicker_onError(JNIEnv *env, jclass klass, jlong pListenerPtr, jint error)
{
	struct line ln = begin("ImagePicker.onError(");
	put_long(&ln, pListenerPtr);
	put_long(&ln, error);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_imagepicker_ImagePicker_onFileName(JNIEnv *env, jclass klass, jlong pListenerPtr, jstring image)
{
	struct line ln = begin("ImagePicker.onFileName(");
	put_long(&ln, pListenerPtr);
	put_string(env, &ln, image);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_imagepicker_ImagePicker_onBitmap(JNIEnv *env, jclass klass, jlong pListenerPtr, jobject image)
{
	struct line ln = begin("ImagePicker.onBitmap(");
	put_long(&ln, pListenerPtr);
	put_object(env, &ln, image);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_imagepicker_ImagePicker_onThumbnail(JNIEnv *env, jclass klass, jlong pListenerPtr, jobject image)
{
	struct line ln = begin("ImagePicker.onThumbnail(");
	put_long(&ln, pListenerPtr);
	put_object(env, &ln, image);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_network_Network_onNotificationAction(JNIEnv *env, jclass klass, jint nActionID, jstring actionData)
{
	struct line ln = begin("Network.onNotificationAction(");
	put_long(&ln, nActionID);
	put_string(env, &ln, actionData);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_gsensor_GSensor_onGSensorData(JNIEnv *env, jclass klass, jint nX, jint nY, jint nZ, jlong timestamp)
{
	struct line ln = begin("GSensor.onGSensorData(");
	put_long(&ln, nX);
	put_long(&ln, nY);
	put_long(&ln, nZ);
	put_long(&ln, timestamp);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_FingerprintManager_FingerprintManager_onResult(JNIEnv *env, jclass klass, jboolean bResult, jstring strErr)
{
	struct line ln = begin("FingerprintManager.onResult(");
	put_bool(&ln, bResult);
	put_string(env, &ln, strErr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_nfc_NFCDiscovery_onDeviceFound(JNIEnv *env, jclass klass, jlong nativeDiscovery, jstring deviceName, jstring deviceAddress)
{
	struct line ln = begin("NFCDiscovery.onDeviceFound(");
	put_long(&ln, nativeDiscovery);
	put_string(env, &ln, deviceName);
	put_string(env, &ln, deviceAddress);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_nfc_NFCDiscovery_onDiscoveryFinished(JNIEnv *env, jclass klass, jlong nativeDiscovery)
{
	struct line ln = begin("NFCDiscovery.onDiscoveryFinished(");
	put_long(&ln, nativeDiscovery);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_nfc_NFCTransport_onDisconnected(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("NFCTransport.onDisconnected(");
	put_long(&ln, ptr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_nfc_NFCTransport_onConnected(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("NFCTransport.onConnected(");
	put_long(&ln, ptr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_nfc_NFCTransport_onRead(JNIEnv *env, jclass klass, jlong ptr, jbyteArray buffer, jint length)
{
	struct line ln = begin("NFCTransport.onRead(");
	put_long(&ln, ptr);
	put_bytes(env, &ln, buffer);
	put_long(&ln, length);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_barcode_Barcode_onResult(JNIEnv *env, jclass klass, jlong ptr, jstring result)
{
	struct line ln = begin("Barcode.onResult(");
	put_long(&ln, ptr);
	put_string(env, &ln, result);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_barcode_Barcode_onError(JNIEnv *env, jclass klass, jlong ptr, jint error)
{
	struct line ln = begin("Barcode.onError(");
	put_long(&ln, ptr);
	put_long(&ln, error);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_ant_ANTDiscovery_onDeviceFound(JNIEnv *env, jclass klass, jlong ptr, jstring title, jstring description)
{
	struct line ln = begin("ANTDiscovery.onDeviceFound(");
	put_long(&ln, ptr);
	put_string(env, &ln, title);
	put_string(env, &ln, description);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_ant_ANTDiscovery_onDiscoveryFinished(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("ANTDiscovery.onDiscoveryFinished(");
	put_long(&ln, ptr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_barcodescanner_BarcodeScanner_onResult(JNIEnv *env, jclass klass, jlong listPtr, jstring data, jstring barType)
{
	struct line ln = begin("BarcodeScanner.onResult(");
	put_long(&ln, listPtr);
	put_string(env, &ln, data);
	put_string(env, &ln, barType);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_barcodescanner_BarcodeScanner_onError(JNIEnv *env, jclass klass, jlong listPtr, jint error)
{
	struct line ln = begin("BarcodeScanner.onError(");
	put_long(&ln, listPtr);
	put_long(&ln, error);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_contactpicker_ContactPicker_onError(JNIEnv *env, jclass klass)
{
	struct line ln = begin("ContactPicker.onError(");
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_contactpicker_ContactPicker_onContact(JNIEnv *env, jclass klass, jstring name, jstring number, jstring email, jstring photo_file)
{
	struct line ln = begin("ContactPicker.onContact(");
	put_string(env, &ln, name);
	put_string(env, &ln, number);
	put_string(env, &ln, email);
	put_string(env, &ln, photo_file);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalDiscovery_onPermissionRequired(JNIEnv *env, jclass klass, jlong listener, jint permission)
{
	struct line ln = begin("InternalDiscovery.onPermissionRequired(");
	put_long(&ln, listener);
	put_long(&ln, permission);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalDiscovery_onDeviceFound(JNIEnv *env, jclass klass, jlong discovery, jstring name, jstring deviceId, jint signalStrength)
{
	struct line ln = begin("InternalDiscovery.onDeviceFound(");
	put_long(&ln, discovery);
	put_string(env, &ln, name);
	put_string(env, &ln, deviceId);
	put_long(&ln, signalStrength);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalDiscovery_onDiscoveryFinished(JNIEnv *env, jclass klass, jlong discovery)
{
	struct line ln = begin("InternalDiscovery.onDiscoveryFinished(");
	put_long(&ln, discovery);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalTransport_onRead(JNIEnv *env, jclass klass, jlong listener, jbyteArray buffer, jint length)
{
	struct line ln = begin("InternalTransport.onRead(");
	put_long(&ln, listener);
	put_bytes(env, &ln, buffer);
	put_long(&ln, length);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalTransport_onConnected(JNIEnv *env, jclass klass, jlong listener)
{
	struct line ln = begin("InternalTransport.onConnected(");
	put_long(&ln, listener);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalTransport_onDisconnected(JNIEnv *env, jclass klass, jlong listener)
{
	struct line ln = begin("InternalTransport.onDisconnected(");
	put_long(&ln, listener);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_dalnozo_internal_InternalTransport_onPairResult(JNIEnv *env, jclass klass, jlong listener, jboolean p)
{
	struct line ln = begin("InternalTransport.onPairResult(");
	put_long(&ln, listener);
	put_bool(&ln, p);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_norvolin_alarm_Alarm_onAlarm(JNIEnv *env, jclass klass, jstring strAlarmId)
{
	struct line ln = begin("Alarm.onAlarm(");
	put_string(env, &ln, strAlarmId);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_norvolin_alarm_Alarm_onAlarmClick(JNIEnv *env, jclass klass, jstring strAlarmId, jint nBtnId)
{
	struct line ln = begin("Alarm.onAlarmClick(");
	put_string(env, &ln, strAlarmId);
	put_long(&ln, nBtnId);
	finish(env, &ln);
	return prop_boolean(env, "onAlarmClick");
}

JNIEXPORT void JNICALL Java_com_norvolin_soundplayer_SoundPlayer_onSoundCompleted(JNIEnv *env, jclass klass, jlong nListenerPtr)
{
	struct line ln = begin("SoundPlayer.onSoundCompleted(");
	put_long(&ln, nListenerPtr);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineActivity_OnActivated(JNIEnv *env, jclass klass, jlong ptr, jobject handler)
{
	struct line ln = begin("LayoutEngineActivity.OnActivated(");
	put_long(&ln, ptr);
	put_object(env, &ln, handler);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_norvolin_layoutengine_LayoutEngineActivity_OnBack(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("LayoutEngineActivity.OnBack(");
	put_long(&ln, ptr);
	finish(env, &ln);
	return prop_boolean(env, "OnBack");
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineActivity_OnDeactivated(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("LayoutEngineActivity.OnDeactivated(");
	put_long(&ln, ptr);
	finish(env, &ln);
}

JNIEXPORT jboolean JNICALL Java_com_norvolin_layoutengine_LayoutEngineActivity_OnMenu(JNIEnv *env, jclass klass, jlong ptr)
{
	struct line ln = begin("LayoutEngineActivity.OnMenu(");
	put_long(&ln, ptr);
	finish(env, &ln);
	return prop_boolean(env, "OnMenu");
}

JNIEXPORT jint JNICALL Java_com_norvolin_layoutengine_LayoutEngineActivity_GetUnitedOrientation(JNIEnv *env, jclass klass)
{
	struct line ln = begin("LayoutEngineActivity.GetUnitedOrientation(");
	finish(env, &ln);
	return prop_int(env, "GetUnitedOrientation");
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineView_SetDisplayResolution(JNIEnv *env, jclass klass, jlong nativePtr, jint cx, jint cy)
{
	struct line ln = begin("LayoutEngineView.SetDisplayResolution(");
	put_long(&ln, nativePtr);
	put_long(&ln, cx);
	put_long(&ln, cy);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineView_SetScreenSurface(JNIEnv *env, jclass klass, jlong nativePtr, jobject owner, jobject surface, jint nNativePixelFormat, jint cx, jint cy)
{
	struct line ln = begin("LayoutEngineView.SetScreenSurface(");
	put_long(&ln, nativePtr);
	put_object(env, &ln, owner);
	put_object(env, &ln, surface);
	put_long(&ln, nNativePixelFormat);
	put_long(&ln, cx);
	put_long(&ln, cy);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineView_Mouse(JNIEnv *env, jclass klass, jlong nativePtr, jint nEvent, jint x, jint y)
{
	struct line ln = begin("LayoutEngineView.Mouse(");
	put_long(&ln, nativePtr);
	put_long(&ln, nEvent);
	put_long(&ln, x);
	put_long(&ln, y);
	finish(env, &ln);
}

JNIEXPORT void JNICALL Java_com_norvolin_layoutengine_LayoutEngineView_SetText(JNIEnv *env, jclass klass, jlong nativePtr, jstring strText, jboolean bUndoable)
{
	struct line ln = begin("LayoutEngineView.SetText(");
	put_long(&ln, nativePtr);
	put_string(env, &ln, strText);
	put_bool(&ln, bUndoable);
	finish(env, &ln);
}
