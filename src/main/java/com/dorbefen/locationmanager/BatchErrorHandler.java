/*
 * Volley error callback for one batch upload: it reports the error to the service first, then
 * tells the service that the locations it was built with failed.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorHandler implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final List locations;

    BatchErrorHandler(BackgroundGeolocationService service, List locations) {
        this.service = service;
        this.locations = locations;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.handleBatchResult(false, locations);
    }
}
