// Stand-in for the Samsung SDK's exception thrown when the device does not support the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
