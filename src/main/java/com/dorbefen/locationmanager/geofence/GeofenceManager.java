/*
 * Keeps the platform's geofence registrations limited to the stored geofences near the device's
 * latest location. Location updates enter through onLocationUpdate. When the manager is started,
 * the cached stored-geofence count is non-zero, and either the interval has elapsed or the motion
 * state changed, evaluateLocation asks the DAO for in-range geofences. It then unregisters
 * monitored ones that fell out of range, registers new ones with GeofencingClient through a
 * PendingIntent aimed at GeofenceService, and reports the added and removed sets through
 * dispatchChange. Create and destroy calls change the DAO and schedule a debounced background
 * refresh that recounts geofences and re-evaluates the last location. monitoredIds is shared state
 * guarded by synchronizing on itself; start must precede evaluation, and stop clears and
 * unregisters everything.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {

    private static String logTag = StringDecoder.decode(GeofenceService$StringSource.get(""));
    /**
     * Caps how many geofences one evaluation fetches from the DAO, so at most 100 are registered
     * per pass.
     */
    private static int queryLimit = 100;
    private static GeofenceManager instance = null;
    private static long updateInterval = 1000L;

    /**
     * Minimum gap between evaluations, compared against location timestamps, while the motion
     * state stays the same; the constructor sets it to 30 seconds.
     */
    private long minUpdateIntervalMs;
    /**
     * Debounce delay used by scheduleRefresh before the background refresh runs.
     */
    private long refreshDelayMs;

    private Context context;

    private List<TSGeofencesChangeCallback> changeCallbacks;
    private ArrayList<String> registeredIds = new ArrayList<>();
    /**
     * Newest location seen, stored even when evaluation is skipped, so refresh, evaluateLast and
     * the background refresh can re-evaluate it; stop sets it back to null.
     */
    private Location lastLocation;
    /**
     * Timestamp of the location last passed to evaluateLocation; null after stop, which makes the
     * next update evaluate immediately.
     */
    private Long lastLocationTime;
    private Handler handler;

    private Runnable refreshTask;

    private String label;

    private boolean isMoving;
    private boolean started;
    /**
     * While false, the next evaluation reports every in-range geofence as added, including ones
     * already monitored, so listeners receive the full set.
     */
    private boolean evaluated;

    /**
     * Cached number of stored geofences; when zero, onLocationUpdate skips evaluation entirely,
     * and it is refreshed only here and in RefreshRunnable.
     */
    private int geofenceCount;
    /**
     * Identifiers currently registered with the geofencing client; the list is also the lock for
     * every access to it.
     */
    private List<String> monitoredIds;

    /**
     * Non-null once a registration request has been made; stopAll uses it to unregister everything
     * registered through it.
     */
    private PendingIntent pendingIntent;

    public GeofenceManager(Context context) {
        changeCallbacks = new ArrayList<>();

        this.context      = context;
        this.handler      = new Handler();

        this.minUpdateIntervalMs = 30 * 1000L;
        this.refreshDelayMs      = 250L;
        this.isMoving        = false;
        this.started         = false;
        this.evaluated       = false;
        // Counted up front so the first location updates already know whether there is anything to
        // evaluate.
        this.geofenceCount   = GeofenceDAO.getInstance(context).count();
        this.monitoredIds    = new ArrayList<>();

        // Start listening to events.
        EventBus eventBus = EventBus.getDefault();
        // The check keeps the constructor from registering the same subscriber twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Returns the shared instance.
     */
    public static GeofenceManager getInstance(Context ctx) {
        // The first check is unsynchronized; createInstance repeats it under the class lock so
        // concurrent first calls still construct only one manager.
        if (instance == null) {
            instance = createInstance(ctx.getApplicationContext());
        }
        return instance;
    }
    private static synchronized GeofenceManager createInstance(Context ctx) {
        if (instance == null) {
            instance = new GeofenceManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Debounces refreshes: each call cancels a pending run and restarts the 250 ms wait, so a
     * burst of create or destroy calls leads to one refresh 250 ms after the last call.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        } else {
            refreshTask = new RefreshRunnable();
        }
        handler.postDelayed(refreshTask, refreshDelayMs);
    }

    private void noop() {}

    /**
     * Runs on the handler's thread and moves the DAO count and evaluation onto an AsyncTask
     * background thread.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // Refresh on a background thread.
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Clearing refreshTask makes the next scheduleRefresh build a fresh runnable
                    // rather than cancelling this one.
                    if (refreshTask != null) {
                        handler.removeCallbacks(refreshTask);
                        refreshTask = null;
                    }
                    // Recounted before evaluating so the zero check in onLocationUpdate and the
                    // count in the log reflect the creates or destroys that triggered this
                    // refresh.
                    geofenceCount = GeofenceDAO.getInstance(context).count();
                    if (started && lastLocation != null) {
                        evaluateLocation(lastLocation);
                    }
                    return null;
                }
            }).execute();
        }
    }

    /**
     * Calling refresh afterwards resets evaluated, so if started with a known location, the new
     * listener immediately receives every in-range geofence as added.
     */
    public void addListener(TSGeofencesChangeCallback listener) {
        synchronized(changeCallbacks) {
            changeCallbacks.add(listener);
        }
        // Force evaluation
        refresh();
    }

    /**
     * Only the single type matching the decoded constant is supported; any other type returns
     * null. A removed listener yields the boxed true from List.remove, otherwise null.
     */
    public Object removeListener(String type, Object listener) {
        List<TSGeofencesChangeCallback> callbacks = null;

        if (StringDecoder.decode(GeofenceService$StringSource.get("")).equalsIgnoreCase(type)) {
            callbacks = changeCallbacks;
        }
        if (callbacks == null) {
            return null;
        }
        synchronized(callbacks) {
            if (callbacks.contains(listener)) {
                return callbacks.remove(listener);
            }
        }
        return null;
    }

    /**
     * Start watching Geofence trigger-events.
     */
    public void start() {
        // Resetting evaluated and clearing monitoredIds makes the first evaluation after start
        // treat and register every in-range geofence as new.
        started = true;
        evaluated = false;
        monitoredIds.clear();
    }

    /**
     * Stop watching Geofence trigger-events.
     */
    public void stop() {
        started = false;
        lastLocation = null;
        lastLocationTime = null;
        stopAll();
    }

    /**
     * Handles a location-update; re-evaluates geofences when the motion-state changed or the minimum interval has elapsed.
     */
    public void onLocationUpdate(Location location, boolean moving) {
        // While stopped or with no stored geofences only the location is remembered;
        // lastLocationTime is untouched, so the interval check is unaffected.
        if (!started || (geofenceCount == 0)) {
            lastLocation = location;
            return;
        }
        boolean didChangeMotionState = moving != this.isMoving;
        // Example: last evaluation at t=100000 ms, update at t=125000 gives 25000 < 30000, so no
        // evaluation unless motion changed; an update at t=130000 evaluates.
        boolean shouldUpdate = (lastLocationTime == null) || (((location.getTime() - lastLocationTime) >= minUpdateIntervalMs));
        this.isMoving = moving;

        if (shouldUpdate || didChangeMotionState) {
            evaluateLocation(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluateLocation(location);
        }
        // Assigned after any evaluation, so lastLocation is always the newest fix while
        // lastLocationTime still marks the last evaluated one.
        lastLocation = location;
    }

    /**
     * The DAO's boolean result picks the callback; the refresh is scheduled whether or not the
     * delete succeeded.
     */
    public void destroyGeofence(String identifier, TSCallback success) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            success.onSuccess();
        } else {
            success.onFailure(StringDecoder.decode(GeofenceService$StringSource.get("")) + identifier + StringDecoder.decode(GeofenceService$StringSource.get("")));
        }
        // Schedule re-evaluation of location / geofences.
        scheduleRefresh();
    }

    public void destroyGeofences(List<String> identifiers, TSCallback success) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        // An empty identifier list means delete every stored geofence.
        if (identifiers.size() == 0) {
            dao.destroyAll();
            success.onSuccess();
        } else {
            // An exception from any delete ends the loop; geofences deleted before it stay deleted
            // and the failure callback gets the message.
            try {
                for (String identifier: identifiers) {
                    dao.destroy(identifier);
                }
                success.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                success.onFailure(e.getMessage());
            }
        }
        // Schedule re-evaluation of location / geofences.
        scheduleRefresh();
    }

    /**
     * An empty array fails at once without scheduling a refresh. Otherwise identifiers that are
     * already monitored are unregistered, so the refresh re-registers them with their new stored
     * definition.
     */
    public void createGeofences(JSONArray jsonGeofences, TSCallback success) {
        if (jsonGeofences.length() == 0) {
            success.onFailure(StringDecoder.decode(GeofenceService$StringSource.get("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.create(jsonGeofences) > 0) {
            try {
                List<String> removeIds = new ArrayList<>();
                synchronized (monitoredIds) {
                    for (int i=0;i<jsonGeofences.length();i++) {
                        // A JSONException on any element aborts the whole scan, so none of the
                        // collected ids are unregistered, yet success is still reported.
                        String identifier = jsonGeofences.getJSONObject(i).getString(StringDecoder.decode(GeofenceService$StringSource.get("")));
                        if (monitoredIds.contains(identifier)) {
                            removeIds.add(identifier);
                        }
                    }
                }
                removeMonitoredGeofences(removeIds);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            success.onSuccess();
        } else {
            success.onFailure(StringDecoder.decode(GeofenceService$StringSource.get("")));
        }
        scheduleRefresh();
    }

    /**
     * The refresh is scheduled before the write and regardless of whether the DAO accepts the
     * geofence.
     */
    public void createGeofence(JSONObject jsonGeofence, TSCallback success) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        scheduleRefresh();

        if (dao.create(jsonGeofence)) {
            synchronized (monitoredIds) {
                try {
                    String identifier = jsonGeofence.getString(StringDecoder.decode(GeofenceService$StringSource.get("")));
                    if (monitoredIds.contains(identifier)) {
                        List<String> removeIds = new ArrayList<>();
                        removeIds.add(identifier);
                        removeMonitoredGeofences(removeIds);
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            success.onSuccess();
        } else {
            // On failure the DAO's error strings are joined with no separator into one message.
            StringBuffer sb = new StringBuffer();
            for (String error: dao.getErrors()) {
                sb.append(error);
            }
            success.onFailure(sb.toString());
        }
    }

    /**
     * Queries the DAO for geofences within the proximity-radius of the location.
     * if a geofence is currently not being monitored but inside proximity-radius, start monitoring it.
     * if a geofence is currently being monitored but outside proximity-radius, stop monitoring it.
     */
    private void evaluateLocation(Location location) {
        if (!started) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(GeofenceService$StringSource.get(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(GeofenceService$StringSource.get(""))));
            return;
        }
        // Recorded here so onLocationUpdate measures its interval from the last real evaluation,
        // including ones started by refresh.
        lastLocationTime = location.getTime();
        GeofenceDAO dao = GeofenceDAO.getInstance(this.context);
        List<TSGeofence> geofences = dao.allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), queryLimit);
        List<String> removeIds = new ArrayList<>();
        Map<String, TSGeofence> incomingIdentifiers = new HashMap<>();
        for (TSGeofence geofence: geofences) {
            incomingIdentifiers.put(geofence.identifier, geofence);
        }
        List<TSGeofence>addGeofences = new ArrayList<>();
        // On a forced or first evaluation every in-range geofence goes into the added set, even if
        // it is already registered.
        if (!evaluated) {
            for (TSGeofence geofence: geofences) {
                addGeofences.add(geofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(StringDecoder.decode(GeofenceService$StringSource.get("")) + geofences.size() + StringDecoder.decode(GeofenceService$StringSource.get("")) + geofenceCount + StringDecoder.decode(GeofenceService$StringSource.get("")) + Settings.getGeofenceProximityRadius() + StringDecoder.decode(GeofenceService$StringSource.get(""))));

        // Example: monitored {A,B}, in range {B,C}: B is dropped from geofences so it is not
        // re-registered, A is queued for removal, and only C is registered below.
        synchronized (monitoredIds) {
            for (String identifier : monitoredIds) {
                if (incomingIdentifiers.containsKey(identifier)) {
                    // The map holds the same objects as the list, so List.remove finds the exact
                    // entry to drop.
                    geofences.remove(incomingIdentifiers.get(identifier));
                    sb.append(TSLog.boxRow(StringDecoder.decode(GeofenceService$StringSource.get("")) + identifier));
                } else {
                    removeIds.add(identifier);
                }
            }
        }

        if (removeIds.size() > 0) {
            removeMonitoredGeofences(removeIds);
        }
        if (geofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            } else {
                // Zero means no initial trigger fires for geofences the device is already inside
                // when they are added.
                builder.setInitialTrigger(0);
            }
            for (TSGeofence geofence : geofences) {
                // The contains check avoids duplicates when the non-evaluated path already put
                // every geofence in the added set.
                if (!addGeofences.contains(geofence)) {
                    addGeofences.add(geofence);
                }
                synchronized (monitoredIds) {
                    monitoredIds.add(geofence.identifier);
                }
                sb.append(TSLog.boxRow(StringDecoder.decode(GeofenceService$StringSource.get("")) + geofence.identifier));
                builder.addGeofence(geofence.build());
            }

            GeofencingRequest request = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // evaluation, so one removeGeofences(pendingIntent) in stopAll unregisters all of
            // them.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            try {
                // A SecurityException, raised when location permission is missing, is logged
                // rather than propagated.
                geofencingClient.addGeofences(request, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(GeofenceService$StringSource.get("")) + e.getMessage()), e);
            }
        }
        sb.append(StringDecoder.decode(GeofenceService$StringSource.get("")));
        TSLog.logger.debug(sb.toString());
        // Later evaluations report only differences until refresh or start resets this.
        evaluated = true;

        // An event goes out only when something was added or removed, or when no geofences are
        // stored; an unchanged pass with geofenceCount 5 stays silent.
        if ((removeIds.size() + addGeofences.size() > 0) || (geofenceCount <= 0)) {
            dispatchChange(new GeofencesChangeEvent(addGeofences, removeIds));
        }
    }

    public void clearListeners() {
        synchronized(changeCallbacks) {
            changeCallbacks.clear();
        }
    }

    /**
     * Force evaluation
     */
    public void refresh() {
        // Clearing evaluated makes the following evaluation report every in-range geofence as
        // added.
        evaluated = false;
        evaluateLast();
    }

    /**
     * Evaluates last known location
     */
    public void evaluateLast() {
        // Does nothing without a known location; evaluateLocation itself still refuses to run
        // unless started.
        if (lastLocation == null) { return; }
        evaluateLocation(lastLocation);
    }

    /**
     * Stops monitoring before unsubscribing, so listeners still get the stop event from stopAll.
     */
    public void destroy() {
        stop();
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Re-evaluates the last known location when the relevant config changes.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(StringDecoder.decode(GeofenceService$StringSource.get("")))) {
            evaluateLast();
        }
    }

    /**
     * Stops all monitoring of Geofences and signals a geofenceschange event.
     */
    private void stopAll() {
        // Clears the record first; the PendingIntent removal then unregisters everything
        // registered through it, and listeners are notified even when nothing was registered.
        synchronized(monitoredIds) {
            monitoredIds.clear();
        }

        if (pendingIntent != null) {
            TSLog.logger.debug(TSLog.off(StringDecoder.decode(GeofenceService$StringSource.get(""))));
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            geofencingClient.removeGeofences(pendingIntent);
            pendingIntent = null;
        }
        dispatchChange(new GeofencesChangeEvent());
    }

    /**
     * An empty list is a no-op; otherwise ids leave the local record and are unregistered from the
     * client by request id.
     */
    private void removeMonitoredGeofences(List<String> identifiers) {
        if (identifiers.size() > 0) {
            synchronized(monitoredIds) {
                monitoredIds.removeAll(identifiers);
            }
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            geofencingClient.removeGeofences(identifiers);
        }
    }

    /**
     * Notifies listeners and broadcasts a geofences-change event.
     */
    private void dispatchChange(GeofencesChangeEvent event) {
        // Listeners run synchronously, in registration order, while the listener lock is held; the
        // broadcast below is sent even when no listeners exist.
        synchronized(changeCallbacks) {
            Iterator<TSGeofencesChangeCallback> iterator = changeCallbacks.iterator();
            if (iterator.hasNext()) {
                while(iterator.hasNext()) {
                    iterator.next().onGeofencesChange(event);
                }
            }
        }
        Intent intent = new Intent();
        intent.setAction(BackgroundGeolocation.getBroadcastAction(StringDecoder.decode(GeofenceService$StringSource.get(""))));
        // The event is also sent to other receivers as a broadcast, carrying its JSON form as an
        // extra.
        intent.putExtra(StringDecoder.decode(GeofenceService$StringSource.get("")), event.toJson().toString());
        context.sendBroadcast(intent);
    }
}
