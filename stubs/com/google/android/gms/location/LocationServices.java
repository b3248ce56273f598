/*
 * Stand-in for Google Play services, which runs only beside the Google Play services app on a device.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    /**
     * Unlike Play services, which returns a PendingResult, these calls just store or remove the
     * request in the client map.
     */
    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            client.requests.put(callbackIntent, request);
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            client.requests.remove(callbackIntent);
        }
    }

    public static class GeofencingApi {
        public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            client.requests.put(pendingIntent, request);
        }

        public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            client.requests.remove(pendingIntent);
        }
    }
}
