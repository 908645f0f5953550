// Stand-in for Google Play services (client API and the on-device host): a kind of fitness data and the fields it carries.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_WEIGHT = new DataType("weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("body_fat_percentage", Field.FIELD_PERCENTAGE);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("heart_rate_bpm", Field.FIELD_BPM);
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("step_count_delta", Field.FIELD_STEPS);

    private final String name;
    private final List<Field> fields;

    DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
