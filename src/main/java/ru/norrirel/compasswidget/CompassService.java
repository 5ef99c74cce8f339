/*
 * Keeps app widgets, and in-app views that mirror them, updated from a foreground service. Heading
 * comes either from location fixes or from the magnetometer and accelerometer. onCreate posts the
 * persistent notification and enters the foreground. onStartCommand runs on every start: it
 * reloads preferences, registers the broadcast receivers, rebuilds handler threads, sorts widget
 * ids by the kind of text each shows, requests fused location every second and starts the
 * per-second ticker once. State lives in public static fields other classes can reach, and
 * registered WidgetLifecycleListeners hear of start, stop, view updates and heading changes.
 * onDestroy undoes the registrations, cancels the notification and quits the compass and remote
 * threads.
 */
package ru.norrirel.compasswidget;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import app.compass.widget.AppUtils;
import app.compass.widget.FeatureFlags;
import app.compass.widget.GnssMeasurementsListener;
import app.compass.widget.GnssStatusListener;
import app.compass.widget.GpsStatusListener;
import app.compass.widget.LocationUpdateCallback;
import app.compass.widget.NoOpDialogListener;
import app.compass.widget.UiRefreshThread;
import app.compass.widget.WidgetUpdateThread;
import app.compass.widget2.WidgetViewUtils;

import ru.norrirel.compasswidget.widgets.Compass;

/**
 * Runs as a started service, since onBind returns null. It is itself the listener for both the
 * magnetometer and the accelerometer, so every sensor register and unregister call passes this
 * instance.
 */
public class CompassService extends Service implements SensorEventListener {
    public static final String TAG = CompassService.class.getSimpleName();
    public Context mContext = null;

    /**
     * Loaded from show_in_mph and show_in_feet in onCreate; nothing in this class reloads them
     * afterwards.
     */
    public static boolean showInMph = false;
    public static boolean showInFeet = false;
    public static String lastNotifiedDirection = "";

    /**
     * Fetched in onCreate and reused by onDestroy to cancel the notification; the channel is
     * created only on Android O and above.
     */
    public static NotificationManager notificationManager;
    public static NotificationChannel notificationChannel;

    //widgets update threads
    public static HandlerThread compassThread;
    /**
     * Rebuilt on each start command over a freshly started compassThread, so the field always
     * refers to the newest looper.
     */
    public static Handler compassHandler;
    public static HandlerThread everySecondThread;
    /**
     * Created once: onStartCommand builds this handler, and posts the single WidgetUpdateThread,
     * only while it is still null.
     */
    public static Handler everySecondHandler;
    public static HandlerThread remoteThread;
    /**
     * Like compassHandler, rebuilt over a new remoteThread on each start command after the old
     * thread is quit.
     */
    public static Handler remoteHandler;

    public static AppWidgetManager widgetManager;

    //list of all widgets ids
    public static int [] allWidgetIds;
    /**
     * Each array is a subset of allWidgetIds, chosen in refreshWidgetIds by the
     * widget_text_inside_<id> preference. An id whose value matches no known kind is in none of
     * them. allWidgetIds also ends with -2, the id used for in-app views.
     */
    public static int [] speedWidgetIds;
    public static int [] altitudeWidgetIds;
    public static int [] directionWidgetIds;
    public static int [] directionFullWidgetIds;
    public static int [] directionDegreesWidgetIds;
    public static int [] satelliteWidgetIds;

    /**
     * updateWidgetViews writes text into these in-app views on the main thread. refreshWidgetIds
     * splits them into the per-kind lists below by each view's local widget id.
     */
    public static ArrayList <View> localViews = new ArrayList<>();
    public static ArrayList <View> speedViews = new ArrayList<>();
    public static ArrayList <View> altitudeViews = new ArrayList<>();
    public static ArrayList <View> directionViews = new ArrayList<>();
    public static ArrayList <View> directionFullViews = new ArrayList<>();
    public static ArrayList <View> directionDegreesViews = new ArrayList<>();
    public static ArrayList <View> satelliteViews = new ArrayList<>();

    /**
     * Cache for resolveDisplayText. cachedText holds the substituted text, or null to pass the
     * caller's text through; lastTextTime holds the wall-clock millis of the last evaluation.
     */
    public static String cachedText = null;
    public static long lastTextTime = 0;

    public static int simulatedSpeed = 0;

