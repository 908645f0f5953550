// Stand-in for Google Play services (client API and the on-device host): the value of one field in a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private Number value;

    Value() {
    }

    public void setFloat(float v) {
        value = v;
    }

    public void setInt(int v) {
        value = v;
    }

    public float asFloat() {
        return get().floatValue();
    }

    public int asInt() {
        return get().intValue();
    }

    private Number get() {
        if (value == null) {
            throw new IllegalStateException("value not set");
        }
        return value;
    }
}
