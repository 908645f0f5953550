// Stand-in for Google Play services (client API and the on-device host): one value a fitness data type carries.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_PERCENTAGE = new Field("percentage");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