    public static long unusedTime = 0;
    /**
     * Loaded from the TimeProbegPremium preference in onCreate and compared with a fixed threshold
     * in resolveDisplayText; premiumLocked set true turns that substitution off.
     */
    public static long premiumTimeValue = 0;
    public static boolean premiumLocked = false;

    /**
     * prefs is the default preference file and widgetPrefs the private widget_pref file keyed per
     * widget id. Both are reassigned in onStartCommand, and refreshWidgetIds needs widgetPrefs set
     * first.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences widgetPrefs;

    public static int speedKmh = 0;
    public static int altitudeMeters = 0;
    public static int widgetState;

    public static Location lastLocation;
    public static float totalDistance = 0;
    public static float lastStepDistance = 0;
    //speed of the last fix in m/s
    public static float speedMetersPerSecond = 0;

    public static long lastFixTime = -1;
    public static long lastUpdateTime = 0;
    public static int staleTicks = 0;
    //ticks since premiumTimeValue was last persisted
    public static int counter = 0;
    public static boolean fixTimeoutShown = false;

    /**
     * Fetched lazily by addSatelliteListener and reused by removeSatelliteListener; null until the
     * first satellite registration.
     */
    public LocationManager locationManager;

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    /**
     * Latest heading in degrees, from 0 up to but not including 360, written by onSensorChanged.
     */
    public float azimuth;

    public static float lastBearing = 0;
    public static String satelliteCountText = "-";
    public static int motionState = 0;

    public static Boolean simulateSpeed = false;

    public static Integer simulatedSpeedStep = 1;

    //for all actions with activity we use handler of MainThread
    public static Handler mainHandler = null;

    //true: direction comes from GPS data, false: from the magnetic sensor
    public static Boolean useGpsUpdates = true;
    public static double pendingDegrees = 0.0;

    public FusedLocationProviderClient fusedLocationClient;  //Google Play Services API Fused Location Provider
    /**
     * Static, so it is shared across service instances. stopLocationUpdates sets it to null, and
     * initLocationUpdates makes a new one only when it is null.
     */
    public static LocationCallback locationCallback; //Google Play Services API Location Callback
    /**
     * Built once by initLocationUpdates and cleared by stopLocationUpdates. Its being null is what
     * makes the next initLocationUpdates build a new request and register the satellite listeners
     * again.
     */
    public LocationRequest locationRequest;

    /**
     * The two GNSS callbacks are made on Android N and above, and gpsStatusListener below N. Each
     * is created once and reused for every register and unregister.
     */
    public GnssStatus.Callback gnssStatusCallback;
    public GnssMeasurementsEvent.Callback gnssMeasurementsCallback;
    public GpsStatus.Listener gpsStatusListener;

    /**
     * Hooks for other parts of the app. Each notify method in this class calls every registered
     * listener synchronously, on the caller's thread, in list order.
     */
    public interface WidgetLifecycleListener {
        void onLocalWidgetRemoved(Context context, int LocalID);
        void onResetWidgetById(Context context, int WidgetId);
        void onAppStopped(Context context);
        void onWidgetIdRemoved(int id);
        void onWidgetViewUpdated(Context context, RemoteViews remoteViews, View localView, int LocalID);
        void onCompassChanged(Context context, Location previousLocation, Location currentLocation, float rotation, float lastRotation, float currentRotation);
        void onAppStarted(Context context);
        void refreshStaleWidgets(Context context);
        void onServiceStopped(Context context);
        void onRotationChanged(Context context, float rotation);
        void onServiceStarted(Context context);
        void onAddLocalView(Context context, View localView, int LocalID, String action);
        void onValueUpdate(int value);
    }

    /**
     * The notifiers iterate this list directly. A callback that adds or removes a listener during
     * notification makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public static List<WidgetLifecycleListener> listeners = new ArrayList<WidgetLifecycleListener>();

    /**
     * Called with the context of whoever starts the app side; each listener's onAppStarted runs
     * before this returns.
     */
    public static void notifyListenersStart(Context context) {
        for (WidgetLifecycleListener l : listeners) {
            l.onAppStarted(context);
        }
    }

    /**
     * Forwards one widget's RemoteViews together with its matching local view, so listeners can
     * apply the same change to both.
     */
    public static void notifyListenersRemoteView(Context context, RemoteViews remoteViews, View localView, int LocalID) {
        for (WidgetLifecycleListener l : listeners) {
            l.onWidgetViewUpdated(context, remoteViews, localView, LocalID);
        }
    }

