/*
 * Stand-in for Google Play services, which runs only beside the Google Play services app on a device.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Object API = new Object();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            client.requests.put(callbackIntent, detectionIntervalMillis);
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            client.requests.remove(callbackIntent);
        }
    }
}
