package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

/**
 * Volley success callback for one stored location: it discards the response and calls the
 * service's handleLocationResult with true and the record it was created with.
 */
class LocationSuccessHandler implements Response.Listener {
    final BackgroundGeolocationService service;
    final LocationRecord record;

    LocationSuccessHandler(BackgroundGeolocationService service, LocationRecord record) {
        this.service = service;
        this.record = record;
    }

    @Override
    public void onResponse(Object response) {
        service.handleLocationResult(true, record);
    }
}
