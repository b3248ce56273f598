/*
 * Checks the three IntentServices that receive Play services deliveries: LocationService,
 * GeofenceService and ActivityRecognitionService. Each test builds an Intent shaped like a
 * delivery, runs it through the service with buildIntentService and handleIntent, and then reads
 * what PostedEvents recorded. Empty or rejected intents must post nothing, and accepted ones post
 * the delivered object itself.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Each IntentService receives what Play services delivers and posts it on EventBus. The hidden keys read as "". */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesDeliveryTest {
    private PostedEvents posted;

    @Before
    public void setUp() {
        // The battery's sticky broadcast, for the filter action the services read.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("").putExtra("", BatteryManager.BATTERY_STATUS_FULL));
        posted = PostedEvents.register();
    }

    @After
    public void tearDown() {
        posted.unregister();
    }

    private void deliver(Class<? extends IntentService> serviceClass, Intent intent) {
        // create() then handleIntent() runs onCreate and then onHandleIntent once, on the test
        // thread.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
    }

    @Test
    public void locationServicePostsTheLocationWithItsExtras() {
        deliver(LocationService.class, new Intent());
        assertTrue(posted.events.isEmpty());

        Location location = new Location("fused");
        location.setLatitude(52.5);
        deliver(LocationService.class, new Intent().putExtra("", location));

        assertEquals(1, posted.events.size());
        Location sent = (Location) posted.events.get(0);
        // assertSame shows that the service posts the delivered Location object itself, so the
        // extras read below were added to that same object.
        assertSame(location, sent);
        // UUID.fromString throws on a malformed value, so this line fails the test unless the
        // service attached a well-formed UUID string.
        UUID.fromString(sent.getExtras().getString(""));
    }

    /**
     * Builds the Intent that GeofencingEvent reads: the transition, the single geofence id "home"
     * and the triggering location.
     */
    private Intent geofencingIntent(int transition, Location location) {
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList("home")))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
    }

    @Test
    public void geofenceServicePostsEnterAndExitOnly() {
        Location location = new Location("fused");
        // A dwell transition, and an enter event that carries an error code, are both dropped.
        deliver(GeofenceService.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_DWELL, location));
        deliver(GeofenceService.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        assertTrue(posted.events.isEmpty());

        deliver(GeofenceService.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location));
        deliver(GeofenceService.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_EXIT, location));

        assertEquals(2, posted.events.size());
        // Index 1 is the exit event, because the enter event was posted first.
        GeofencingEvent event = (GeofencingEvent) posted.events.get(1);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, event.getGeofenceTransition());
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
        // The battery extras are set on the triggering location: the last one is whether it charges.
        assertTrue(event.getTriggeringLocation().getExtras().getBoolean(""));
    }

    private Intent activityIntent(int type) {
        // Wraps one detected activity at confidence 90 as the result extra, the form that
        // ActivityRecognitionResult.extractResult reads back.
        return new Intent().putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(new DetectedActivity(type, 90), 1000L, 1000L));
    }

    @Test
    public void activityRecognitionServicePostsKnownActivitiesOnly() {
        // TILTING is not among the activities the service passes on, and an Intent without a
        // result makes extractResult return null; neither of them posts.
        deliver(ActivityRecognitionService.class, activityIntent(DetectedActivity.TILTING));
        deliver(ActivityRecognitionService.class, new Intent());
        assertTrue(posted.events.isEmpty());

        deliver(ActivityRecognitionService.class, activityIntent(DetectedActivity.STILL));

        assertEquals(1, posted.events.size());
        ActivityRecognitionResult result = (ActivityRecognitionResult) posted.events.get(0);
        assertEquals(DetectedActivity.STILL, result.getMostProbableActivity().getType());
    }
}
