/*
 * Describes one circular geofence and builds the Play Services objects needed to register it. The
 * constructor turns the entry and exit flags into a transition mask and gives the instance a
 * request code from a static counter. toGeofencingRequest packs the fields into a request that
 * never expires. createPendingIntent makes the PendingIntent that sends transitions to
 * GeofenceService, and toJson exports the id, radius and coordinates.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    public String requestId;
    public double latitude;
    public double longitude;
    public float radius;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;

    public int status;

    /**
     * Distinct per instance so each fence gets its own PendingIntent; with equal codes and an
     * equal Intent, getService would return one shared object.
     */
    private int requestCode;
    public PendingIntent pendingIntent;
    public int transitionTypes;

    public int loiteringDelay;

    /**
     * Static, so codes run 1, 2, 3 across all fences in the process and restart from 0 when the
     * process restarts.
     */
    private static int lastRequestCode = 0;
    private static int nextRequestCode() {
        return ++lastRequestCode;
    }

    public TSGeofence(String requestId, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit) {
        this.requestCode = nextRequestCode();
        this.requestId    = requestId;
        this.radius       = radius;
        this.latitude     = latitude;
        this.longitude    = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        // Mask examples: entry only gives ENTER (1), exit only gives EXIT (2), and both give 1 | 2
        // = 3.
        this.transitionTypes = 0;
        if (this.notifyOnEntry) {
            this.transitionTypes =  Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        } else if (!this.notifyOnEntry) {
            // With neither flag set the mask falls back to 3, so such a fence still reports both
            // entering and leaving.
            this.transitionTypes = 3;
        }
    }

    public GeofencingRequest toGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside the circle when the fence is added gets an immediate enter
        // trigger.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(
                new Geofence.Builder()
                        .setRequestId(requestId)
                        .setCircularRegion(latitude, longitude, radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(transitionTypes)
                        .build()
        );
        return builder.build();
    }

    public PendingIntent createPendingIntent(BackgroundGeolocationService service) {
        Intent intent = new Intent(service, GeofenceService.class);
        // Kept in the field as well as returned, so the same PendingIntent is available later;
        // FLAG_UPDATE_CURRENT reuses an existing matching one instead of creating a second.
        this.pendingIntent = PendingIntent.getService(service, this.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return this.pendingIntent;
    }

    /**
     * Only the id, radius and coordinates are written; the notify flags, transitionTypes,
     * loiteringDelay and status are left out. If a put fails, the error is printed and the partly
     * filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings$ActivityRecognitionService.decode(""), requestId);
            json.put(Strings$ActivityRecognitionService.decode(""), radius);
            json.put(Strings$ActivityRecognitionService.decode(""), latitude);
            json.put(Strings$ActivityRecognitionService.decode(""), longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
