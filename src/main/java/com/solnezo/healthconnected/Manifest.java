/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.solnezo.healthconnected;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnezo.healthconnected.permission.C2D_MESSAGE";
    }
}
