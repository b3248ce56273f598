package com.dorbefen.locationmanager;

import com.android.volley.Response;

class RequestSuccessHandler implements Response.Listener {
    final BackgroundGeolocationService service;

    RequestSuccessHandler(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Object response) {
        // HttpRequest has posted the response on EventBus already.
    }
}
