package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationRecord;

/**
 * Volley error callback for one stored location: it passes the error to the service's
 * onRequestError, then calls handleLocationResult with false and the record it was created with.
 */
class LocationErrorHandler implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final LocationRecord record;

    LocationErrorHandler(BackgroundGeolocationService service, LocationRecord record) {
        this.service = service;
        this.record = record;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.handleLocationResult(false, record);
    }
}
