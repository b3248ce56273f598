/*
 * A runnable demonstration rather than a check. It builds and starts the service through
 * Robolectric with an Intent that carries no extras. It then prints every captured log line,
 * whether a toast appeared and its text, and whether the service stopped itself. It asserts
 * nothing, so it passes whatever the service does.
 */
package com.dorbefen.locationmanager;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: it starts BackgroundGeolocationService with an Intent and shows what came of it.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void startService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand with flags 0 and
        // start id 1.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent)
                .create()
                .startCommand(0, 1)
                .get();

        System.out.println("Service log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.type + " " + item.tag + ": " + item.msg);
        }
        System.out.println("Toast shown: " + (ShadowToast.getLatestToast() != null)
                + ", text: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        System.out.println("Service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
