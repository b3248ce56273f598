/*
 * Handles geofence transition intents from Google Play services. It parses the GeofencingEvent,
 * logs the error code and stops if the event reports an error. Otherwise it adds the current
 * battery fraction and charging flag, read from the sticky battery broadcast, to the triggering
 * Location's extras. Only enter and exit transitions are then posted on the default EventBus.
 * Because the location is annotated before that check, other transition types are annotated but
 * not forwarded.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String logTag = StringTable.p("");

    public GeofenceService() {
        super(StringTable.p(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
        Log.i(StringDecoder.J(""), StringDecoder.J("") + geofenceEvent);
        if (geofenceEvent.hasError()) {
            Log.e(StringDecoder.J(""), StringDecoder.J("") + geofenceEvent.getErrorCode());
            return;
        }
        Location location = geofenceEvent.getTriggeringLocation();
        // Existing extras are kept and extended; a new Bundle is used only when the location has
        // none.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        IntentFilter ifilter = new IntentFilter(StringDecoder.J(""));
        // Registering a null receiver returns the last sticky broadcast without subscribing, so
        // there is nothing to unregister afterwards.
        Intent batteryStatus = registerReceiver(null, ifilter);
        // Level divided by scale gives a fraction of full charge; for example, level 57 with scale
        // 100 gives 0.57.
        float batteryLevel = ((float) batteryStatus.getIntExtra(StringDecoder.J(""), -1)) / ((float) batteryStatus.getIntExtra(StringDecoder.J(""), -1));
        extras.putFloat(StringDecoder.J(""), batteryLevel);
        int status = batteryStatus.getIntExtra(StringDecoder.J(""), -1);
        // A full battery counts as charging as well as an actively charging one.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        extras.putBoolean(StringDecoder.J(""), isCharging);
        location.setExtras(extras);
        int transitionType = geofenceEvent.getGeofenceTransition();
        // Any transition other than enter or exit ends here without posting.
        if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER && transitionType != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        EventBus.getDefault().post(geofenceEvent);
    }
}
