/*
 * Bridges a native caller to the Google Fit History API. It connects a GoogleApiClient with write
 * scopes chosen by a permission code, inserts health measurements as raw DataSets and deletes
 * stored data by measurement type. Every outcome goes back through the static native methods at
 * the end, each given the opaque listener pointer stored by setListener. The client and the
 * listener pointer are static, so all instances share them, and exports and deletions use
 * whichever client was built last. A caller sets the listener, calls connect and waits for
 * onInitializationFinished before exporting; a permission screen's result comes back through
 * onActivityResult.
 */
package com.dalnozo.GoogleFit;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.dalnozo.logger.Logger;

import java.util.concurrent.TimeUnit;

public class GoogleFitController
{
  // request codes
  private static final int REQUEST_CODE = 398;
  // Permission request codes
  private static final int PERMISSION_BODY = 1001;
  /**
   * Permission codes accepted by connect and turned into write scopes by permissionCodeToScope;
   * any other value yields no scope and an immediate failure.
   */
  private static final int PERMISSION_ACTIVITY = 1002;
  private static final int PERMISSION_BLOOD_PRESSURE = 1003;
  private static final int PERMISSION_GLUCOSE = 1004;
  private static final int PERMISSION_OXYGEN = 1005;
  private static final int PERMISSION_TEMPERATURE = 1006;
  // Measurement type codes
  private static final int RDT_BLOOD_PRESSURE = 2;
  /**
   * Measurement codes read by deleteMeasurement through measurementTypeCodeToDataTypes; codes 2
   * and 6 each cover two data types.
   */
  private static final int RDT_GLUCOSE = 3;
  private static final int RDT_OXYGEN = 4;
  private static final int RDT_TEMPERATURE = 5;
  private static final int RDT_WEIGHT = 6;
  private static final int RDT_HEART_RATE = 8;
  private static final int RDT_ACTIVITY = 15;
  
  /**
   * Largest number of points put in one DataSet; longer heart-rate and step series are split into
   * parts of this size, and each part is inserted separately.
   */
  private static final int PART_SIZE = 1000;

  /**
   * Shared by all instances and replaced on each connect, hasPermission or requestPermission call.
   */
  private static GoogleApiClient mClient = null;
  private Activity mActivity = null;

  /**
   * Opaque handle handed back unchanged to every native callback. It stays 0 until setListener
   * runs, and volatile makes the stored value visible to whichever thread runs the callbacks.
   */
  private static volatile long mListenerPtr = 0;

  private GoogleFitController(@NonNull Activity activity)
  {
    mActivity = activity;
  }

  /**
   * Instances are made only through create, which keeps the Activity used to build clients, name
   * the app in data sources and start resolution screens.
   */
  public static GoogleFitController create(@NonNull Activity activity)
  {
    return new GoogleFitController(activity);
  }

  /**
   * Must run before connect or an export, because the callbacks read the field when they fire, not
   * when the request was made.
   */
  public void setListener(long listenerPtr)
  {
    mListenerPtr = listenerPtr;
  }

