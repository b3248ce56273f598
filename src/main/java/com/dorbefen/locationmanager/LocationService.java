/*
 * Receives location updates as intents and ignores any intent without a location extra. Each
 * Location's extras get the battery fraction, the charging flag and a fresh random UUID string.
 * The Location itself is then posted on the default EventBus.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class LocationService extends IntentService {
    private static final String logTag = StringDecoder.J("");
    private static final float distanceFilter = 1000.0f;

    public LocationService() {
        super(StringDecoder.J(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads the fix from a Parcelable extra; if the extra is absent, location is null and the
        // intent is skipped.
        Location location = intent.getParcelableExtra(StringTable.p(""));
        if (location != null) {
            Log.i(StringTable.p(""), StringTable.p("") + location.toString());
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            IntentFilter ifilter = new IntentFilter(StringTable.p(""));
            Intent batteryStatus = registerReceiver(null, ifilter);
            // Level divided by scale gives a fraction of full charge; for example, 30 of 100 gives
            // 0.3.
            float batteryLevel = ((float) batteryStatus.getIntExtra(StringTable.p(""), -1)) / ((float) batteryStatus.getIntExtra(StringTable.p(""), -1));
            extras.putFloat(StringTable.p(""), batteryLevel);
            int status = batteryStatus.getIntExtra(StringTable.p(""), -1);
            // Both charging and full statuses set the flag to true.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(StringTable.p(""), isCharging);
            // A new random UUID is drawn for each delivery, so two posts of the same fix carry
            // different identifiers.
            extras.putString(StringTable.p(""), UUID.randomUUID().toString());
            location.setExtras(extras);
            EventBus.getDefault().post(location);
        }
    }
}
