/*
 * Runnable that gives up on a pending single location request. When the service is still waiting,
 * it clears that wait, stops the fused-location updates tied to singleUpdatePendingIntent if the
 * Google API client is connected, and posts a Bundle with the LOCATION_ERROR_TIMEOUT code on the
 * default EventBus.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

class LocationTimeoutTask implements Runnable {
    final BackgroundGeolocationService service;

    LocationTimeoutTask(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.i(Strings$ActivityRecognitionService.decode(""), Strings$ActivityRecognitionService.decode(""));
        // When the wait has already ended, nothing is removed or posted.
        if (!service.waitingForLocation) {
            return;
        }
        // Clearing the flag first means a second run of this task stops at the check above.
        service.waitingForLocation = false;

        // removeLocationUpdates needs a connected client; when disconnected, only the event is
        // posted.
        if (service.googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(service.googleApiClient, service.singleUpdatePendingIntent);
        }

        Bundle event = new Bundle();
        event.putString(Strings$ActivityRecognitionService.decode(""), Strings$ActivityRecognitionService.decode(""));
        event.putBoolean(Strings$ActivityRecognitionService.decode(""), true);
        event.putBoolean(Strings$ActivityRecognitionService.decode(""), false);
        event.putInt(Strings$ActivityRecognitionService.decode(""), BackgroundGeolocationService.LOCATION_ERROR_TIMEOUT);
        event.putString(Strings$ActivityRecognitionService.decode(""), Strings$ActivityRecognitionService.decode(""));

        EventBus.getDefault().post(event);
    }
}
