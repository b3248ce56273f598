package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley error callback for a request tied to no location or batch: it only forwards the error to
 * the service.
 */
class RequestErrorHandler implements Response.ErrorListener {
    final BackgroundGeolocationService service;

    RequestErrorHandler(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
    }
}
