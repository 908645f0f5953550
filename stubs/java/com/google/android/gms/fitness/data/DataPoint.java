// Stand-in for Google Play services (client API and the on-device host): one measurement: a time (or interval) and its type's field values.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new LinkedHashMap<>();
    private long startNanos;
    private long endNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field f : dataSource.getDataType().getFields()) {
            values.put(f, new Value());
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    /** An instant: start and end are both the timestamp. */
    public void setTimestamp(long timestamp, TimeUnit unit) {
        startNanos = endNanos = unit.toNanos(timestamp);
    }

    public void setTimeInterval(long start, long end, TimeUnit unit) {
        if (end < start) {
            throw new IllegalArgumentException("interval ends before it starts");
        }
        startNanos = unit.toNanos(start);
        endNanos = unit.toNanos(end);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    /** The value of a field of this point's type; a field the type lacks is refused. */
    public Value getValue(Field field) {
        Value v = values.get(field);
        if (v == null) {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        return v;
    }

    /** Sets the type's fields, in order, one value each. */
    public void setFloatValues(float... floats) {
        if (floats.length != values.size()) {
            throw new IllegalArgumentException(getDataType() + " has " + values.size() + " fields, got " + floats.length);
        }
        int i = 0;
        for (Value v : values.values()) {
            v.setFloat(floats[i++]);
        }
    }
}
