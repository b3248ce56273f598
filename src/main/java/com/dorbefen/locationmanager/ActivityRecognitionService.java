package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String logTag = StringDecoder.J("");

    public ActivityRecognitionService() {
        super(StringTable.p(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            switch (result.getMostProbableActivity().getType()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                    EventBus.getDefault().post(result);
                case 4:
                case 5:
                    return;
                default:
                    return;
            }
        }
    }

    private String activityName(int type) {
        switch (type) {
            case 0:
                return StringDecoder.J("");
            case 1:
                return StringDecoder.J("");
            case 2:
                return StringDecoder.J("");
            case 3:
                return StringDecoder.J("");
            case 4:
                return StringDecoder.J("");
            case 5:
                return StringDecoder.J("");
            case 7:
                return StringDecoder.J("");
            case 8:
                return StringDecoder.J("");
            default:
                return StringDecoder.J("");
        }
    }
}
