// Stand-in for Google Play services (client API and the on-device host): the health data types.
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {
    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("blood_pressure",
            HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC,
            HealthFields.FIELD_BODY_POSITION, HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION);
    public static final DataType TYPE_BLOOD_GLUCOSE = new DataType("blood_glucose",
            HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL,
            HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE);
    /**
     * Only the saturation field is carried here, while the Play services type also carries
     * supplemental oxygen and measurement method fields.
     */
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("oxygen_saturation",
            HealthFields.FIELD_OXYGEN_SATURATION);
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("body_temperature",
            HealthFields.FIELD_BODY_TEMPERATURE);

    private HealthDataTypes() {
    }
}
