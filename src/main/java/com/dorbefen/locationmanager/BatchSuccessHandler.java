package com.dorbefen.locationmanager;

import com.android.volley.Response;

import java.util.List;

/**
 * Volley success callback for one batch upload: it ignores the response and tells the service that
 * the batch of locations it holds went through.
 */
class BatchSuccessHandler implements Response.Listener {
    final BackgroundGeolocationService service;
    final List locations;

    BatchSuccessHandler(BackgroundGeolocationService service, List locations) {
        this.service = service;
        this.locations = locations;
    }

    @Override
    public void onResponse(Object response) {
        service.handleBatchResult(true, locations);
    }
}
