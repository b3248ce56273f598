/*
 * Stand-in for Google Play services, which runs only beside the Google Play services app on a device.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
