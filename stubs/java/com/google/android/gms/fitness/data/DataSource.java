// Stand-in for Google Play services (client API and the on-device host): where fitness data comes from (type, app, device).
package com.google.android.gms.fitness.data;

import android.content.Context;

import java.util.Objects;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType dataType;
    private final String appPackageName;
    private final Device device;
    private final int type;

    private DataSource(Builder b) {
        dataType = b.dataType;
        appPackageName = b.appPackageName;
        device = b.device;
        type = b.type;
    }

    /**
     * The public class exposes getDataType(); here it is package-private, so only this package can
     * read a source's type.
     */
    DataType getDataType() {
        return dataType;
    }

    public static final class Builder {
        private DataType dataType;
        private String appPackageName;
        private Device device;
        /**
         * The type defaults to TYPE_RAW, so build() works without setType, unlike the public
         * Builder, which requires a type.
         */
        private int type = TYPE_RAW;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setAppPackageName(Context context) {
            this.appPackageName = context.getPackageName();
            return this;
        }

        /** May be null: the source then has no device. */
        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("data type not set");
            }
            return new DataSource(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource s = (DataSource) o;
        return type == s.type && dataType == s.dataType
                && Objects.equals(appPackageName, s.appPackageName) && Objects.equals(device, s.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, appPackageName, device, type);
    }
}
