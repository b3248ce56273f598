/*
 * Tests TSGeofence in two ways: how its two notify flags map to Play services transition types,
 * and that createPendingIntent gives each geofence its own service PendingIntent. That
 * PendingIntent is aimed at GeofenceService and kept on the geofence.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    @Test
    public void transitionTypesFollowTheNotifySettings() {
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, new TSGeofence("a", 100f, 1, 2, true, false).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, new TSGeofence("b", 100f, 1, 2, false, true).transitionTypes);
        // With both flags false the result is 3, the sum of ENTER (1) and EXIT (2), so both
        // transitions are watched.
        assertEquals(3, new TSGeofence("c", 100f, 1, 2, false, false).transitionTypes);
    }

    @Test
    public void eachGeofenceGetsItsOwnPendingIntentForGeofenceService() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        TSGeofence home = new TSGeofence("home", 100f, 52.5, 13.4, true, true);
        TSGeofence work = new TSGeofence("work", 100f, 52.6, 13.5, true, true);

        PendingIntent homeIntent = home.createPendingIntent(service);
        ShadowPendingIntent shadow = shadowOf(homeIntent);
        assertSame(homeIntent, home.pendingIntent);
        assertTrue(shadow.isServiceIntent());
        assertEquals(GeofenceService.class.getName(), shadow.getSavedIntent().getComponent().getClassName());
        // Distinct request codes keep the two PendingIntents apart; otherwise Android could treat
        // them as the same PendingIntent, and one geofence's intent would replace the other's.
        assertNotEquals(shadow.getRequestCode(), shadowOf(work.createPendingIntent(service)).getRequestCode());

        // toGeofencingRequest uses the geofence's name as the request id.
        assertEquals("home", home.toGeofencingRequest().getGeofences().get(0).getRequestId());
    }
}
