/*
 * Receives activity-recognition results from Google Play services as intents and republishes the
 * useful ones on the default EventBus. onHandleIntent first checks that the intent carries a
 * result. It then forwards the whole ActivityRecognitionResult only when the most probable
 * activity is a movement or stationary type, and drops unknown and tilting results. A private
 * helper maps an activity type code to a label string.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String logTag = StringDecoder.J("");

    public ActivityRecognitionService() {
        // The name passed to IntentService names its single worker thread, which handles intents
        // one at a time.
        super(StringTable.p(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only the single most probable activity decides whether the result is forwarded; the
            // lower-confidence activities still travel inside the posted result.
            switch (result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    // There is no break here, so execution falls through to the UNKNOWN/TILTING
                    // return, and each accepted type posts exactly once.
                    EventBus.getDefault().post(result);
                case DetectedActivity.UNKNOWN:
                case DetectedActivity.TILTING:
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns a fixed label for each of the eight listed DetectedActivity constants; any other
     * type code gets the default label.
     */
    private String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return StringDecoder.J("");
            case DetectedActivity.ON_BICYCLE:
                return StringDecoder.J("");
            case DetectedActivity.ON_FOOT:
                return StringDecoder.J("");
            case DetectedActivity.STILL:
                return StringDecoder.J("");
            case DetectedActivity.UNKNOWN:
                return StringDecoder.J("");
            case DetectedActivity.TILTING:
                return StringDecoder.J("");
            case DetectedActivity.WALKING:
                return StringDecoder.J("");
            case DetectedActivity.RUNNING:
                return StringDecoder.J("");
            default:
                return StringDecoder.J("");
        }
    }
}