    //returns "PREMIUM" instead of the text once the trial time is used up without premium, re-evaluated at most once a second
    public static String resolveDisplayText(String text) {
        // Within one second of the last evaluation the earlier result is reused: cachedText if
        // set, otherwise the caller's own text. A call at t=1500 after one at t=1000 skips the
        // check below.
        if (System.currentTimeMillis() - lastTextTime < 1000L) {
            return cachedText != null ? cachedText : text;
        }
        lastTextTime = System.currentTimeMillis();
        // The comparison is strict, so a value of exactly 10000000 still passes text through.
        if (premiumTimeValue > 10000000L && !premiumLocked) {
            cachedText = "PREMIUM";
            return "PREMIUM";
        }
        // Clearing the cache lets calls in the next second return their own text.
        cachedText = null;
        return text;
    }

    /**
     * WidgetUpdateThread calls this once after 2 s without a fix and on every 11th tick past 10 s:
     * every widget and local view shows "---" until the next fix is pushed.
     */
    public void onLocationTimeout(Context context) {
        // The placeholder replaces the primary text in every remote widget and every in-app view;
        // the next pushed fix overwrites it.
        updateWidgetViews(context, AppWidgetManager.getInstance(context), R.id.primary_text, "---", allWidgetIds, localViews);
    }

