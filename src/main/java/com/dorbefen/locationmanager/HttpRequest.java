/*
 * A Volley JSON request that adds caller-supplied headers, a 20-second initial timeout and a
 * status report on the EventBus. The constructor stores a JSONObject of headers, which getHeaders
 * flattens into a string map when Volley sends the request. parseNetworkResponse runs on a Volley
 * worker thread. It first posts a Bundle describing the status and body to the default EventBus.
 * It then turns statuses 200 to 204 into a success carrying parsed JSON, and any other status into
 * an error for the error listener.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String logTag = StringTable.p("");
    private JSONObject requestHeaders;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headers, Listener listener, ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        // Initial timeout is 20000 ms, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Using the URL as the tag lets all requests to one URL be cancelled together through the
        // queue's cancelAll(tag).
        setTag(url);
        this.requestHeaders = headers;
    }

    protected Response parseNetworkResponse(NetworkResponse httpResponse) {
        Log.i(StringTable.p(""), StringTable.p("") + httpResponse.statusCode);
        String responseBody = null;
        Bundle response = new Bundle();
        response.putString(StringTable.p(""), StringTable.p(""));
        response.putInt(StringTable.p(""), httpResponse.statusCode);
        // The Bundle always carries the status code and a boolean set to true; the body is added
        // only when response data is non-null.
        response.putBoolean(StringTable.p(""), true);
        if (httpResponse.data != null) {
            // Bytes are decoded with the platform default charset, not a charset taken from the
            // response headers.
            responseBody = new String(httpResponse.data);
            response.putString(StringTable.p(""), responseBody);
        }
        EventBus.getDefault().post(response);
        // 200 through 204 inclusive count as success; for example, 201 succeeds and 205 goes to
        // the error branches.
        if (httpResponse.statusCode >= HttpURLConnection.HTTP_OK && httpResponse.statusCode <= HttpURLConnection.HTTP_NO_CONTENT) {
            JSONObject jsonResponse = new JSONObject();
            if (responseBody != null && responseBody.length() > 0) {
                try {
                    // A body that is not valid JSON only prints a stack trace, and the request
                    // still succeeds with an empty JSONObject, as it does for an empty body.
                    jsonResponse = new JSONObject(responseBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(httpResponse));
        } else if (responseBody != null) {
            Log.i(StringTable.p(""), StringTable.p(""));
            Log.i(StringTable.p(""), responseBody);
            // A body is present here, so the error message includes the status code; responses
            // without data get a fixed message instead.
            return Response.error(new VolleyError(StringTable.p("") + httpResponse.statusCode));
        } else {
            return Response.error(new VolleyError(StringTable.p("")));
        }
    }

    /**
     * Copies each non-null header name with its value read as a string. A JSONException stops the
     * copy, and the headers gathered so far are returned. The headers object given to the
     * constructor must be non-null for keys() to work.
     */
    public Map getHeaders() {
        Map headers = new HashMap();
        Iterator<?> keysToCopyIterator = this.requestHeaders.keys();
        try {
            while (keysToCopyIterator.hasNext()) {
                String key = (String) keysToCopyIterator.next();
                if (key != null) {
                    headers.put(key, this.requestHeaders.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }
}
