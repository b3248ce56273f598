/*
 * Robolectric tests of BackgroundGeolocationService. In setUp the service is created with a bare
 * Intent and EventBus posts are recorded, and tearDown destroys the service unless a test already
 * did. The tests drive the service through onStartCommand, onConnected, LocationTimeoutTask,
 * reconfigure and posted Locations. They read the stub GoogleApiClient's requests map to see what
 * was asked of Play services, and they set private fields such as keyChecked, keyValid and
 * isMoving by reflection to reach states past the licence check.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private Intent intent;
    private ServiceController<BackgroundGeolocationService> controller;
    private BackgroundGeolocationService service;
    private PostedEvents posted;

    @Before
    public void setUp() {
        intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        controller = Robolectric.buildService(BackgroundGeolocationService.class, intent).create();
        service = controller.get();
        posted = PostedEvents.register();
    }

    @After
    public void tearDown() {
        posted.unregister();
        // Checking the static instance flag avoids a second destroy, since some tests destroy the
        // service themselves.
        if (BackgroundGeolocationService.isInstanceCreated()) {
            controller.destroy();
        }
    }

    @Test
    public void startWithoutKeyShowsToastAndStops() {
        // The bare Intent carries no key, so the service answers START_NOT_STICKY, shows a toast
        // and stops itself. It still stays on EventBus until onDestroy unregisters it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));

        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(EventBus.getDefault().isRegistered(service));

        controller.destroy();
        assertFalse(BackgroundGeolocationService.isInstanceCreated());
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    @Test
    public void onConnectedRequestsActivityUpdatesOnceKeyIsValid() {
        service.onStartCommand(intent, 0, 1);
        GoogleApiClient client = connectedClient();

        // The stub client has no callbacks, so onConnected is called by hand; with the key not yet
        // checked, nothing may be requested.
        service.onConnected(null);
        assertTrue("the licence check holds back the requests", client.requests.isEmpty());

        // Setting both key flags by reflection stands in for a passed licence check, so the second
        // onConnected goes on to request updates.
        ReflectionHelpers.setField(service, "keyChecked", true);
        ReflectionHelpers.setField(service, "keyValid", true);
        service.onConnected(null);

        PendingIntent activityUpdates = null;
        // Only the request aimed at ActivityRecognitionService is picked out, so other registered
        // requests do not affect the test.
        for (PendingIntent pendingIntent : client.requests.keySet()) {
            if (ActivityRecognitionService.class.getName().equals(
                    shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName())) {
                activityUpdates = pendingIntent;
            }
        }
        assertNotNull(activityUpdates);
        assertTrue(shadowOf(activityUpdates).isServiceIntent());
        // The stub stores each activity request's detection interval as the map value, so this
        // checks an interval of 10000 ms.
        assertEquals(10000L, client.requests.get(activityUpdates));
        assertEquals(1, posted.of(Bundle.class).size());
    }

    @Test
    public void locationTimeoutEndsTheWaitOnlyWhileWaiting() {
        GoogleApiClient client = connectedClient();
        // A single-update location request is registered by hand so the test can see whether the
        // timeout removes it from the client.
        service.singleUpdatePendingIntent = PendingIntent.getService(service, 1,
                new Intent(service, LocationService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(client,
                LocationRequest.create().setNumUpdates(1), service.singleUpdatePendingIntent);
        LocationTimeoutTask task = new LocationTimeoutTask(service);

        // While not waiting, run() must leave both the events and the request alone.
        service.waitingForLocation = false;
        task.run();
        assertTrue(posted.events.isEmpty());
        assertEquals(1, client.requests.size());

        service.waitingForLocation = true;
        task.run();
        assertFalse(service.waitingForLocation);
        assertTrue(client.requests.isEmpty());
        assertEquals(1, posted.of(Bundle.class).size());
    }

    @Test
    public void reconfigureBeforeAnyMovingStateIsPersisted() {
        service.onStartCommand(intent, 0, 1);
        GoogleApiClient client = connectedClient();

        // reconfigure is private, so it is called by reflection with an empty Bundle; with no
        // moving state saved yet, only the activity request is left.
        ReflectionHelpers.callInstanceMethod(service, "reconfigure", ClassParameter.from(Bundle.class, new Bundle()));

        assertEquals("activity updates only", 1, client.requests.size());
    }

    @Test
    public void locationAfterTheChangeToStationaryIsPosted() {
        startVerified();

        // LocationService posts delivered Locations on EventBus, so posting one here feeds the
        // service the same way.
        EventBus.getDefault().post(new Location("fused"));

        assertEquals(1, posted.of(Bundle.class).size());
    }

    @Test
    public void debugTurnedOnAfterStartPlaysTones() {
        startVerified();
        // debug is switched on only after onStartCommand, so this checks that the flag is read
        // when the location arrives.
        ReflectionHelpers.setField(service, "debug", true);

        EventBus.getDefault().post(new Location("fused"));

        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    /** Started with debug off, past the licence check, with a change to stationary waiting for its location. */
    private void startVerified() {
        service.onStartCommand(intent, 0, 1);
        connectedClient();
        ReflectionHelpers.setField(service, "keyChecked", true);
        ReflectionHelpers.setField(service, "keyValid", true);
        ReflectionHelpers.setField(service, "lastCheck", Calendar.getInstance());
        ReflectionHelpers.setField(service, "isMoving", false);
        ReflectionHelpers.setField(service, "locationQueued", true);
        // The hidden setting names all read as "", so the loaded values clash: start from none, as with no config given.
        Settings.values.clear();
    }

    /**
     * Builds a stub client with no callbacks, so connect() only marks it connected. The client is
     * then installed on the service, so its requests land in the map the tests read.
     */
    private GoogleApiClient connectedClient() {
        GoogleApiClient client = new GoogleApiClient.Builder(service).build();
        client.connect();
        service.googleApiClient = client;
        return client;
    }
}