    @SuppressLint("MissingPermission")
    public void initLocationUpdates(Context c)
    {
        // A new client is fetched on every call, because stopLocationUpdates sets the field to
        // null.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        // Without location permission in GPS mode, every widget shows the no_gps_permission text.
        // The display update sits in its own try, so a failure there cannot stop the setup below.
        if ((!MainActivity.locationPermitted) && (useGpsUpdates)) {
            Context contextApp = getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
            try
            {
                updateWidgetViews(contextApp, appWidgetManager,
                        R.id.primary_text,
                        contextApp.getString(R.string.no_gps_permission),
                        allWidgetIds,
                        localViews);
            }
            catch (Exception e){}
        }

        try
        {
            // Only created when null, so repeated start commands keep the same callback until
            // stopLocationUpdates clears it.
            if(locationCallback == null)
                locationCallback = new LocationUpdateCallback(this, c);
        }catch (Exception e){ e.printStackTrace();}

        try {
            //1 second update interval
            if (locationRequest == null) {
                // The request is built only while the field is null. The satellite listeners are
                // registered inside this block, so they are registered again only after
                // stopLocationUpdates has cleared the request.
                locationRequest = new LocationRequest();
                // Interval and fastest interval are both 1000 ms, so fixes are neither requested
                // nor delivered more often than once a second.
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                //Set priority to high accuracy
                locationRequest.setPriority(100);

                if (fusedLocationClient != null &&
                        locationRequest != null &&
                        locationCallback != null) {
                    // Looper.myLooper() delivers callbacks on the calling thread's looper; when
                    // called from onStartCommand that is the main thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                }
                addSatelliteListener();
            }
        }catch (Exception e){ e.printStackTrace();}

        if (fusedLocationClient != null &&
                locationRequest != null &&
                locationCallback != null) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager,
                                  int widgetId, String text, int[] ids, List<View> views) {
        // Null or empty ids skip only the remote update; local views are still updated. views
        // itself must not be null.
        if (ids != null && ids.length > 0) {
            // One RemoteViews carrying only the new text is shared by all ids.
            // partiallyUpdateAppWidget merges it into each widget's current layout instead of
            // replacing the layout, so the widget's other fields stay as they are.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_standard);
            WidgetViewUtils.setTextUniversal(context, widgetId, text, updateViews, null);
            appWidgetManager.partiallyUpdateAppWidget(ids, updateViews);
        }

        // Each local view gets its own posted Runnable because views may only be touched on the
        // main thread. The text therefore changes after this method returns, not during it.
        for (View localView : views) {
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WidgetViewUtils.setTextUniversal(context, widgetId, text, null, localView);
                }
            });
        }
    }

    public static void readUpdateType()
    {
        // Case-insensitive, and a missing key counts as type_gps. Any other value leaves
        // useGpsUpdates unchanged. prefs must already be assigned.
        if(prefs.getString("compass_data_update_type", "type_gps").equalsIgnoreCase("type_gps")) {
            useGpsUpdates = true;
        }else if(prefs.getString("compass_data_update_type", "type_gps").equalsIgnoreCase("type_compass")) {
            useGpsUpdates = false;
        }
    }

    /**
     * ids holds boxed Integers, so contains compares by value: LocalID 7 matches a list that
     * contains 7.
     */
    public static void addViewIfMatches(List<Integer> ids, ArrayList<View> views, View localView, int LocalID) {
        if (ids.contains(LocalID)) {
            views.add(localView);
        }
    }

    public static void refreshWidgetIds(Context context) {
        int[] widgetIds = WidgetViewUtils.getAllWidgetIds(context);
        //id used for the local (in-app) views
        int[] localWidgets = new int[]{-2};
        // Example: widget ids [5, 7] give size 3 and allWidgetIds [5, 7, -2], so the in-app views'
        // id is classified like any widget.
        int size = widgetIds.length + 1;
        int[] combinedIds = new int[size];
        System.arraycopy(widgetIds, 0, combinedIds, 0, widgetIds.length);
        System.arraycopy(localWidgets, 0, combinedIds, widgetIds.length, 1);
        Log.d(WidgetViewUtils.logTag,
                "getAllWidgetWithLocalViewsIds => " + size);
        allWidgetIds = combinedIds;

        Log.d(TAG, "updateWidgetIds allWidgetIds size = " + (allWidgetIds == null ? "null" : allWidgetIds.length));

        List<Integer> speed_list = new ArrayList<>();
        List<Integer> altitude_list = new ArrayList<>();
        List<Integer> direction_list = new ArrayList<>();
        List<Integer> compass_list = new ArrayList<>();
        List<Integer> direction_degrees_list = new ArrayList<>();
        List<Integer> satellite_list = new ArrayList<>();
        for (int i: allWidgetIds) {
            Log.d(TAG, "updateWidgetIds allWidgetIds size = " + allWidgetIds.length);
            // A missing key defaults to text_inside_speed. The value is compared
            // case-insensitively with each drawable's resource base name in turn, and the first
            // match decides the list.
            String textInsideCoord = widgetPrefs.getString("widget_text_inside_"+i, "text_inside_speed");

            if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_altitude))) {
                altitude_list.add(i);
            } else if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_speed))) {
                speed_list.add(i);
            } else if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction))) {
                direction_list.add(i);
            } else if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_full))) {
                compass_list.add(i);
            } else if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_direction_degrees))) {
                direction_degrees_list.add(i);
            } else if (textInsideCoord.equalsIgnoreCase(AppUtils.getResourceBaseName(context, R.drawable.text_inside_satellite))) {
                satellite_list.add(i);
            }
        }

        directionWidgetIds = WidgetViewUtils.toIntArray(direction_list);
        altitudeWidgetIds = WidgetViewUtils.toIntArray(altitude_list);
        speedWidgetIds = WidgetViewUtils.toIntArray(speed_list);
        directionFullWidgetIds = WidgetViewUtils.toIntArray(compass_list);
        directionDegreesWidgetIds = WidgetViewUtils.toIntArray(direction_degrees_list);
        satelliteWidgetIds = WidgetViewUtils.toIntArray(satellite_list);

        // The per-kind view lists are rebuilt only when in-app views exist; with none, they keep
        // their earlier contents.
        if (localViews != null && localViews.size() > 0) {
            speedViews = new ArrayList<>();
            altitudeViews = new ArrayList<>();
            directionViews = new ArrayList<>();
            directionFullViews = new ArrayList<>();
            directionDegreesViews = new ArrayList<>();
            satelliteViews = new ArrayList<>();
            for (View localView: localViews) {
                // A view is sorted by its own local id, so several views sharing one id all land
                // in the same list.
                int LocalID = WidgetViewUtils.getLocalWidgetId(localView);
                Log.d(TAG, "updateWidgetIds localView id = " + LocalID + ", view = " + localView);
                addViewIfMatches(speed_list, speedViews, localView, LocalID);
                addViewIfMatches(altitude_list, altitudeViews, localView, LocalID);
                addViewIfMatches(direction_list, directionViews, localView, LocalID);
                addViewIfMatches(compass_list, directionFullViews, localView, LocalID);
                addViewIfMatches(direction_degrees_list, directionDegreesViews, localView, LocalID);
                addViewIfMatches(satellite_list, satelliteViews, localView, LocalID);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void addSatelliteListener()
    {
        Log.d(TAG, "addSatelliteWidgetListener start");

        try
        {
            // Fetched once and kept in the field for later registrations and for removal.
            if(locationManager == null)
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Android N and above uses GNSS measurement and status callbacks; older versions use
            // the GpsStatus listener.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                if(gnssMeasurementsCallback == null || gnssStatusCallback == null)
                {
                    Context context = getApplicationContext();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        gnssMeasurementsCallback = new GnssMeasurementsListener(this);
                        gnssStatusCallback = new GnssStatusListener(this, context);
                    }
                }

                // Registration runs on every call, whether the callbacks were just created or
                // already existed.
                if (locationManager != null && gnssMeasurementsCallback != null) {
                    locationManager.registerGnssMeasurementsCallback(gnssMeasurementsCallback);
                }

                if (locationManager != null && gnssStatusCallback != null) {
                    locationManager.registerGnssStatusCallback(gnssStatusCallback);
                }
            }
            else
            {
                if(gpsStatusListener == null)
                {
                    Context context = getApplicationContext();

                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        gpsStatusListener = new GpsStatusListener(this, context);
                    }
                }

                if ( locationManager != null && gpsStatusListener != null) {
                    locationManager.addGpsStatusListener(gpsStatusListener);
                }
            }
            Log.d(TAG, "addSatelliteWidgetListener DONE");
        }catch (Exception e){ e.printStackTrace();}
    }

    public final void removeSatelliteListener()
    {
        Log.d(TAG, "removeSatelliteWidgetListener start");

        try
        {
            // Each callback is unregistered only if it exists. When no location manager was ever
            // fetched, nothing happens.
            if(locationManager != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (gnssStatusCallback != null) {
                        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                    }

                    if (gnssMeasurementsCallback != null) {
                        locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
                    }
                } else {
                    if (gpsStatusListener != null) {
                        locationManager.removeGpsStatusListener(gpsStatusListener);
                    }
                }
                locationManager.removeUpdates((LocationListener) this);
                Log.d(TAG, "removeSatelliteWidgetListener DONE");
            }
        }catch (Exception e){ e.printStackTrace();}
    }

    public BroadcastReceiver stopResumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "differentReceiver action = " + action);
                // Stop unregisters this listener from every sensor but keeps sensorManager, so
                // resume re-registers without looking the sensors up again. Any other action,
                // including the widget-config action this receiver is also registered for, matches
                // no case and does nothing.
                switch (action) {
                    case RECEIVER_STOP_COMPASS:
                        if (sensorManager != null) {
                            sensorManager.unregisterListener(CompassService.this);
                        }
                        break;
                    case RECEIVER_RESUME_COMPASS:
                        Log.d(TAG, "differentReceiver RECEIVER_RESUME_COMPASS");

                        resumeMagneticSensor();
                        break;
                }
            }
        }
    };

    /**
     * Listeners get onServiceStarted here, both from onCreate and again on every start command.
     */
    public void notifyListenersCreate(Context context) {
        for (WidgetLifecycleListener l : listeners) {
            l.onServiceStarted(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "lifecycle OnCreate");
        // Raised first here and lowered near the end of onDestroy.
        FeatureFlags.serviceRunning  = true;

        mContext = this;

        notifyListenersCreate(getApplicationContext());

        // Loaded here only if the static field is still null; onStartCommand always reloads it.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O and above
            CharSequence name = getString(R.string.app_name);
            try {
                Log.d(TAG, "createNotificationChannel");
                // Low importance posts the notification without sound. Lights and vibration are
                // turned off, so the colour and pattern set here have no effect.
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(getString(R.string.app_name));
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                Log.d(TAG, "createNotificationChannel DONE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "setInitialNotification");
        PendingIntent finishIntent = null;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same exit broadcast before
        // making this one, so only the newest is live.
        int pi_flag = PendingIntent.FLAG_CANCEL_CURRENT;

        // The broadcast carries ACTION_EXIT_APP, which mExitReceiver handles once onStartCommand
        // has registered it. Both a tap on the notification and its action button send it.
        final Intent finishReceiver = new Intent(ACTION_EXIT_APP);
        finishIntent = PendingIntent.getBroadcast(this, 0, finishReceiver, pi_flag);
        Log.d(TAG, "setInitialNotification DONE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O and above
            Log.d(TAG, "startForeground createNotification for Android O+");
            final String actionCancel = getString(R.string.close_service);
            int icon = R.drawable.ic_exit_to_app_black_24dp;

            NotificationCompat.Action actionBuilder = new NotificationCompat.Action.Builder(icon, actionCancel, finishIntent).build();

            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.drawable.ic_compass_statusbar); //"Small" Icon
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText("Compass widget background service");
            notificationBuilder.setContentIntent(finishIntent);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);

            notificationBuilder.setWhen(0);
            notificationBuilder.addAction(actionBuilder);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // Index 0 is the only action, the exit button, so it stays visible in the collapsed
            // notification.
            mediaStyle.setShowActionsInCompactView(0);
            notificationBuilder.setStyle(mediaStyle);

            // The same id goes to startForeground below and to cancel in onDestroy, so all three
            // refer to one notification.
            notificationManager.notify(817644, notificationBuilder.build());
            Log.d(TAG, "startForeground createNotification for Android O+ DONE");
        } else {
            Log.d(TAG, "startForeground createNotification for Android < O");
            // Below O the channel id is ignored and the notification is only posted;
            // startForeground is not called on these versions.
            legacyNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            legacyNotificationBuilder.setSmallIcon(R.drawable.ic_compass_statusbar); //"Small" Icon
            legacyNotificationBuilder.setContentTitle(getString(R.string.app_name));
            legacyNotificationBuilder.setContentText("Compass widget background service");

            legacyNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            legacyNotificationBuilder.setContentIntent(finishIntent);

            legacyNotificationBuilder.addAction(R.drawable.ic_exit_to_app_black_24dp, getString(R.string.close_service), finishIntent);

            notificationManager.notify(817644, legacyNotificationBuilder.build());
            Log.d(TAG, "startForeground createNotification for Android < O DONE");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O and above
            Log.d(TAG, "startForeground");
            if (notificationBuilder != null) {
                try {
                    // Binds the already-posted notification to the service. A failure is printed,
                    // and onCreate carries on.
                    startForeground(817644, notificationBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        showInMph = prefs.getBoolean("show_in_mph", false);
        showInFeet = prefs.getBoolean("show_in_feet", false);

        if (mainHandler == null) //for all actions with activity we use handler of MainThread
            mainHandler = new Handler(Looper.getMainLooper());

        // Defaults to 0 when the key is absent, which keeps resolveDisplayText passing text
        // through.
        premiumTimeValue = prefs.getLong("TimeProbegPremium", 0);

        Compass compass = new Compass();
        compass.registerListener();

        Log.d(TAG, "lifecycle OnCreate DONE");
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        Context context = getApplicationContext();
        // Listeners are told before receivers, location updates and sensors are torn down.
        for (WidgetLifecycleListener l : listeners) {
            l.onServiceStopped(context);
        }
        Log.d(TAG, "onDestroy start");
        // Each unregister has its own try. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which would otherwise skip the remaining cleanup.
        try {
            if (mExitReceiver != null)	unregisterReceiver(mExitReceiver);
        } catch (Exception e) {}

        //remove stopResumeReceiver
        try {
            if (stopResumeReceiver != null)	unregisterReceiver(stopResumeReceiver);
        } catch (Exception e) {}
        // Removes the local stop/resume registration; LocalBroadcastManager ignores a receiver it
        // does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopResumeReceiver);

        // Cancelling by id removes the posted notification; the builder flag changes only affect
        // notifications built from it later.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8+
                if (notificationBuilder != null) {
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setAutoCancel(true);
                    notificationManager.cancel(817644);
                }
            } else {
                if (legacyNotificationBuilder != null) {
                    legacyNotificationBuilder.setOngoing(false);
                    legacyNotificationBuilder.setAutoCancel(true);
                    notificationManager.cancel(817644);
                }
            }
        }catch (Exception e)
        {
            Log.e(TAG, "onDestroy remove notification exception = " + e);
            e.printStackTrace();
        }

        try {
            // Clears the fused request and callback, so a later start builds and requests new
            // ones.
            stopLocationUpdates();
        } catch (Exception e){ e.printStackTrace();}
        try
        {
            getApplicationContext();
            removeSatelliteListener();
        }catch (Exception e){ e.printStackTrace();}
        FeatureFlags.serviceRunning  = false;

        if(sensorManager != null)
            sensorManager.unregisterListener(this);

        // The next start command makes new handler threads.
        if (compassThread != null) compassThread.quitSafely();
        if (remoteThread != null) remoteThread.quitSafely();

        Log.d(TAG, "onDestroy DONE FINAL");

    }


    /**
     * Sensor listener
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Latest raw readings from each sensor; a heading needs both.
     */
    public float[] gravity = new float[3]; // Nilai dari Sensor Accelerometer
    public float[] geomagnetic = new float[3]; // Nilai dari Sensor Magnetometer

    public boolean hasGravity = false; // Untuk memastikan nilai accelerometer sudah terisi
    public boolean hasGeomagnetic = false; // Untuk memastikan nilai magnetometer sudah terisi

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Only x, y and z are copied, into arrays reused for every event.
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                break;
            default:
                return;
        }

        // Until each sensor has reported at least once, events only store data and no heading is
        // sent.
        if (hasGravity && hasGeomagnetic) {
            float[] r = new float[9];
            float[] I = new float[9];
            // getRotationMatrix returns false when the readings give no valid orientation, for
            // instance in free fall; such an event is dropped.
            boolean success = SensorManager.getRotationMatrix(r, I, gravity, geomagnetic);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(r, orientation);
                // Orientation contains: azimuth, pitch and roll
                azimuth = (float) Math.toDegrees(orientation[0]); // 0 = North, 90 = East, 180 = South, 270 = West
                //normalize to the 0..360 range
                azimuth = (azimuth + 360.0F) % 360.0F;

                float rotation = azimuth;
                // Registration passes no handler, so sensor events, and these listener calls,
                // arrive on the main thread.
                for(WidgetLifecycleListener l : listeners) {
                    l.onRotationChanged(this, rotation);
                }
            }
        }
    }

    public void resumeMagneticSensor() {
        Log.d(TAG, "resumeMagneticSensor mSensorManager = " + sensorManager);

        // Sensors are looked up only on the first call; later calls just register again.
        if (sensorManager == null) {
            Log.d(TAG, "lificycle initMagneticSensor this = " + this + ", mContext = " + mContext);
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            Log.d(TAG, "lificycle initMagneticSensor mSensorManager = " + sensorManager);

            // Without a magnetometer, a dialog appears if the activity is active, otherwise a
            // toast. The update type is then forced back to GPS, both in preferences and in
            // useGpsUpdates.
            if (magnetometer == null) { //No magnetometer - report to user and switch to GPS
                if (MainActivity.instance != null && MainActivity.instance.get() != null && MainActivity.isActive) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.instance.get());

                    adb.setMessage(R.string.magnetometer_summary);
                    adb.setTitle(R.string.magnetometer_title);
                    adb.setCancelable(true);

                    final NoOpDialogListener listener = new NoOpDialogListener(this);

                    adb.setPositiveButton("OK", listener);

                    adb.create().show();
                } else {
                    Log.d(TAG, "lificycle initMagneticSensor NO MAGNETOMETER");
                    AppUtils.showToast(this, getString(R.string.magnetometer_summary));
                }

                //Switch to GPS updates from now on
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("compass_data_update_type", "type_gps");
                prefsEditor.apply();

                useGpsUpdates = true;
                try {
                    // In a try because the activity reference may be absent or already cleared.
                    MainActivity.instance.get().reloadFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "lificycle mMagneticSensor is not null");
            }
        }
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        Log.d(TAG, "resumeMagneticSensor done");
    }


    /** Stops GPS location updates. */
    public final void stopLocationUpdates() {
        Log.d(TAG, "GPS stopLocationUpdates");
        try {
            // Updates are removed first; the fields are then set to null so the next
            // initLocationUpdates rebuilds everything.
            if (fusedLocationClient != null && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

            if(locationRequest != null) {
                locationRequest = null;
            }

            if(locationCallback != null){
                locationCallback = null;
            }

            fusedLocationClient = null;
        } catch (Exception e) { e.printStackTrace(); }
        Log.d(TAG, "GPS stopLocationUpdates DONE");
    }



    public final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Location updates stop for any broadcast received, before the action is checked.
            String action = intent.getAction();

            stopLocationUpdates();

            if (action.equals(ACTION_EXIT_APP)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d(TAG, "finishReceiver => stopForeground");
                    // stopForeground(true) drops foreground status and removes the notification.
                    // stopSelf then leads to onDestroy, which finishes the cleanup.
                    stopForeground(true);
                    stopSelf();
                } else {
                    stopSelf();
                }
                Log.d(TAG, "finishReceiver => stopSelf DONE");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "lifecycle << onStartCommand START startId = " + startId + " >>");

        // Reloaded on every start so the preference objects are set before refreshWidgetIds and
        // readUpdateType read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        widgetPrefs = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        if (mContext == null) {
            mContext = this;
        }

        IntentFilter stopResumeFilter = new IntentFilter();
        stopResumeFilter.addAction(RECEIVER_RESUME_COMPASS);
        stopResumeFilter.addAction(RECEIVER_STOP_COMPASS);
        // Stop and resume arrive only as in-process local broadcasts. The config action below goes
        // through the system receiver registration instead. An earlier start's registration is
        // undone first, so each broadcast is received once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopResumeReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopResumeReceiver, stopResumeFilter);
        Log.d(TAG, "differentReceiver registered");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.norrirel.compasswidget.EXIT_APP");
        // Registered through the system, not LocalBroadcastManager, so the notification's
        // PendingIntent broadcast can reach it.
        registerReceiver(mExitReceiver, intentFilter);

        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction("ru.norrirel.compasswidget.WIDGET_CONFIG");

        registerReceiver(stopResumeReceiver, configFilter);

        widgetManager = AppWidgetManager.getInstance(getApplicationContext());

        //Create the threads; those of an earlier start command are ended
        if (compassThread != null) compassThread.quitSafely();
        // quitSafely lets the old thread finish messages already due before its looper stops. The
        // new thread must be started before getLooper is called below.
        compassThread = new HandlerThread("compassUpdateHandlerThread");
        compassThread.start();

        // The ticker's thread is made only for a new ticker below; a running one keeps its own.
        if (everySecondHandler == null) {
            everySecondThread = new HandlerThread("compassEverySecondUpdateHandlerThread");
            everySecondThread.start();
        }

        if (remoteThread != null) remoteThread.quitSafely();
        remoteThread = new HandlerThread("remoteWidgetsUpdateHandlerThread");
        remoteThread.start();

        // Initialize every section threads
        remoteHandler = new Handler(remoteThread.getLooper());
        compassHandler = new Handler(compassThread.getLooper());

        Log.d(TAG, "lifecycle onStartCommand updateWidgetIds");
        // Must follow the widgetPrefs assignment above, because sorting reads
        // widget_text_inside_<id> from it.
        refreshWidgetIds(getApplicationContext());

        Log.d(TAG, "lifecycle onStartCommand initLocationUpdatesFused");

        try {
            // Runs after the ids are sorted, so a missing-permission message reaches every widget
            // known now.
            initLocationUpdates(getApplicationContext());
        } catch (Exception e){ e.printStackTrace(); }

        if(everySecondHandler == null) {
            // Posted only once. The WidgetUpdateThread runs on everySecondThread and stays the
            // only ticker across later start commands.
            everySecondHandler = new Handler(everySecondThread.getLooper());
            everySecondHandler.post(new WidgetUpdateThread(this));
        }

        notifyListenersCreate(getApplicationContext());

        // Sensors are registered only when the preference selects compass mode.
        readUpdateType();
        if(!useGpsUpdates)
        {
            resumeMagneticSensor();
        }

        try {
            MainActivity a = new MainActivity();
            PreferenceManager.getDefaultSharedPreferences(this);

            UiRefreshThread RT = new UiRefreshThread(a, this);
            RT.start();
        } catch (Exception e) {e.printStackTrace();}

        Log.d(TAG, "lifecycle onStartCommand DONE");
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent; this method never reads the intent.
        return START_STICKY;
    }


    /**
     * Used when creating the channel and by both notification builders.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "COMPASS_CH_ID";
    private static final String ACTION_EXIT_APP = "ru.norrirel.compasswidget.EXIT_APP";
    public NotificationCompat.Builder legacyNotificationBuilder;
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Actions for stopResumeReceiver, sent as in-process local broadcasts.
     */
    private static final String RECEIVER_STOP_COMPASS = "receiver_stop_compass";
    private static final String RECEIVER_RESUME_COMPASS = "receiver_resume_compass";
}
