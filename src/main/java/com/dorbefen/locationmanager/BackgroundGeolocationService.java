/*
 * Runs as an Android background service that tracks device location through Google Play Services
 * and reports it over an EventBus. After the license check, it connects a GoogleApiClient and
 * subscribes to activity-recognition results. Those results switch the service between a moving
 * mode, with continuous location updates, and a stationary mode, with a single fix. Each location
 * fix is written to a SQLite store, and when a URL is configured it is uploaded through a Volley
 * queue, one request per record or in batches. Commands arrive as Bundles on the default EventBus
 * and are dispatched by an action string. Geofences, the odometer and the moving flag are kept in
 * SharedPreferences, so they survive a restart.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  BackgroundGeolocationService
 *
 * Background service which hosts the Google Play Services geolocation API to receive geolocation events in the background.
 */
public class BackgroundGeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Set when onStartCommand runs and cleared in cleanup, so isInstanceCreated reports whether a
     * started service is currently alive in this process.
     */
    private static BackgroundGeolocationService instance = null;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private static final String TAG = StringDecryptor.decrypt("");
    private static final String PREFS_NAME    = StringDecryptor.decrypt("");
    private static final String GEOFENCE_PREFS    = StringDecryptor.decrypt("");

    /**
     * Null while the last checkLocationEnabled call found a provider enabled; otherwise it holds
     * the error code from that failed check. The activity handler compares its old value with a
     * fresh check to detect that location services were switched on or off.
     */
    private Integer locationError = null;

    /**
     * Both flags start false, and verifyKey sets keyChecked before it computes anything.
     * isVerified therefore stays false until a key has actually been checked and matched, and
     * every event handler uses it as its gate.
     */
    private Boolean keyChecked = false;
    private Boolean keyValid = false;

    /**
     * The Intent passed to the latest onStartCommand; onConnected reads its extras again to decide
     * whether this start only wants a single position.
     */
    private Intent startIntent;
    private PendingIntent activityPendingIntent;

    /**
     * Uses request code 1, while locationPendingIntent uses 0 for the same LocationService intent.
     * The two PendingIntents are therefore distinct, and removing the single-fix request leaves
     * the continuous updates running.
     */
    PendingIntent singleUpdatePendingIntent;
    private PendingIntent locationPendingIntent;
    private LocationDatabase locationDatabase;
    /**
     * Response Bundle of a sync command that is being held until every outstanding upload request
     * has finished; onRequestFinished fills it in, posts it and clears it.
     */
    private Bundle pendingBatchBundle;
    /**
     * Records handed out by the last syncLocations call, echoed back in the held sync response
     * when the uploads succeed.
     */
    private List pendingBatch;
    /**
     * Number of upload requests still in flight. Each finished request decrements it, and
     * syncLocations resets it to zero when it has gone negative or when nothing is left to send.
     */
    private int pendingBatchCount;
    /**
     * Time of the last trim of the location store, so the location handler trims at most once per
     * 24 hours.
     */
    private Calendar lastCheck;

    GoogleApiClient googleApiClient;
    /**
     * True from the moment a single fix is requested until a Location event arrives or the timeout
     * task runs; while it is set, pendingLocationOptions applies to the next fix.
     */
    Boolean waitingForLocation = false;
    private Bundle pendingLocationOptions;

    private int maxRetries = 5;
    private int counter = 0;
    /**
     * handler runs locationCheckTask once a single-fix request has been waiting for its timeout;
     * requestSingleLocation cancels the previous posting before it schedules a new one, so only
     * one timeout is pending at a time.
     */
    private Handler handler = null;
    private Runnable locationCheckTask = null;
    private Boolean debug = false;

    private Boolean enabled = false;
    private Boolean updatesRunning = false;

    /**
     * Null until a moving state has been restored or set; code reading it treats null as
     * stationary.
     */
    private Boolean isMoving = null;
    /**
     * stationaryPending marks that the next single fix should become stationaryLocation;
     * movingPending only decides which debug tone the first fix after starting to move plays.
     */
    private Boolean stationaryPending = false;
    private Boolean movingPending = false;
    private Location stationaryLocation;
    private Location lastLocation;
    /**
     * Set by launchActivity; while true, the location handler ignores fixes. readMovingState
     * clears it once the persisted moving flag turns true.
     */
    private Boolean launchedActivity = false;

    private RequestQueue requestQueue;

    /**
     * Elapsed-realtime start of a stop-timeout wait; zero means no wait is running.
     */
    private long activityStartMillis = 0;
    /**
     * Deadline computed from the stop-after-minutes setting; the activity handler stops the
     * service at the first result whose time is after it.
     */
    private Date stopAfterDate;

    /**
     * Running odometer in metres, persisted after every change so it survives restarts.
     */
    private float distanceTraveled = 0;
    private DetectedActivity lastActivity;
    private Boolean locationQueued = false;

    private ToneGenerator toneGenerator;
    private GeofencingEvent lastGeofencingEvent = null;
    /**
     * Live geofences keyed by request id; saveGeofences writes exactly this map's values to
     * preferences.
     */
    private Map geofences = new HashMap();

    private Handler cleanupHandler = null;

    public static final String DATE_FORMAT;

    /**
     * Passed to launchActivity and stored in the launch intent's extras, so the launched activity
     * can tell which kind of event opened it.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE    = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE      = 2;
    public static final int FORCE_RELOAD_GEOLOCATION        = 3;

    public static final String ACTION_START;
    public static final String ACTION_STOP;
    public static final String ACTION_SET_CONFIG;

    // Event actions
    public static final String ACTION_GET_LOCATIONS                         = StringDecryptor.decrypt("");
    public static final String ACTION_CHANGE_PACE;
    public static final String ACTION_ON_MOTION_CHANGE;
    public static final String ACTION_ON_GEOFENCE;
    public static final String ACTION_SYNC;
    public static final String ACTION_GET_ODOMETER                          = StringDecryptor.decrypt("");
    public static final String ACTION_RESET_ODOMETER;
    public static final String ACTION_ADD_GEOFENCE;
    public static final String ACTION_GET_GEOFENCES;
    public static final String ACTION_REMOVE_GEOFENCE;
    public static final String ACTION_PLAY_SOUND;
    public static final String ACTION_GET_CURRENT_POSITION;
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR;
    public static final String ACTION_LOCATION_ERROR;
    public static final String ACTION_HTTP_RESPONSE                         = StringDecryptor.decrypt("");
    public static final String ACTION_CLEAR_DATABASE;
    public static final String ACTION_BEGIN_BACKGROUND_TASK;
    public static final String GEOFENCE_ACTION_ENTER;
    public static final String GEOFENCE_ACTION_EXIT;
    public static final String GEOFENCE_ACTION_DWELL;

    /**
     * Error codes sent with location-error events; LOCATION_ERROR_TIMEOUT reuses the HTTP 408
     * client-timeout value.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN          = 0;
    public static final Integer LOCATION_ERROR_DENIED           = 1;
    public static final Integer LOCATION_ERROR_NETWORK          = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY = 100;
    public static final Integer LOCATION_ERROR_TIMEOUT = HttpURLConnection.HTTP_CLIENT_TIMEOUT; // Request timed out

    // Configured launch detaults
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;      // 1 minute.  

    static {
        // Every action and transition name is resolved once, when the class loads, and then reused
        // for all comparisons.
        ACTION_START                                            = StringDecryptor.decrypt("");
        ACTION_STOP                                             = StringDecryptor.decrypt("");
        ACTION_SET_CONFIG                                       = StringDecryptor.decrypt("");
        ACTION_CHANGE_PACE                                      = StringDecryptor.decrypt("");
        ACTION_ON_MOTION_CHANGE                                 = StringDecryptor.decrypt("");
        ACTION_ON_GEOFENCE                                      = StringDecryptor.decrypt("");
        ACTION_SYNC                                             = StringDecryptor.decrypt("");
        ACTION_RESET_ODOMETER                                   = StringDecryptor.decrypt("");
        ACTION_ADD_GEOFENCE                                     = StringDecryptor.decrypt("");
        ACTION_GET_GEOFENCES                                    = StringDecryptor.decrypt("");
        ACTION_REMOVE_GEOFENCE                                  = StringDecryptor.decrypt("");
        ACTION_PLAY_SOUND                                       = StringDecryptor.decrypt("");
        ACTION_GET_CURRENT_POSITION                             = StringDecryptor.decrypt("");
        ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR               = StringDecryptor.decrypt("");
        ACTION_LOCATION_ERROR                                   = StringDecryptor.decrypt("");
        ACTION_CLEAR_DATABASE                                   = StringDecryptor.decrypt("");
        ACTION_BEGIN_BACKGROUND_TASK                            = StringDecryptor.decrypt("");
        GEOFENCE_ACTION_ENTER                                   = StringDecryptor.decrypt("");
        GEOFENCE_ACTION_EXIT                                    = StringDecryptor.decrypt("");
        GEOFENCE_ACTION_DWELL                                   = StringDecryptor.decrypt("");

        DATE_FORMAT = StringDecryptor.decrypt("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startIntent = intent;
        // Published before anything else, so isInstanceCreated is already true while the rest of
        // startup runs.
        BackgroundGeolocationService.instance = this;

        EventBus eventBus = EventBus.getDefault();
        // EventBus rejects a second registration of the same subscriber, so this check keeps
        // repeated starts from failing.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        SharedPreferences settings = getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);

        // Here we initially connect with persistent settings.  This will be updated later with onEventMainThread
        Settings.init(settings);

        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        // Loads the settings before the key check, because verifyKey reads the expected hash and
        // the key from Settings.values.
        loadSettings();
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));

        if (!verifyKey()) {
            stopWithError();
            // START_NOT_STICKY keeps the system from recreating a service that has failed its key
            // check.
            return START_NOT_STICKY;
        }

        if (debug && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }

        locationDatabase = new SqliteLocationStore(getApplicationContext());

        // Trims the location store on every start, passing the max-records setting, and trims it
        // again daily from the location handler.
        locationDatabase.resetAll();
        locationDatabase.deleteById(getMaxRecords());

        lastCheck = Calendar.getInstance();

        // Create our HttpRequest queue
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        handler = new Handler();
        // Created anew for each start, so a pending timeout always refers to this instance;
        // requestSingleLocation schedules it on handler.
        locationCheckTask = new LocationTimeoutTask(this);

        // A start intent carrying this extra with the matching value only asks for a sync. When
        // tracking is disabled, the service returns before connecting to Play Services and relies
        // on sendQueuedLocations to stop it.
        if (startIntent != null && startIntent.hasExtra(StringDecoder.decode(""))) {
            if (startIntent.getStringExtra(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                // If headless, fire off sendQueuedLocations and that will stop the service when complete.
                sendQueuedLocations();
                if (!enabled) {
                    return START_NOT_STICKY;
                }
            }
        }

        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        if (ConnectionResult.SUCCESS == gapi.isGooglePlayServicesAvailable(this)) {
            // GooglePlayServices seems to be working!
            Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
            // Disconnects a client left from an earlier start, so its callbacks don't fire
            // alongside those of the new one.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            googleApiClient.connect();
        } else {
            // When Play Services is unavailable, no client is built; the error code is posted as
            // an event instead, and onConnected never runs for this start.
            int errorCode = gapi.isGooglePlayServicesAvailable(getApplicationContext());

            Log.e(StringDecoder.decode(""), StringDecoder.decode("")+errorCode);
            sendPlayServicesError(errorCode);
        }



        // The stop-detection setting decides stickiness: when it is set, the system does not
        // recreate the service after killing it.
        return isStopDetection() ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Shows a toast, logs several lines including the package name, then stops the service; it is
     * only reached from a failed verifyKey.
     */
    private void stopWithError() {
        Toast.makeText(getApplicationContext(), StringDecoder.decode(""), Toast.LENGTH_LONG).show();
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + getPackageName());
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        stopSelf();
    }

    /**
     * Reports failure only when both checked providers are disabled, so one enabled provider is
     * enough. It records the result in locationError, which later calls compare against.
     */
    private Boolean checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(StringDecryptor.decrypt(""));
        if (!locationManager.isProviderEnabled(StringDecryptor.decrypt("")) && !locationManager.isProviderEnabled(StringDecryptor.decrypt(""))) {
            locationError = LOCATION_ERROR_DENIED;
            return false;
        }
        locationError = null;
        return true;
    }

    /**
     * Compares the stored expected hash with a digest of the license key, trying two inputs. The
     * first input wraps the key with the package name and fixed text; the second leaves the
     * package name out. Each digest is formatted as a non-negative BigInteger, with a width of
     * twice the digest's byte count, and compared case-insensitively. A missing key or hash, an
     * unknown algorithm or an unsupported encoding all return false, leaving keyValid false.
     */
    private Boolean verifyKey() {
        keyChecked = true;
        String hash = getExpectedHash();
        String key = getLicenseKey();

        if (key == null || hash == null) {
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(StringDecryptor.decrypt(""));
        } catch (NoSuchAlgorithmException e) {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + e);
            return false;
        }

        try {
            String inputString = getPackageName() + StringDecryptor.decrypt("") + key + StringDecryptor.decrypt("");
            byte[] hashBytes = digest.digest(inputString.getBytes(StringDecryptor.decrypt("")));

            // The width is derived from the digest: a 20-byte digest gives a width of 40, that is,
            // two characters per byte.
            String sha1Hash1 = String.format(StringDecryptor.decrypt("") + (hashBytes.length * 2) + StringDecryptor.decrypt(""), new BigInteger(1, hashBytes));
            if (sha1Hash1.equalsIgnoreCase(hash)) {
                keyValid = true;
                return true;
            }
            hashBytes = digest.digest((StringDecryptor.decrypt("") + key + StringDecryptor.decrypt("")).getBytes(StringDecryptor.decrypt("")));
            String sha1Hash2 = String.format(StringDecryptor.decrypt("") + (hashBytes.length * 2) + StringDecryptor.decrypt(""), new BigInteger(1, hashBytes));
            if (sha1Hash2.equalsIgnoreCase(hash)) {
                keyValid = true;
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + e);
        }
        return false;
    }

    /**
     * Both flags must be true; before verifyKey has run, keyChecked is false and every handler
     * ignores its events.
     */
    boolean isVerified() {
        return keyChecked && keyValid;
    }

    /**
     * Posts the Play Services availability error code as a Bundle event for listeners on the bus.
     */
    void sendPlayServicesError(int errorCode) {
        Bundle event = new Bundle();
        event.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        event.putInt(StringDecoder.decode(""), errorCode);

        EventBus.getDefault().post(event);
    }

    /**
     * Read persistent variables from SharedPreferences
     */
    final void loadSettings() {
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        // Query persistent settings from SharedPreferences
        Settings.load();

        // Settings.values is the shared Bundle that every config getter in this class reads.
        Bundle values = Settings.values;

        SharedPreferences settings = getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
        // The odometer value is only overwritten when the preference exists, so a first start
        // keeps the field's initial zero.
        if (settings.contains(StringDecoder.decode(""))) {
            distanceTraveled = settings.getFloat(StringDecoder.decode(""), 0f);
        }

        enabled = Settings.values.getBoolean(StringDecoder.decode(""), false);

        if (values.containsKey(StringDecoder.decode(""))) {
            debug = values.getBoolean(StringDecoder.decode(""), debug);
        }

        if (values.containsKey(StringDecoder.decode(""))) {
            int stopAfterMinutes = values.getInt(StringDecoder.decode(""), 0);
            // Only a positive value sets a deadline. For example, 30 minutes gives now plus 30 ×
            // 60 × 1000 = 1,800,000 ms; zero or a negative value leaves any previous deadline in
            // place.
            if (stopAfterMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
            }
        }

        // Finally, lets print our settings to console.
        Settings.print();
    }

    @Nullable
    private String getUrl() {
        if (Settings.values.containsKey(StringDecryptor.decrypt(""))) {
            String url = Settings.values.getString(StringDecryptor.decrypt(""));
            if (url.length() > 0) {
                return url;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Recognizes three method names, ignoring case, and maps them to Volley constants. An
     * unrecognized name is logged and falls back to POST, as do a missing key and a null value.
     */
    private int getRequestMethod() {
        if (Settings.values.containsKey(StringDecryptor.decrypt(""))) {
            String method = Settings.values.getString(StringDecryptor.decrypt(""));

            if (method != null) {
                if (method.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                    return Request.Method.POST;
                } else if (method.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                    return Request.Method.PUT;
                } else if (method.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                    return Request.Method.OPTIONS;
                } else {
                    Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + method);
                    return Request.Method.POST;
                }
            } else {
                return Request.Method.POST;
            }
        } else {
            return Request.Method.POST;
        }
    }

    /**
     * False unless the stop-detection setting is present and true. It controls stickiness, whether
     * the service stops itself when stationary, and whether cleanup removes geofences.
     */
    private boolean isStopDetection() {
        return Settings.values.containsKey(StringDecryptor.decrypt("")) ? Settings.values.getBoolean(StringDecryptor.decrypt("")) : false;
    }

    /**
     * Without a configured list, a built-in default list is parsed; either way the result holds
     * DetectedActivity type codes.
     */
    private ArrayList getActivityTypes() {
        if (Settings.values.containsKey(StringDecoder.decode(""))) {
            return parseActivityTypes(Settings.values.getString(StringDecoder.decode("")));
        } else {
            return parseActivityTypes(StringDecoder.decode(""));
        }
    }

    /**
     * Defaults to 1 when unset; a configured 0 makes persistLocation store nothing.
     */
    private int getMaxRecords() {
        return Settings.values.getInt(StringDecryptor.decrypt(""), 1);
    }

    /**
     * Parses the stored JSON text on every call, so each caller gets its own object and can add
     * fields to it without changing Settings. Invalid JSON is logged and yields an empty object.
     */
    private JSONObject getHttpHeaders() {
        try {
            if (Settings.values.containsKey(StringDecoder.decode(""))) {
                return new JSONObject(Settings.values.getString(StringDecoder.decode("")));
            } else {
                return new JSONObject();
            }
        } catch (JSONException e) {
            Log.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return new JSONObject();
        }
    }

    /**
     * Same contract as getHttpHeaders: a fresh object on each call, and an empty object when the
     * setting is missing or malformed.
     */
    private JSONObject getHttpParams() {
        try {
            if (Settings.values.containsKey(StringDecryptor.decrypt(""))) {
                return new JSONObject(Settings.values.getString(StringDecryptor.decrypt("")));
            } else {
                return new JSONObject();
            }
        } catch (JSONException e) {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return new JSONObject();
        }
    }

    private String getExpectedHash() {
        return Settings.values.containsKey(StringDecryptor.decrypt("")) ? Settings.values.getString(StringDecryptor.decrypt("")) : null;
    }

    private String getLicenseKey() {
        return Settings.values.containsKey(StringDecoder.decode("")) ? Settings.values.getString(StringDecoder.decode("")) : null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        // Prevent any location-updates until the license key has been verified
        if (!isVerified()) { return; }

        activityPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intent = new Intent(this, LocationService.class);
        locationPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        singleUpdatePendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        SharedPreferences settings = getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);

        if (startIntent != null && startIntent.hasExtra(StringDecoder.decode(""))) {
            if (startIntent.getStringExtra(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                Bundle options = new Bundle();
                if (startIntent.hasExtra(StringDecoder.decode(""))) {
                    options.putString(StringDecoder.decode(""), startIntent.getStringExtra(StringDecoder.decode("")));
                }
                // When location is disabled, no position is requested and no error event is sent
                // on this path.
                if (checkLocationEnabled()) {
                    getCurrentPosition(options);
                }
                return;
            }
        }

        // Read persisted moving state.
        if (!isStopDetection() && settings.contains(StringDecoder.decode(""))) {
            isMoving = settings.getBoolean(StringDecoder.decode(""), false);
            // Reapplies the flag, so a restart while moving starts continuous updates again and a
            // restart while stationary requests a fresh single fix.
            setMoving(isMoving);
        }

        // Checked again because this method cannot do any update registration on a disconnected
        // client.
        if (googleApiClient.isConnected()) {
            startActivityUpdates();
            restoreGeofences();

            if (readMovingState()) {
                getCurrentPosition(new Bundle());
            }
            Bundle event = new Bundle();
            event.putBoolean(StringDecoder.decode(""), true);
            event.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            event.putBoolean(StringDecoder.decode(""), true);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Answers a sync command in one of four ways. If a previous sync is still held, it posts an
     * immediate reply and returns. Without a URL, it returns every stored record and deletes them.
     * Without a network, it posts a reply carrying an extra string. Otherwise it starts the
     * uploads and holds the reply until they finish; an empty or null batch, which is returned
     * while requests are in flight, is answered at once. When tracking is disabled, each completed
     * path stops the service.
     */
    private void sendQueuedLocations() {
        // Only one sync reply can be held, so a second request made while one is pending gets an
        // immediate answer instead of replacing it.
        if (pendingBatchBundle != null)
        {
            Bundle event = new Bundle();
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            event.putBoolean(StringDecryptor.decrypt(""), true);
            event.putBoolean(StringDecryptor.decrypt(""), false);
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            EventBus.getDefault().post(event);
            return;
        }

        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), false);
        event.putString(StringDecryptor.decrypt(""), "");

        if (getUrl() != null) {
            if (!isNetworkAvailable()) {
                event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                EventBus.getDefault().post(event);
            } else {
                // Build empty JSONArray to send instead of empty event.
                JSONArray json = new JSONArray();
                event.putString(StringDecryptor.decrypt(""), json.toString());
                // Keeping the batch in a field lets onRequestFinished include the uploaded records
                // in the reply once all their requests have completed.
                pendingBatch = syncLocations();
                if (pendingBatch == null || pendingBatch.isEmpty()) {
                    event.putBoolean(StringDecryptor.decrypt(""), true);
                    EventBus.getDefault().post(event);
                    if (!enabled) {
                        stopSelf();
                    }
                } else {
                    this.pendingBatchBundle = event;
                }
            }
        } else {
            // If no url option, send entire database
            List<LocationRecord> records = locationDatabase.getAll();
            // The records are deleted before being serialized, but they are still held in memory,
            // so the reply contains exactly what was removed.
            locationDatabase.deleteBatch(records);
            JSONArray json = new JSONArray();
            if (!records.isEmpty()) {
                for (LocationRecord record : records) {
                    json.put(record.json);
                }
            }
            event.putString(StringDecryptor.decrypt(""), json.toString());
            event.putBoolean(StringDecryptor.decrypt(""), true);
            EventBus.getDefault().post(event);
            if (!enabled) {
                stopSelf();
            }
        }
    }

    /**
     * Both update streams are stopped first, so the restart uses the reloaded intervals and
     * accuracy. Stopping location updates also clears updatesRunning, which would otherwise make
     * startLocationUpdates return without doing anything. Location updates resume only when the
     * service is currently moving.
     */
    private void reconfigure(Bundle params)
    {
        stopActivityUpdates();
        stopLocationUpdates();

        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        loadSettings();
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        startActivityUpdates();
        if (isMoving != null && isMoving) {
            startLocationUpdates();
        }
    }

    /**
     * Re-adding an existing id first unregisters the old geofence, so the map and Play Services
     * never hold two fences with one id. Notify flags default to false when the event omits them.
     * The map is saved to preferences before the fence is registered.
     */
    private void addGeofence(Bundle event) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + event);
        String id = event.getString(StringDecoder.decode(""));
        if (geofences.containsKey(id)) {
            removeGeofence(id);
        }

        // Prepare Geofence notifyOn* settings.
        boolean notifyOnEntry = false;
        boolean notifyOnExit = false;

        if (event.containsKey(StringDecoder.decode(""))) {
            notifyOnEntry = event.getBoolean(StringDecoder.decode(""));
        }
        if (event.containsKey(StringDecoder.decode(""))) {
            notifyOnExit = event.getBoolean(StringDecoder.decode(""));
        }

        TSGeofence geofence = new TSGeofence(id,
                event.getFloat(StringDecoder.decode("")),
                event.getDouble(StringDecoder.decode("")),
                event.getDouble(StringDecoder.decode("")),
                notifyOnEntry,
                notifyOnExit
        );
        this.geofences.put(geofence.requestId, geofence);

        saveGeofences();

        LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                geofence.toGeofencingRequest(),
                geofence.createPendingIntent(this)
        );
    }

    /**
     * Answers from the copy saved in preferences, not from the in-memory map. A missing or
     * unparsable entry yields an empty JSON array.
     */
    private void getGeofences(Bundle event) {
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + event);
        Bundle result = new Bundle();
        result.putBoolean(StringDecryptor.decrypt(""), true);
        result.putString(StringDecryptor.decrypt(""), event.getString(StringDecryptor.decrypt("")));

        JSONArray json = new JSONArray();

        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        if (settings.contains(StringDecryptor.decrypt(""))) {
            try {
                json = new JSONArray(settings.getString(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.putString(StringDecryptor.decrypt(""), json.toString());
        EventBus.getDefault().post(result);
    }

    /**
     * Applies the requested moving state only when location is enabled. Otherwise it posts a
     * failure reply with LOCATION_ERROR_DENIED and also sends a separate location-error event.
     */
    private void changePace(Bundle event) {
        Bundle message = new Bundle();
        message.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        message.putBoolean(StringDecryptor.decrypt(""), true);
        if (checkLocationEnabled()) {
            Boolean moving = event.getBoolean(StringDecryptor.decrypt(""));
            setMoving(moving);
            message.putBoolean(StringDecryptor.decrypt(""), true);
            message.putBoolean(StringDecryptor.decrypt(""), moving);
        } else {
            message.putBoolean(StringDecryptor.decrypt(""), false);
            message.putInt(StringDecryptor.decrypt(""), LOCATION_ERROR_DENIED);
            sendLocationError(LOCATION_ERROR_DENIED);
        }
        EventBus.getDefault().post(message);
    }

    /**
     * Echoes the request's identifying value back with the store's clear result, so the caller can
     * match the reply to its request.
     */
    private void clearDatabase(Bundle event) {
        //nuke everything!
        boolean success = locationDatabase.clear();
        Bundle message = new Bundle();
        message.putString(StringDecoder.decode(""), event.getString(StringDecoder.decode("")));
        message.putBoolean(StringDecoder.decode(""), success);
        EventBus.getDefault().post(message);
    }

    /**
     * Returns every stored record without deleting any, unlike the no-URL branch of
     * sendQueuedLocations.
     */
    private void sendAllLocations() {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);

        List<LocationRecord> records = locationDatabase.getAll();
        JSONArray json = new JSONArray();
        for (LocationRecord record : records) {
            json.put(record.json);
        }
        event.putString(StringDecryptor.decrypt(""), json.toString());
        EventBus.getDefault().post(event);
    }

    private void sendDistanceTraveled()
    {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putFloat(StringDecryptor.decrypt(""), distanceTraveled);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts a failure event carrying the code; in debug mode it also plays the error tone.
     */
    private void sendLocationError(Integer errorCode)
    {
        if (debug) {
            playToneFor(StringDecoder.decode(""));
        }
        Bundle event = new Bundle();
        event.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        event.putBoolean(StringDecoder.decode(""), true);
        event.putBoolean(StringDecoder.decode(""), false);
        event.putInt(StringDecoder.decode(""), errorCode);
        EventBus.getDefault().post(event);
    }

    /**
     * Reads the optional JSON options into pendingLocationOptions, then uses a recent enough last
     * fix or requests a new one. A configured timeout, falling back to DEFAULT_LOCATION_TIMEOUT,
     * can be overridden per call. Malformed option JSON is printed and ignored, so the defaults
     * apply. waitingForLocation is set before either path, so the location handler treats the
     * reused or new fix as the answer to this request.
     */
    private void getCurrentPosition(Bundle event)
    {
        if (!checkLocationEnabled()) {
            sendLocationError(LOCATION_ERROR_DENIED);
            return;
        }

        waitingForLocation = true;
        pendingLocationOptions = new Bundle();

        // Read any options passed along with the request.
        if (event.containsKey(StringDecryptor.decrypt(""))) {
            try {
                JSONObject locationOptions = new JSONObject(event.getString(StringDecryptor.decrypt("")));
                if (locationOptions.has(StringDecryptor.decrypt(""))) {
                    pendingLocationOptions.putInt(StringDecryptor.decrypt(""), locationOptions.getInt(StringDecryptor.decrypt("")));
                }
                if (locationOptions.has(StringDecryptor.decrypt(""))) {
                    pendingLocationOptions.putLong(StringDecryptor.decrypt(""), locationOptions.getLong(StringDecryptor.decrypt("")));
                }
                if (locationOptions.has(StringDecryptor.decrypt(""))) {
                    pendingLocationOptions.putBoolean(StringDecryptor.decrypt(""), locationOptions.getBoolean(StringDecryptor.decrypt("")));
                }
                if (locationOptions.has(StringDecryptor.decrypt(""))) {
                    pendingLocationOptions.putString(StringDecryptor.decrypt(""), locationOptions.getString(StringDecryptor.decrypt("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int timeout = Settings.values.getInt(StringDecryptor.decrypt(""), DEFAULT_LOCATION_TIMEOUT);
        if (pendingLocationOptions.containsKey(StringDecryptor.decrypt(""))) {
            timeout = pendingLocationOptions.getInt(StringDecryptor.decrypt(""));
        }

        // Reuse the last location if it is recent enough.
        if (pendingLocationOptions.containsKey(StringDecryptor.decrypt("")) && lastLocation != null) {
            long maxAge = pendingLocationOptions.getLong(StringDecryptor.decrypt(""));
            long now = System.currentTimeMillis();

            // Subtracting now from the fix time gives minus the age. Example: a fix 20,000 ms old
            // with a maximum age of 30,000 gives -20,000 + 30,000 = 10,000 ≥ 0, so the old fix is
            // reused; at 40,000 ms old the sum is -10,000 and a new fix is requested.
            long locationAge = lastLocation.getTime() - now;

            if (locationAge + maxAge >= 0) {
                // Feeds the cached fix through the normal location handler, which clears the
                // waiting state and adds zero distance, because the fix's distance to itself is 0.
                onEventMainThread(lastLocation);
                return;
            }
        }
        requestSingleLocation(timeout);
    }

    /**
     * Zeroes and persists the odometer, then posts a success reply.
     */
    private void resetOdometer()
    {
        resetDistance();

        Bundle message = new Bundle();
        message.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        message.putBoolean(StringDecoder.decode(""), true);
        message.putBoolean(StringDecoder.decode(""), true);
        EventBus.getDefault().post(message);
    }

    /**
     * Play #startTone
     * @param soundCode The tone to play
     */
    private void playTone(int soundCode) {

        final int duration = 1000;

        // Created lazily, so sound commands also work when debug mode didn't create the generator
        // at startup.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(soundCode, duration);
    }

    private void sendHttpRequest() {
        String url = Settings.values.getString(StringDecoder.decode(""));
        // A fresh Volley request built from the current config; headers and params come from newly
        // parsed objects each time.
        HttpRequest request = new HttpRequest(
                getRequestMethod(),
                url,
                getHttpHeaders(),
                getHttpParams(),
                new RequestSuccessHandler(this),
                new RequestErrorHandler(this)
        );
        requestQueue.add(request);
    }

    /**
     * EventBus listener
     * @param event
     */
    @Subscribe
    public void onEventMainThread(Bundle event) {
        // Prevent any event-processing until the license key has been verified
        if (event.containsKey(StringDecoder.decode("")) || !isVerified()) { return; }
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + event);
        String action = event.getString(StringDecoder.decode(""));
        if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            reconfigure(event);
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            sendAllLocations();
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            changePace(event);
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            sendQueuedLocations();
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            sendDistanceTraveled();
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            resetOdometer();
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            addGeofence(event);
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            removeGeofence(event.getString(StringDecoder.decode("")));
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            getGeofences(event);
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            playTone(event.getInt(StringDecoder.decode("")));
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            getCurrentPosition(event);
        } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
            clearDatabase(event);
        }
    }

    @Subscribe
    public void onEventMainThread(ActivityRecognitionResult result) {
        // Prevent any event-processing until the license key has been verified
        if (!isVerified()) { return; }
        // Compares the previous check's result with a fresh one to detect a toggle. When no toggle
        // happened, nothing is sent, so a disabled state reports its error only once.
        Boolean locationDisabled = locationError != null;
        Boolean locationEnabled = checkLocationEnabled();

        if (locationDisabled && locationEnabled) {
            // User toggled Location-services on.  Initiate everything.
            setMoving(isMoving != null && isMoving);
        } else if (!locationDisabled && !locationEnabled) {
            // User toggled Location-services off.  Send error event.
            sendLocationError(locationError);
        }

        lastActivity = result.getMostProbableActivity();

        String name = BackgroundGeolocationService.getActivityName(lastActivity.getType());
        int confidence = lastActivity.getConfidence();
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + name + StringDecryptor.decrypt("") + confidence);

        // If an #stopAfterElapsedMinutes was configured, check if it is time to shutdown.
        Date now = new Date(result.getTime());

        if (stopAfterDate != null && now.after(stopAfterDate)) {
            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            stopAfterDate = null;
            stopSelf();
            return;
        }

        // Only a stationary service stops itself under stop detection; a moving one keeps
        // tracking.
        if (!readMovingState() && isStopDetection()) {        // <-- stopDetection can only disable services when stationary.  Otherwise we need the tracking.
            stopSelf();
            return;
        }

        boolean _isMoving = (isMoving != null) ? isMoving.booleanValue() : false;
        boolean isMovingActivity = getActivityTypes().contains(lastActivity.getType());
        boolean isStartMoving = (!_isMoving && isMovingActivity);
        boolean isStopMoving  = (_isMoving && !isMovingActivity);
        // A non-moving activity with no stationary fix yet forces setMoving(false) again, which
        // requests that fix.
        boolean needStationaryLocation = !isMovingActivity && stationaryLocation == null;

        long stopTimeout = Settings.values.getLong(StringDecryptor.decrypt(""), 0);
        // The first stop signal starts the wait and returns without changing state. Later
        // non-moving results measure from that point. Example: with a 5-minute timeout, a result 3
        // minutes later returns early; one at 5 minutes sets isStopMoving and goes on.
        if (isStopMoving && stopTimeout > 0 && activityStartMillis == 0) {
            // If we're going to stopTimeout, hold-off on state change until my stopTimeout passes
            activityStartMillis = result.getElapsedRealtimeMillis();
            return;
        }
        if (!isMovingActivity && activityStartMillis > 0) {
            long elapsedMillis = result.getElapsedRealtimeMillis() - activityStartMillis;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + stopTimeout + StringDecryptor.decrypt("") + elapsedMinutes);
            if (elapsedMinutes < stopTimeout) {
                return;
            }
            isStopMoving = true;
        }

        // Reset the timeout
        activityStartMillis = 0;

        // Confidence level of the new desired moving-state must be >= the configured threshold (default 80) to proceed.
        int threshold = Settings.values.getInt(StringDecryptor.decrypt(""), 80);

        // Example: with the default threshold of 80, a still result at 75 percent confidence
        // changes nothing; the same result at 85 percent applies the change.
        if ((isStartMoving || isStopMoving || needStationaryLocation) && confidence >= threshold) {
            setMoving(isMovingActivity);
        }
    }

    @Subscribe
    public void onEventMainThread(Location location) {
        // Prevent any event-processing until the license key has been verified
        if (!isVerified()) { return; }

        locationError = null;

        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + location.toString());
        // Play a sound (if config.debug == true)
        playToneFor(StringDecoder.decode(""));

        if (stationaryPending) {
            playToneFor(StringDecoder.decode(""));
        } else if (movingPending) {
            playToneFor(StringDecoder.decode(""));
            movingPending = false;
        }

        if (lastLocation != null) {
            // Distance is measured from the previous fix, whatever kind of request produced it, so
            // the odometer counts single fixes as well.
            addDistance(location.distanceTo(lastLocation));
        }

        lastLocation = location;
        Boolean persistLocation = true;

        if (waitingForLocation && pendingLocationOptions != null) {
            if (pendingLocationOptions.containsKey(StringDecoder.decode(""))) {
                // A pending getCurrentPosition request can opt out of storage; the default stays
                // true.
                persistLocation = pendingLocationOptions.getBoolean(StringDecoder.decode(""), true);
            }
        }

        if (enabled && persistLocation) {
            persistLocation(location);
        }

        // Checks database at most once every 24 hours
        Calendar calendar = Calendar.getInstance();
        long diff = calendar.getTimeInMillis() - lastCheck.getTimeInMillis();
        // Integer division by 86,400,000 ms. For example, 30 hours since the last trim gives 1 and
        // triggers a trim, while 23 hours gives 0.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        if (diffDays >= 1) {
            locationDatabase.deleteById(getMaxRecords());
            lastCheck = calendar;
        }

        if (waitingForLocation) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
            // Cancels the timeout and removes the one-shot request, so a late duplicate fix isn't
            // treated as the answer.
            handler.removeCallbacks(locationCheckTask);
            waitingForLocation = false;
            pendingLocationOptions = null;
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, singleUpdatePendingIntent);

            // A service that is not tracking only existed to answer this request, so it stops
            // here.
            if (!enabled) {
                stopSelf();
                return;
            } else if (!stationaryPending) {
                // Otherwise, just return if not detecting stationary location
                return;
            }

            // If we're getting a stationary location, grab the location to calculate distance.
            Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
            stationaryLocation = location;
            stationaryPending = false;
        }

        // Read from preferences and not from the field, so a launched activity that set the
        // persisted flag is seen; the read also clears launchedActivity once that flag is true.
        Boolean _isMoving = readMovingState();

        if (launchedActivity) {
            // Ignore location-events until we re-load from launched Activity
        } else if (locationQueued) {                    // <-- this was triggered by an isMoving state change
            sendLocation(location);
        } else if (Settings.values.getBoolean(StringDecoder.decode(""), false) && !_isMoving) {
            Bundle event = new Bundle();
            JSONObject json = BackgroundGeolocationService.locationToJson(location, lastActivity, isMoving);
            event.putString(StringDecoder.decode(""), json.toString());
            launchActivity(FORCE_RELOAD_LOCATION_CHANGE, event);
        }
    }

    /**
     * Writes the fence id and transition name into the triggering location's extras, then persists
     * it; unlike ordinary fixes, this happens even when tracking is disabled. Only the first
     * triggering geofence is recorded. A transition other than the three handled ones leaves the
     * name null. The app is launched only when the launch setting is on, the service is stationary
     * and no launch is already pending.
     */
    @Subscribe public void onEventMainThread(GeofencingEvent event) {
        // Prevent any event-processing until the license key has been verified
        if (!isVerified()) { return; }
        lastGeofencingEvent = event;

        Location location = event.getTriggeringLocation();

        Bundle extras = location.getExtras();
        // Location extras can be absent, so an empty Bundle is used for the extras written below.
        if (extras == null) {
            extras = new Bundle();
        }

        String transition = null;
        switch (lastGeofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = StringDecoder.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = StringDecoder.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = StringDecoder.decode("");
                break;
        }
        Geofence geofence = event.getTriggeringGeofences().get(0);
        extras.putString(StringDecoder.decode(""), geofence.getRequestId());
        extras.putString(StringDecoder.decode(""), transition);
        location.setExtras(extras);

        persistLocation(location);

        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + event);
        if (Settings.values.getBoolean(StringDecoder.decode(""), false) && !readMovingState() && !launchedActivity) {
            Bundle bundle = new Bundle();
            JSONObject json = BackgroundGeolocationService.geofencingEventToJson(event, lastActivity, isMoving);
            bundle.putString(StringDecoder.decode(""), json.toString());
            launchActivity(FORCE_RELOAD_GEOLOCATION, bundle);
        }
        // Play a sound (if config.debug == true)
        playToneFor(StringDecoder.decode(""));

    }

    /**
     * Does nothing unless tracking is enabled and the key is verified. It persists the flag, so a
     * restart and readMovingState see it. Moving starts continuous updates; stationary stops them
     * and requests one fix that will become stationaryLocation. locationQueued tells the location
     * handler that the next fix is a motion-change report.
     */
    private void setMoving(Boolean value) {
        if (!enabled || !isVerified()) { return; }
        Boolean wasMoving = isMoving;
        isMoving = value;
        locationQueued = false;

        SharedPreferences settings = getSharedPreferences(StringDecoder.decode(""), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(StringDecoder.decode(""), isMoving);
        editor.apply();

        if (wasMoving != isMoving) {
            locationQueued = true;
        }
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + locationQueued + StringDecoder.decode("") + isMoving + StringDecoder.decode("") + wasMoving);

            if (value) {
                movingPending = true;
                // Clearing the stationary fix means that once the device stops again,
                // needStationaryLocation triggers a new capture.
                stationaryLocation = null;
                startLocationUpdates();
            } else {
                stopLocationUpdates();         
                stationaryPending = true;
                requestSingleLocation(DEFAULT_LOCATION_TIMEOUT);
            }
    }

    /**
     * Reset total distance travelled.
     */
    private void resetDistance() {
        // Uses commit, which writes synchronously, so the zeroed value is stored before the reply
        // is posted.
        distanceTraveled = 0;

        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(StringDecryptor.decrypt(""), distanceTraveled);
        editor.commit();
    }

    /**
     * Add meters to running distance counter
     */
    private void addDistance(float meters) {
        // Called with each distance between fixes in metres; commit makes every increment durable
        // at once.
        distanceTraveled += meters;

        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(StringDecryptor.decrypt(""), distanceTraveled);
        editor.commit();
    }

    /**
     * While moving the event is always posted; while stationary it opens the app instead when the
     * launch setting is on. Either way locationQueued is cleared, so only the first fix after a
     * state change is sent as a motion change.
     */
    private void sendLocation(Location location) {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), isMoving);
        JSONObject json = BackgroundGeolocationService.locationToJson(location, lastActivity, isMoving);
        event.putString(StringDecryptor.decrypt(""), json.toString());

        Boolean moving = readMovingState();

        if (!moving) {
            // If stationary, launch the activity when the setting allows it; otherwise post the event.
            if (Settings.values.getBoolean(StringDecryptor.decrypt(""), false)) {
                launchActivity(FORCE_RELOAD_MOTION_CHANGE, event);
            } else {
                EventBus.getDefault().post(event);
            }
        } else {
            // Otherwise, we're moving -- send the location to the uploadAPI.
            EventBus.getDefault().post(event);
        }

        locationQueued = false;
    }

    /**
     * Maps the accuracy setting in metres to a fused priority: 0 or -1 gives high accuracy, 10
     * balanced, 100 low power, 1000 no power. Any other value, such as 50, falls back to balanced.
     */
    private Integer getLocationPriority(Integer desiredAccuracy) {
        Integer accuracy;

        switch (desiredAccuracy) {
            case 0:
            case -1:
                accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                accuracy = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
                accuracy = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return accuracy;
    }

    /**
     * Defaults are 60,000 ms for the update interval and 30,000 ms for the fastest interval.
     */
    private Integer getUpdateInterval() {
        return Settings.values.getInt(StringDecryptor.decrypt(""), 1000 * 60);
    }

    private Integer getFastestInterval() {
        return Settings.values.getInt(StringDecryptor.decrypt(""), 1000 * 30);
    }

    /**
     * Strips a pattern from the text, splits it, and maps each recognized name to a
     * DetectedActivity code. Unknown names are logged and skipped, so an all-unknown list yields
     * an empty list, and no activity then counts as moving.
     */
    private ArrayList parseActivityTypes(String values)
    {
        ArrayList types = new ArrayList();
        String[] split = values.replaceAll(StringDecryptor.decrypt(""), "").split(StringDecryptor.decrypt(""));

        for(String name : split) {
            if (name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                types.add(DetectedActivity.IN_VEHICLE);
            } else if (name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                types.add(DetectedActivity.ON_BICYCLE);
            } else if (name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                types.add(DetectedActivity.ON_FOOT);
            } else if (name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                types.add(DetectedActivity.RUNNING);
            } else if (name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                types.add(DetectedActivity.WALKING);
            } else {
                Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + name);
            }
        }

        return types;
    }

    /**
     * Types outside the listed cases fall through to a final default name.
     */
    public static String getActivityName(int type){
        switch(type){
            case DetectedActivity.ON_BICYCLE:
                return StringDecoder.decode("");
            case DetectedActivity.ON_FOOT:
                return StringDecoder.decode("");
            case DetectedActivity.RUNNING:
                return StringDecoder.decode("");
            case DetectedActivity.IN_VEHICLE:
                return StringDecoder.decode("");
            case DetectedActivity.WALKING:
                return StringDecoder.decode("");
            case DetectedActivity.UNKNOWN:
                return StringDecoder.decode("");
            case DetectedActivity.STILL:
                return StringDecoder.decode("");
            case DetectedActivity.TILTING:
                return StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }

    /**
     * Rebuilds the map from preferences and registers each fence with Play Services. The
     * JSONException is caught outside the loop, so a bad entry stops the restore, while the fences
     * before it stay registered.
     */
    private void restoreGeofences() {
        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        if (settings.contains(StringDecryptor.decrypt(""))) {
            try {
                JSONArray json = new JSONArray(settings.getString(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")));
                for (int n = 0; n < json.length(); n++) {
                    JSONObject data = json.getJSONObject(n);
                    boolean notifyOnEntry = false;
                    boolean notifyOnExit = false;
                    if (data.has(StringDecryptor.decrypt(""))) {
                        notifyOnEntry = data.getBoolean(StringDecryptor.decrypt(""));
                    }
                    if (data.has(StringDecryptor.decrypt(""))) {
                        notifyOnExit = data.getBoolean(StringDecryptor.decrypt(""));
                    }
                    TSGeofence geofence = new TSGeofence(
                            data.getString(StringDecryptor.decrypt("")),
                            (float) data.getDouble(StringDecryptor.decrypt("")),
                            data.getDouble(StringDecryptor.decrypt("")),
                            data.getDouble(StringDecryptor.decrypt("")),
                            notifyOnEntry,
                            notifyOnExit
                    );
                    this.geofences.put(geofence.requestId, geofence);
                    Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + geofence.requestId + StringDecryptor.decrypt("") + notifyOnEntry + StringDecryptor.decrypt("") + notifyOnExit + StringDecryptor.decrypt("") + geofence);

                    LocationServices.GeofencingApi.addGeofences(
                            googleApiClient,
                            geofence.toGeofencingRequest(),
                            geofence.createPendingIntent(this)
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save geofences to SharedPrefences.
     */
    private void saveGeofences() {
        // apply updates the in-memory preferences at once, so the read-back below already shows
        // the new JSON, even before it reaches disk.
        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONArray json = new JSONArray();

        for (Object o : geofences.entrySet()) {
            Map.Entry pair = (Map.Entry)o;
            json.put(((TSGeofence) pair.getValue()).toJson());
        }
        editor.putString(StringDecryptor.decrypt(""), json.toString());
        editor.apply();
        String saved = settings.getString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + saved);
    }

    /**
     * Unknown ids are ignored. A known fence is unregistered through its stored PendingIntent,
     * then dropped from the map, and the map is saved again.
     */
    private void removeGeofence(String identifier) {
        if (geofences.containsKey(identifier)) {
            TSGeofence geofence = (TSGeofence) geofences.get(identifier);
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient,
                    geofence.pendingIntent);
            geofences.remove(identifier);
            saveGeofences();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(StringDecryptor.decrypt(""));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as unavailable.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Persists the given location and starts a sync when an upload url is configured and the network is available.
     *
     * @param location The location to persist
     */
    private boolean persistLocation(Location location) {
        if(getMaxRecords() == 0) { return false; }
        
        JSONObject extrasJson = null;
        if (waitingForLocation && pendingLocationOptions != null) {
            if (pendingLocationOptions.containsKey(StringDecoder.decode(""))) {
                try {
                    extrasJson = new JSONObject(pendingLocationOptions.getString(StringDecoder.decode("")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject json = locationToJson(location, lastActivity, isMoving, extrasJson);
        boolean inserted = locationDatabase.insert(json);

        if (inserted) {
            if (getUrl() != null && Settings.values.getBoolean(StringDecoder.decode(""), true)) {
                if (isNetworkAvailable()) {
                    syncLocations();
                }
            }
            return true;
        } else {
            Log.w(StringDecoder.decode(""), StringDecoder.decode("") + location);
            return false;
        }
        
    }

    /**
     * Prepare list of locations for sync from unsent locations in the database
     *
     * @return the unsent location records, or null while requests are still pending
     */
    private List syncLocations() {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + pendingBatchCount + StringDecoder.decode(""));
        if (pendingBatchCount > 0) {
            if (Settings.values.getBoolean(StringDecoder.decode(""), true)) {
                return null;
            }
        } else {
            // Reached when the count is zero or below, so a count driven negative by extra
            // completions is reset here.
            pendingBatchCount = 0;
        }

        List<LocationRecord> locations = locationDatabase.takeUnsent();

        if (!locations.isEmpty()) {
            if (Settings.values.getBoolean(StringDecoder.decode(""), false)) {
                int size = locations.size();
                // Without a batch-size setting, the whole list forms one batch. Example: 7 records
                // and a size of 3 give batches of 3, 3 and 1, so the count becomes 3; the last
                // batch is flushed by the n+1 == size test.
                int batchSize =  (Settings.values.containsKey(StringDecoder.decode(""))) ? Settings.values.getInt(StringDecoder.decode("")) : size;
                ArrayList batch = new ArrayList();
                for (int n = 0; n<size; n++) {
                    LocationRecord record = locations.get(n);
                    batch.add(record);
                    if (batch.size() == batchSize || n+1 == size) {
                        pendingBatchCount++;
                        // A copy is queued because batch is cleared and reused for the next group.
                        requestQueue.add(buildBatchRequest(new ArrayList(batch)));
                        batch.clear();
                    }
                }
            } else {
                pendingBatchCount = locations.size();
                for(LocationRecord record : locations) {
                    requestQueue.add(buildLocationRequest(record));
                }
            }
        } else {
            pendingBatchCount = 0;
        }

        return locations;
    }

    /**
     * Deletes the whole batch on success; on failure every record is marked unsent for a later
     * retry. Either way one in-flight request is counted as finished.
     */
    void handleBatchResult(Boolean success, List locations) {
        if (success) {
            // delete all of the sent locations.
            locationDatabase.deleteBatch(locations);

        } else {

            LocationRecord record;
            for (Object o : locations) {
                record = (LocationRecord) o;
                // Don't delete the failed locations.  We'll try again.
                Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + record.uuid);
                record.markUnsent();
            }
        }
        onRequestFinished(success);
    }

    /**
     * The per-record counterpart of handleBatchResult: delete on success, mark unsent on failure,
     * then count the request as finished.
     */
    void handleLocationResult(Boolean success, LocationRecord record) {
        if (success) {
            record.delete();
        } else {
            Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + record.uuid);
            record.markUnsent();
        }
        onRequestFinished(success);
    }

    /**
     * When the last outstanding request finishes and a sync reply is held, it posts that reply
     * with this request's success flag, adding the records only on success. It then stops the
     * service if tracking is disabled. Otherwise a success starts another sync, which picks up
     * records stored while uploads were running.
     */
    private void onRequestFinished(Boolean success) {
        --pendingBatchCount;
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + pendingBatchCount);
        if (pendingBatchCount <= 0 && pendingBatchBundle != null) {
            pendingBatchBundle.putBoolean(StringDecoder.decode(""), success);
            if (success) {
                JSONArray json = new JSONArray();
                for (Object o : pendingBatch) {
                    LocationRecord pendingRecord = (LocationRecord) o;
                    json.put(pendingRecord.json);
                }
                pendingBatchBundle.putString(StringDecoder.decode(""), json.toString());
            }
            EventBus.getDefault().post(pendingBatchBundle);
            pendingBatchBundle = null;

            if (!enabled) {
                stopSelf();
            }
        } else if (success) {
            syncLocations();
        }
    }

    /**
     * Logs the status, the message and at most the first 500 characters of the response body; it
     * changes no state.
     */
    void onRequestError(VolleyError error) {
        int status = 0;
        String body = null;
        String errorStr = error.getMessage();
        if (error.networkResponse != null) {
            status = error.networkResponse.statusCode;
            body = new String(error.networkResponse.data);

            if (body.length() > 500) {
                body = body.substring(0, 500);
            }
        }
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + status);
        if (errorStr != null) {
            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + errorStr);
        } else {
            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + error.toString());
        }
        if (body != null) {
            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + body);
        }
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
    }

    /**
     * The body starts from the parsed headers object with the record's JSON added. A JSONException
     * is printed and null is returned.
     */
    private HttpRequest buildLocationRequest(LocationRecord record)
    {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + record.uuid);
        HttpRequest request = null;

        try {
            JSONObject postData = getHttpHeaders();
            postData.put(StringDecoder.decode(""), record.json);

            request = new HttpRequest(
                    getRequestMethod(),
                    getUrl(),
                    postData,
                    getHttpParams(),
                    new LocationSuccessHandler(this, record),
                    new LocationErrorHandler(this, record)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Collects the records' JSON into one array and adds it to the body as a single field. The
     * batch handlers get the same list, so they report on exactly these records.
     */
    private HttpRequest buildBatchRequest(List locations)
    {
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        JSONArray json = new JSONArray();
        for (Object location : locations) {
            LocationRecord record = (LocationRecord) location;
            json.put(record.json);
        }

        HttpRequest request = null;

        try {
            JSONObject postData = getHttpHeaders();
            postData.put(StringDecryptor.decrypt(""), json);

            request = new HttpRequest(
                getRequestMethod(),
                getUrl(),
                postData,
                getHttpParams(),
                new BatchSuccessHandler(this, locations),
                new BatchErrorHandler(this, locations)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Persisted flag, defaulting to false. A true flag also clears launchedActivity, which resumes
     * location handling after a launch.
     */
    private Boolean readMovingState() {
        SharedPreferences settings = getSharedPreferences(StringDecoder.decode(""), MODE_PRIVATE);
        Boolean _isMoving = settings.getBoolean(StringDecoder.decode(""), false);

        if (launchedActivity && _isMoving) {
            launchedActivity = false;
        }
        return _isMoving;
    }

    /**
     * Opens the app's launch activity with the event Bundle and the reload reason as extras.
     * launchedActivity is set first, so location fixes are ignored until the moving flag turns
     * true again.
     */
    private void launchActivity(int forceReload, Bundle event) {
        // Ignore location-events until we re-load from launched Activity
        launchedActivity = true;

        Log.w(StringDecoder.decode(""), StringDecoder.decode(""));

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        event.putBoolean(StringDecoder.decode(""), true);
        event.putInt(StringDecoder.decode(""), forceReload);

        launchIntent.putExtras(event);

        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }

    private void startActivityUpdates() {
        // Detection interval defaults to 10,000 ms.
        long detectionInterval = Settings.values.getLong(StringDecryptor.decrypt(""), 1000 * 10);
        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + detectionInterval);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
            googleApiClient,
            detectionInterval,
            activityPendingIntent
        );
    }

    private void stopActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityPendingIntent);
        updatesRunning = false;
    }

    /**
     * Returns silently when location is off or the client is missing or disconnected. Otherwise it
     * requests one high-accuracy fix that expires after timeout seconds and schedules the timeout
     * task for the same delay; for 60 seconds both are 60,000 ms.
     */
    private void requestSingleLocation(int timeout) {
        if (!checkLocationEnabled() || googleApiClient == null) {
            // Attempt to prevent "IllegalstateException: GoogleApiClient is not connected."
            return;
        } else if (!googleApiClient.isConnected()) {
            return;
        }
        waitingForLocation = true;

        LocationRequest request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setNumUpdates(1)
            .setExpirationDuration(timeout * 1000)
            .setInterval(0)
            .setFastestInterval(0)
            .setSmallestDisplacement(0)
        ;

        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient,
                request,
                singleUpdatePendingIntent
        );

        handler.removeCallbacks(locationCheckTask);
        handler.postDelayed(locationCheckTask, timeout * 1000);
    }


    private void startLocationUpdates() {
        // The updatesRunning guard keeps repeated calls from stacking duplicate update requests;
        // stopLocationUpdates clears it again.
        if (!checkLocationEnabled() || !enabled || updatesRunning || !isVerified()) { return; }

        Bundle config = Settings.values;

        //
        // Map the configured accuracy to a LocationRequest priority.
        //
        int accuracy = config.getInt(StringDecoder.decode(""), 0);

        LocationRequest request = LocationRequest.create()
            .setPriority(getLocationPriority(accuracy))
            .setInterval(getUpdateInterval())
            .setFastestInterval(getFastestInterval())
            .setSmallestDisplacement(config.getFloat(StringDecoder.decode(""), 0))
        ;

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, locationPendingIntent);
        updatesRunning = true;
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationPendingIntent);
        updatesRunning = false;
    }

    /**
     * Play #startTone
     * @param event The event which was fired
     */
    private void playToneFor(String event) {

        int soundCode = 0;

        if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_PROP_BEEP;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (event.equals(StringDecoder.decode(""))) {
            soundCode = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        }

        if (debug) {
            playTone(soundCode);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onDestroy() {
        Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }
        cleanup();
        super.onDestroy();
    }

    /**
     * Clears the static instance, unregisters from the bus, removes one stored preference, and
     * stops both update streams. Geofences are removed only under stop detection, otherwise they
     * stay registered with Play Services. The ids are copied to an array first, because
     * removeGeofence removes entries from the map while the loop runs.
     */
    private void cleanup() {
        BackgroundGeolocationService.instance = null;
        EventBus.getDefault().unregister(this);
        SharedPreferences settings = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(StringDecryptor.decrypt(""));
        editor.commit();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopActivityUpdates();
            stopLocationUpdates();
            if (isStopDetection()) {
                Object[] ids = geofences.keySet().toArray();
                for (int n = 0; n<ids.length; n++) {
                    removeGeofence(ids[n].toString());
                }
            }
            googleApiClient.disconnect();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    /**
     * Always passes a non-null extras object, so the merged extras field is always written,
     * possibly empty.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity, Boolean isMoving)
    {
        return locationToJson(location, activity, isMoving, new JSONObject());
    }
    /**
     * Builds the JSON for a fix: coordinates, the activity when it is known, battery and geofence
     * sub-objects when their extras keys are present, merged extras, the moving flag, a random
     * UUID and a formatted timestamp. Extras from settings are merged first and the caller's after
     * them, so the caller wins on a clash: settings {a:1,b:2} and caller {b:3} give {a:1,b:3}. Any
     * JSONException, including malformed settings extras, returns null.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity, Boolean isMoving, JSONObject extrasJson)
    {
        TimeZone tz = TimeZone.getTimeZone(StringDecoder.decode(""));
        SimpleDateFormat df = new SimpleDateFormat(StringDecoder.decode(""), Locale.ENGLISH);
        df.setTimeZone(tz);

        Bundle extras = location.getExtras();

        try {
            JSONObject json = new JSONObject();
            JSONObject coords = new JSONObject();
            JSONObject activityJson = new JSONObject();

            coords.put(StringDecoder.decode(""), location.getLatitude());
            coords.put(StringDecoder.decode(""), location.getLongitude());
            coords.put(StringDecoder.decode(""), location.getAccuracy());
            coords.put(StringDecoder.decode(""), location.getSpeed());
            coords.put(StringDecoder.decode(""), location.getBearing());
            coords.put(StringDecoder.decode(""), location.getAltitude());

            if (activity != null) {
                activityJson.put(StringDecoder.decode(""), BackgroundGeolocationService.getActivityName(activity.getType()));
                activityJson.put(StringDecoder.decode(""), activity.getConfidence());
                json.put(StringDecoder.decode(""), activityJson);
            }
            if (extras != null) {
                if (extras.containsKey(StringDecoder.decode(""))) {
                    JSONObject batteryJson = new JSONObject();
                    batteryJson.put(StringDecoder.decode(""), extras.getBoolean(StringDecoder.decode("")));
                    batteryJson.put(StringDecoder.decode(""), extras.getFloat(StringDecoder.decode("")));
                    json.put(StringDecoder.decode(""), batteryJson);
                }
                if (extras.containsKey(StringDecoder.decode(""))) {
                    JSONObject geofenceJson = new JSONObject();
                    geofenceJson.put(StringDecoder.decode(""), extras.getString(StringDecoder.decode("")));
                    geofenceJson.put(StringDecoder.decode(""), extras.getString(StringDecoder.decode("")));
                    json.put(StringDecoder.decode(""), geofenceJson);
                }
            }

            // Merge json extras from the settings and from the caller
            JSONObject alljson = new JSONObject();
            List<JSONObject> jsonAll = new ArrayList();
            if (Settings.values.containsKey(StringDecoder.decode(""))) {
                jsonAll.add(new JSONObject(Settings.values.getString(StringDecoder.decode(""))));
            }
            if (extrasJson != null) {
                jsonAll.add(extrasJson);
            }

            if (jsonAll.isEmpty() == false) {
                for (JSONObject jsonObject : jsonAll) {
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object val = jsonObject.get(key);
                        alljson.put(key, val);
                    }
                }
                json.put(StringDecoder.decode(""), alljson);
            }

            json.put(StringDecoder.decode(""), isMoving);

            json.put(StringDecoder.decode(""), UUID.randomUUID());
            json.put(StringDecoder.decode(""), coords);
            json.put(StringDecoder.decode(""), df.format(location.getTime()));

            return json;
        } catch (JSONException e) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
    }

    /**
     * Wraps the triggering location's JSON with the first triggering fence's id and an action
     * name. Any transition that isn't enter or exit gets the third name.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity, Boolean isMoving) {
        JSONObject json = new JSONObject();
        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);

        String action = "";
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action = StringDecoder.decode("");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action = StringDecoder.decode("");
        } else {
            action = StringDecoder.decode("");
        }

        try {
            json.put(StringDecoder.decode(""), BackgroundGeolocationService.locationToJson(location, activity, isMoving));
            json.put(StringDecoder.decode(""), geofence.getRequestId());
            json.put(StringDecoder.decode(""), action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
