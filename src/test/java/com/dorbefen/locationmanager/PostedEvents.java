/*
 * EventBus subscriber for tests: register() creates and subscribes one, and of(type) filters what
 * it recorded by class. Tests must call unregister in teardown, or the default EventBus keeps it
 * and later tests' posts leak into it.
 */
package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records every event posted on EventBus while it is registered. */
public class PostedEvents {
    /**
     * Copy-on-write lets posts arriving from other threads, such as Volley's, add events while the
     * test thread iterates.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public static PostedEvents register() {
        PostedEvents posted = new PostedEvents();
        EventBus.getDefault().register(posted);
        return posted;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscribing to Object catches every event type, since EventBus delivers to subscribers of
     * supertypes by default.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    public <T> List<T> of(Class<T> type) {
        List<T> found = new CopyOnWriteArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
