/*
 * Stand-in for Google Play services' ConnectionResult, which no package registry serves: only the
 * result codes that the stand-in GooglePlayServicesUtil returns.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