  /**
   * Builds and connects a new client for the scopes of permissionType and reports the outcome once
   * through onInitializationFinished. On connection it reports true with a null error; on failure
   * it reports false with a message holding the error code. An unknown code reports false with a
   * null error at once. A suspended connection is only logged, and the listener is not told.
   */
  public void connect(final int permissionType)
  {
    Logger.str("GoogleFitController::connect() permissionCode = " + permissionType);

    Scope[] scopes = permissionCodeToScope(permissionType);
    if(scopes.length == 0)
    {
      Logger.str("GoogleFitController::connect() scope is null");
      onInitializationFinished(mListenerPtr, false, null);
      return;
    }

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
    for(Scope scope : scopes)
    {
      Logger.str("GoogleFitController::connect() scope = " + scope.toString());
      builder.addScope(scope);
    }

    // the client of an earlier call is let go before it is replaced
    if(mClient != null)
      mClient.disconnect();
    mClient = builder
        .addApi(Fitness.HISTORY_API)
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
        {
          @Override
          public void onConnected(Bundle dataBundle)
          {
            Logger.str("Connected to Google Fit!");
            onInitializationFinished(mListenerPtr, true, null);
          }

          @Override
          public void onConnectionSuspended(int cause)
          {
            // If your connection to the sensor gets lost at some point,
            // you'll be able to determine the reason and react to it here.
            if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
            {
              Logger.str("[E] Connection lost.  Cause: Network Lost.");
            } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
            {
              Logger.str("[E] Connection lost.  Reason: Service Disconnected");
            }
          }
        })
        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
        {
          @Override
          public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
          {
            Logger.str("GoogleFitController::onConnectionFailed() code = " + connectionResult.getErrorCode());
            onInitializationFinished(mListenerPtr, false, "Something went wrong. Error code: " + connectionResult.getErrorCode());
          }
        })
        .build();

    // connect returns at once; the result arrives later in one of the callbacks above.
    mClient.connect();
  }

  public void disconnect() {}

  /**
   * Deletes, for each data type mapped from type, the raw data this app stored from the given
   * device between startTime and endTime in ms. One request is sent per data type, so type 2 sends
   * two and an unknown type sends none. Results are only logged; the listener gets no callback.
   */
  public void deleteMeasurement(final int type, long startTime, long endTime, @NonNull String deviceManufacturer, @NonNull String deviceModel, @NonNull String deviceVersion)
  {
    DataType[] dataTypes = measurementTypeCodeToDataTypes(type);

    for(DataType dataType : dataTypes)
    {
      // Unlike buildDataSet, this attaches the device even when manufacturer or model is empty.
      DataSource dataSource = new DataSource.Builder()
          .setDataType(dataType)
          .setAppPackageName(mActivity)
          .setDevice(new Device(deviceManufacturer, deviceModel, deviceVersion, Device.TYPE_UNKNOWN))
          .setType(DataSource.TYPE_RAW)
          .build();

      DataDeleteRequest request = new DataDeleteRequest.Builder()
          .addDataSource(dataSource)
          .addDataType(dataType)
          .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
          .build();

      Fitness.HistoryApi.deleteData(mClient, request).setResultCallback(new ResultCallback<Status>()
      {
        @Override
        public void onResult(@NonNull Status status)
        {
          Logger.str("Data deletion success = " + status.isSuccess() + ", statusCode = " +
              status.getStatusCode() + ", statusMessage = " + status.getStatusMessage());
        }
      });
    }
  }

  /**
   * Inserts one blood-pressure point at timestamp in ms, with both pressures stored as floats.
   * Posture and location are first written raw and then overwritten with the library constant when
   * the input is in range. So posture 1 to 3 and location 1 to 4 are translated, and any other
   * value stays as given. The export result reaches the listener with id.
   */
  public void exportBloodPressureMeasurement(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                                             @NonNull String deviceVersion, final long timestamp, final int systolic_pressure,
                                             final int diastolic_pressure, final int body_posture, final int location)
  {
    DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, HealthDataTypes.TYPE_BLOOD_PRESSURE);
    
    DataPoint point = dataSet.createDataPoint();
    point.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

    point.getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).setFloat(systolic_pressure);
    point.getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).setFloat(diastolic_pressure);

    point.getValue(HealthFields.FIELD_BODY_POSITION).setInt(body_posture);
    point.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).setInt(location);

    // not allow POSTURE_UNKNOWN
    if(body_posture > 0 && body_posture < 4)
    {
      int posture;
      // Posture 1 is standing, 2 sitting and 3 lying down; 0 and anything above 3 skip this block.
      if(body_posture == 1)
        posture = HealthFields.BODY_POSITION_STANDING;
      else if(body_posture == 2)
        posture = HealthFields.BODY_POSITION_SITTING;
      else
        posture = HealthFields.BODY_POSITION_LYING_DOWN;
        
      point.getValue(HealthFields.FIELD_BODY_POSITION).setInt(posture);
    }

    // not allow LOCATION_UNKNOWN
    if(location > 0 && location < 5)
    {
      // When the guard passes, location 1 to 3 keeps its place and any other value is the right upper arm.
      int loc = HealthFields.BLOOD_PRESSURE_MEASUREMENT_LOCATION_RIGHT_UPPER_ARM;
      if(location == 1)
        loc = HealthFields.BLOOD_PRESSURE_MEASUREMENT_LOCATION_LEFT_WRIST;
      else if(location == 2)
        loc = HealthFields.BLOOD_PRESSURE_MEASUREMENT_LOCATION_RIGHT_WRIST;
      else if(location == 3)
        loc = HealthFields.BLOOD_PRESSURE_MEASUREMENT_LOCATION_LEFT_UPPER_ARM;
      point.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).setInt(loc);
    }

    dataSet.add(point);
    exportSet(id, dataSet);
  }

  /**
   * Inserts one blood-glucose point at timestamp in ms. relation_to_meal 1 to 3 sets the meal
   * relation, 4 sets the sleep relation to before sleep instead, and any other value leaves both
   * unset. For example, relation 2 with specimen 1 stores before-meal and capillary blood.
   */
  public void exportGlucoseMeasurement(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                                       @NonNull String deviceVersion, final long timestamp, final int glucose_level,
                                       final int relation_to_meal, final int specimen_source)
  {
    DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, HealthDataTypes.TYPE_BLOOD_GLUCOSE);
    
    DataPoint point = dataSet.createDataPoint();
    point.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

    point.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).setFloat(glucose_level);

    // not allow MEAL_UNKNOWN
    if(relation_to_meal > 0 && relation_to_meal < 4)
    {
      int relation;
      if(relation_to_meal == 1)
        relation = HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL_FASTING;
      else if(relation_to_meal == 2)
        relation = HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL_BEFORE_MEAL;
      else
        relation = HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL_AFTER_MEAL;
      point.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL).setInt(relation);
    }

    // Value 4 lies outside the meal block above, so no meal relation is stored alongside it.
    if(relation_to_meal == 4)
      point.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP).setInt(HealthFields.TEMPORAL_RELATION_TO_SLEEP_BEFORE_SLEEP);

    // Specimen input 1 is capillary blood, input 2 plasma, any other positive input whole blood, and
    // zero or negative input leaves the field unset.
    if(specimen_source > 0)
    {
      int value = HealthFields.BLOOD_GLUCOSE_SPECIMEN_SOURCE_PLASMA;
      if(specimen_source == 1)
        value = HealthFields.BLOOD_GLUCOSE_SPECIMEN_SOURCE_CAPILLARY_BLOOD;
      else if(specimen_source != 2)
        value = HealthFields.BLOOD_GLUCOSE_SPECIMEN_SOURCE_WHOLE_BLOOD;

      point.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE).setInt(value);
    }

    dataSet.add(point);
    exportSet(id, dataSet);
  }

  /**
   * Inserts a single weight point at timestamp in ms; the result reaches the listener with id.
   */
  public void exportWeightMeasurement(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                                      @NonNull String deviceVersion, final long timestamp, final float weight)
  {
    DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, DataType.TYPE_WEIGHT);

    DataPoint point = dataSet.createDataPoint();
    point.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

    point.getValue(Field.FIELD_WEIGHT).setFloat(weight);
    
    dataSet.add(point);
    exportSet(id, dataSet);
  }

  public void exportFatPercentMeasurement(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                                          @NonNull String deviceVersion, final long timestamp, final float fatPercent)
  {
    DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, DataType.TYPE_BODY_FAT_PERCENTAGE);

    DataPoint point = dataSet.createDataPoint();
    point.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

    // setFloatValues fills the point's fields in order, so fatPercent goes into the first field.
    point.setFloatValues(fatPercent);

    dataSet.add(point);
    exportSet(id, dataSet);
  }

  /**
   * Inserts a heart-rate series whose timestamps are ms offsets from timestamp, one point per
   * sample. Each part of up to PART_SIZE samples is its own DataSet and insert. The listener
   * therefore gets one onExportFinished per part, all with the same id, and an empty bpms array
   * sends nothing and reports nothing.
   */
  public void exportHeartRateMeasurement(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                                         @NonNull String deviceVersion, final long timestamp, final long[] timestamps, final int[] bpms)
  {
    // Rounds up: 2500 samples give (2500 + 999) / 1000 = 3 parts, covering indexes 0-999,
    // 1000-1999 and 2000-2499.
    int partCount = (bpms.length + PART_SIZE - 1)/ PART_SIZE;
    for(int i = 0; i < partCount; ++i)
    {
      DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, DataType.TYPE_HEART_RATE_BPM);

      dataSet = fillSetWithPoints(dataSet, Field.FIELD_BPM, timestamp, timestamps, bpms, i);

      exportSet(id, dataSet);
    }
  }

  /**
   * Inserts a step series as consecutive intervals, split into parts like the heart-rate export.
   * The listener gets one callback per part, and none for an empty steps array.
   */
  public void exportActivity(final long id, @NonNull String deviceManufacturer, @NonNull String deviceModel,
                             @NonNull String deviceVersion, final long timestamp, final long[] timestamps, final int[] steps)
  {
    int partCount = (steps.length + PART_SIZE - 1)/ PART_SIZE;
    for(int i = 0; i < partCount; ++i)
    {
      DataSet dataSet = buildDataSet(deviceManufacturer, deviceModel, deviceVersion, DataType.TYPE_STEP_COUNT_DELTA);

      dataSet = fillSetWithIntervalPoints(dataSet, Field.FIELD_STEPS, timestamp, timestamps, steps, i);

      exportSet(id, dataSet);
    }
    Logger.str("end");
  }

  /**
   * Adds the instant points for part iset, from index iset*PART_SIZE to the end of the part or of
   * timestamps. timestamps and values are read at the same index, so they must be of equal length.
   * Each point's time is timestamp plus its offset, and its value is stored as a float.
   */
  private DataSet fillSetWithPoints(DataSet dataSet, Field field, final long timestamp, final long[] timestamps, final int[] values, int iset)
  {
    Logger.str("timestamp: " + timestamp);

    // For iset 2 of 2500 samples this is min(2500, 3000) = 2500, so the last part holds 500
    // points.
    final int length = Math.min(timestamps.length, (iset + 1) * PART_SIZE);
    int i = iset * PART_SIZE;
    for(; i < length; ++i)
    {
      Logger.str("timestamp: " + timestamps[i] + " " + values[i]);
      DataPoint point = dataSet.createDataPoint();
      point.setTimestamp(timestamp + timestamps[i], TimeUnit.MILLISECONDS);
      point.getValue(field).setFloat(values[i]);
      dataSet.add(point);
    }

    return dataSet;
  }

  /**
   * Builds one step-count interval per sample, with the offsets in timestamps measured in ms from
   * timestamp. Point i covers [timestamp + timestamps[i-1], timestamp + timestamps[i]], also as the
   * first point of a part, and point 0 starts at timestamp itself. For example, with timestamp T,
   * offsets {60000, 120000} and steps {10, 20}, this yields [T, T+60000] with 10 and
   * [T+60000, T+120000] with 20. Offsets must ascend so that no interval is empty or reversed.
   */
  private DataSet fillSetWithIntervalPoints(DataSet dataSet, Field field, final long timestamp, final long[] timestamps, final int[] values, int iset)
  {
    // The first point is built outside the loop because its start depends on the part: part 0
    // starts at timestamp itself, and later parts start at the previous part's last offset. For
    // iset 1 it spans timestamps[999] to timestamps[1000], so intervals stay continuous across
    // parts.
    DataPoint first = dataSet.createDataPoint();
    first.setTimeInterval(iset == 0 ? timestamp : timestamp + timestamps[iset * PART_SIZE - 1], timestamp + timestamps[iset * PART_SIZE], TimeUnit.MILLISECONDS);
    first.getValue(field).setInt(values[iset * PART_SIZE]);
    dataSet.add(first);

    Logger.str("timestamp: " + timestamp);

    final int length = Math.min(timestamps.length, (iset + 1) * PART_SIZE);
    // Starts one past the first point, which was already added above.
    int i = iset * PART_SIZE + 1;
    for(; i < length; ++i)
    {
      Logger.str("timestamp: " + timestamps[i-1] + " " + timestamps[i] + " " + values[i]);
      DataPoint point = dataSet.createDataPoint();
      point.setTimeInterval(timestamp + timestamps[i-1], timestamp + timestamps[i], TimeUnit.MILLISECONDS);
      point.getValue(field).setInt(values[i]);
      dataSet.add(point);
    }

    return dataSet;
  }

  /**
   * Static so the host Activity can forward its results without an instance. Only request code
   * 398, the one requestPermission passes to startResolutionForResult, is handled and reported
   * through onRequestPermissionResult. The client is not reconnected here.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode != REQUEST_CODE)
      return;

    Logger.str("GoogleFitController.onActivityResult: " + resultCode);
    // Any result code other than Activity.RESULT_OK reports the permission as refused.
    onRequestPermissionResult(mListenerPtr, resultCode == Activity.RESULT_OK);
  }

  /**
   * Connects a new client for the scopes of permissionCode without showing any screen. It reports
   * true on connection, and false on failure or an unknown code. A suspended connection is only
   * logged.
   */
  private void hasPermission(int permissionCode)
  {
    Logger.str("GoogleFitController::hasPermission() permissionCode = " + permissionCode);

    Scope[] scopes = permissionCodeToScope(permissionCode);
    if(scopes.length == 0)
    {
      Logger.str("GoogleFitController::hasPermission() scope is null");
      onHasPermissionResult(mListenerPtr, false);
      return;
    }

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
    for(Scope scope : scopes)
    {
      Logger.str("GoogleFitController::hasPermission() scope = " + scope.toString());
      builder.addScope(scope);
    }

    // This replaces the shared client, so later exports go through it.
    mClient = builder.addApi(Fitness.HISTORY_API)
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() 
        {
          @Override
          public void onConnected(Bundle bundle) 
          {
            Logger.str("GoogleFitController::hasPermission() connected!");
            onHasPermissionResult(mListenerPtr, true);
          }

          @Override
          public void onConnectionSuspended(int cause) 
          {
            Logger.str("GoogleFitController::hasPermission() connection suspended");
          }
        })
        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() 
        {
          @Override
          public void onConnectionFailed(@NonNull ConnectionResult connectionResult) 
          {
            Logger.str("GoogleFitController::hasPermission() connection failed, errorCode = " + connectionResult.getErrorCode());
            onHasPermissionResult(mListenerPtr, false);
          }
        })
        .build();

    mClient.connect();
  }

  /**
   * Works like hasPermission, except that a failed connection carrying a resolution starts the
   * resolution screen instead of reporting. The outcome then arrives through onActivityResult.
   * Without a resolution, or when the screen cannot be started, false is reported at once.
   */
  private void requestPermission(int permissionCode)
  {
    Logger.str("GoogleFitController::requestPermission() permissionCode = " + permissionCode);

    Scope[] scopes = permissionCodeToScope(permissionCode);
    if(scopes.length == 0)
    {
      Logger.str("GoogleFitController::requestPermission() scope is null");
      onRequestPermissionResult(mListenerPtr, false);
      return;
    }

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity);
    for(Scope scope : scopes)
    {
      Logger.str("GoogleFitController::requestPermission() scope = " + scope.toString());
      builder.addScope(scope);
    }

    mClient = builder.addApi(Fitness.HISTORY_API)
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() 
        {
          @Override
          public void onConnected(Bundle bundle) 
          {
            Logger.str("GoogleFitController::requestPermission() connected!");
            onRequestPermissionResult(mListenerPtr, true);
          }

          @Override
          public void onConnectionSuspended(int cause) 
          {
            Logger.str("GoogleFitController::requestPermission() connection suspended");
          }
        })
        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() 
        {
          @Override
          public void onConnectionFailed(@NonNull ConnectionResult connectionResult) 
          {
            if (connectionResult.hasResolution())
            {

              try 
              {
                Logger.str("GoogleFitController::requestPermission() connectionResult has resolution");
                // Request code 398 is the value onActivityResult filters on.
                connectionResult.startResolutionForResult(mActivity, REQUEST_CODE);
              } 
              catch (IntentSender.SendIntentException e) 
              {
                e.printStackTrace();
                onRequestPermissionResult(mListenerPtr, false);
              }
            }
            else 
            {
              Logger.str("GoogleFitController::requestPermission() connectionResult no resolution");
              onRequestPermissionResult(mListenerPtr, false);
            }
          }
        })
        .build();

    mClient.connect();
  }

  /**
   * Builds an empty raw DataSet owned by this app for type. A device is attached only when both
   * manufacturer and model are non-empty; an empty version alone does not drop it.
   */
  private DataSet buildDataSet(@NonNull String deviceManufacturer, @NonNull String deviceModel, @NonNull String deviceVersion, DataType type)
  {
    Device device = null;
    if (!deviceManufacturer.isEmpty() && !deviceModel.isEmpty()) 
    {
      device = new Device(deviceManufacturer, deviceModel, deviceVersion, Device.TYPE_UNKNOWN);
    }

    DataSource dataSource = new DataSource.Builder()
      .setDataType(type)
      .setAppPackageName(mActivity)
      .setDevice(device)
      .setType(DataSource.TYPE_RAW)
      .build();

    return DataSet.create(dataSource);
  }

  /**
   * Sends the set asynchronously on the shared client. When the result arrives, the listener gets
   * id, the success flag and the status message.
   */
  private void exportSet(final long id, DataSet dataSet)
  {
    Fitness.HistoryApi.insertData(mClient, dataSet).setResultCallback(new ResultCallback<Status>()
    {
      @Override
      public void onResult(@NonNull Status status)
      {
        Logger.str("export result: " + status.isSuccess());
        onExportFinished(mListenerPtr, id, status.isSuccess(), status.getStatusMessage());
      }
    });
  }

  /**
   * Maps a permission code to the write scopes a client must request; blood pressure asks for two,
   * the body scope and its own. An unknown code gives an empty array, which connect, hasPermission
   * and requestPermission treat as failure.
   */
  private Scope[] permissionCodeToScope(int permissionCode)
  {
    // Define scopes using permission
    Scope[] scope;
    switch(permissionCode)
    {
      case PERMISSION_BODY:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body.write")};
        break;
      case PERMISSION_ACTIVITY:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.activity.write")};
        break;
      case PERMISSION_BLOOD_PRESSURE:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body.write"),
                            new Scope("https://www.googleapis.com/auth/fitness.blood_pressure.write")};
        break;
      case PERMISSION_GLUCOSE:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.blood_glucose.write")};
        break;
      case PERMISSION_OXYGEN:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.oxygen_saturation.write")};
        break;
      case PERMISSION_TEMPERATURE:
        scope = new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body_temperature.write")};
        break;
      default:
        Logger.str("[E] Google Fit: unknown permission code");
        scope = new Scope[]{};
        break;
    }
    return scope;
  }

  /**
   * Maps a measurement code to the data types deleteMeasurement clears. Blood pressure also clears
   * heart rate, and weight also clears body-fat percentage. An unknown code gives an empty array,
   * so nothing is deleted.
   */
  private DataType[] measurementTypeCodeToDataTypes(int type)
  {
    DataType[] result;
    switch(type)
    {
      case RDT_BLOOD_PRESSURE:
        result = new DataType[]{HealthDataTypes.TYPE_BLOOD_PRESSURE, DataType.TYPE_HEART_RATE_BPM};
        break;
      case RDT_GLUCOSE:
        result = new DataType[]{HealthDataTypes.TYPE_BLOOD_GLUCOSE};
        break;
      case RDT_OXYGEN:
        result = new DataType[]{HealthDataTypes.TYPE_OXYGEN_SATURATION};
        break;
      case RDT_TEMPERATURE:
        result = new DataType[]{HealthDataTypes.TYPE_BODY_TEMPERATURE};
        break;
      case RDT_WEIGHT:
        result = new DataType[]{DataType.TYPE_WEIGHT, DataType.TYPE_BODY_FAT_PERCENTAGE};
        break;
      case RDT_HEART_RATE:
        result = new DataType[]{DataType.TYPE_HEART_RATE_BPM};
        break;
      case RDT_ACTIVITY:
        result = new DataType[]{DataType.TYPE_STEP_COUNT_DELTA};
        break;
      default:
        Logger.str("[E] invalid measyrementType passed " + type);
        result = new DataType[]{};
        break;
    }
    return result;
  }

  /**
   * Implemented in native code. Each receives the pointer given to setListener and is called from
   * the result callbacks above: once per connection attempt, insert or permission check.
   */
  private static native void onInitializationFinished(long listenerPtr, boolean success, String error);
  private static native void onExportFinished(long listenerPtr, long id, boolean success, String error);
  private static native void onHasPermissionResult(long listenerPtr, boolean result);
  private static native void onRequestPermissionResult(long listenerPtr, boolean result);
}
