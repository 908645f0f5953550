// Stand-in for Google Play services (client API and the on-device host): fields of the health data types.
package com.google.android.gms.fitness.data;

public final class HealthFields {
    public static final Field FIELD_BLOOD_PRESSURE_SYSTOLIC = new Field("blood_pressure_systolic");
    public static final Field FIELD_BLOOD_PRESSURE_DIASTOLIC = new Field("blood_pressure_diastolic");
    public static final Field FIELD_BODY_POSITION = new Field("body_position");
    public static final Field FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION = new Field("blood_pressure_measurement_location");
    public static final Field FIELD_BLOOD_GLUCOSE_LEVEL = new Field("blood_glucose_level");
    public static final Field FIELD_TEMPORAL_RELATION_TO_MEAL = new Field("temporal_relation_to_meal");
    public static final Field FIELD_TEMPORAL_RELATION_TO_SLEEP = new Field("temporal_relation_to_sleep");
    public static final Field FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE = new Field("blood_glucose_specimen_source");
    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation");
    public static final Field FIELD_BODY_TEMPERATURE = new Field("body_temperature");

    private HealthFields() {
    }
}
