// Stand-in for the ANT+ plugins' RequestAccessResult: why a scan or access request stopped.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    DEPENDENCY_NOT_INSTALLED
}
