// Stand-in for Google Play services (client API and the on-device host): which stored fitness data to delete.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final long startNanos;
    private final long endNanos;
    private final List<DataType> dataTypes;
    private final List<DataSource> dataSources;

    private DataDeleteRequest(Builder b) {
        startNanos = b.startNanos;
        endNanos = b.endNanos;
        dataTypes = new ArrayList<>(b.dataTypes);
        dataSources = new ArrayList<>(b.dataSources);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public static final class Builder {
        private long startNanos;
        private long endNanos;
        private boolean intervalSet;
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<DataSource> dataSources = new ArrayList<>();

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            // This only rejects an end before the start, so equal ends or a start at or below zero
            // get through, while the Play services builder wants a start above zero and an end
            // after it.
            if (end < start) {
                throw new IllegalArgumentException("interval ends before it starts");
            }
            startNanos = unit.toNanos(start);
            endNanos = unit.toNanos(end);
            intervalSet = true;
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder addDataSource(DataSource dataSource) {
            dataSources.add(dataSource);
            return this;
        }

        public DataDeleteRequest build() {
            if (!intervalSet) {
                throw new IllegalStateException("time interval not set");
            }
            return new DataDeleteRequest(this);
        }
    }
}
