/*
 * Gives a Cordova web layer access to device location through five actions: a one-shot position
 * lookup, a permission-state query, a permission request, and starting and stopping continuous
 * watches. Position requests check permission and provider availability first, then answer from a
 * recent cached fix or register a LocationListener on the main looper. A one-shot request races
 * its listener against a timeout task on the shared main-thread handler, and each side unregisters
 * or cancels the other. Watches are stored in two maps keyed by a caller-supplied id so that
 * stopWatch, reset and destroy can unregister them. Errors go back as JSON objects with a numeric
 * code and a message.
 */
package ru.galderel.geo.nativelocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeLocation extends CordovaPlugin {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionResult, so only
     * answers to this plugin's own request are handled.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 4107;
    /**
     * Values for the "code" field of errorPayload: missing permission, no enabled service or
     * provider, and one-shot timeout.
     */
    private static final int ERROR_PERMISSION = 1;
    private static final int ERROR_UNAVAILABLE = 2;
    private static final int ERROR_TIMEOUT = 3;

    /**
     * Timeout tasks are posted here, so they run on the same main thread that receives listener
     * callbacks, because requestLocationUpdates is also given the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the caller's watch id. stopWatch and clearAllWatches take listeners from here to
     * unregister them from the LocationManager.
     */
    private final Map<String, LocationListener> watchListeners = new HashMap<>();
    /**
     * Removed together with the listener of the same id. Location results are sent through the
     * callback captured by each listener, not looked up here.
     */
    private final Map<String, CallbackContext> watchCallbacks = new HashMap<>();
    /**
     * Obtained once in pluginInitialize. Several helpers treat null as "no location service".
     */
    private LocationManager locationManager;
    /**
     * Holds the pending ensurePermission callback until onRequestPermissionResult. Only one is
     * kept, so a second request made before the answer replaces the first.
     */
    private CallbackContext permissionCallback;

    @Override
    protected void pluginInitialize() {
        locationManager = (LocationManager) cordova.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getCurrentPosition".equals(action)) {
            JSONObject payload = args.optJSONObject(0);
            if (payload == null) {
                payload = new JSONObject();
            }
            getCurrentPosition(payload, callbackContext);
            return true;
        }

        if ("getPermissionState".equals(action)) {
            callbackContext.success(permissionStatePayload());
            return true;
        }

        if ("ensurePermission".equals(action)) {
            ensurePermission(callbackContext);
            return true;
        }

        if ("startWatch".equals(action)) {
            String watchId = args.getString(0);
            JSONObject payload = args.optJSONObject(1);
            if (payload == null) {
                payload = new JSONObject();
            }
            startWatch(watchId, payload, callbackContext);
            return true;
        }

        if ("stopWatch".equals(action)) {
            stopWatch(args.getString(0), callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Answers at once if coarse or fine access is already granted. Otherwise it stores the
     * callback and asks for both permissions, and onRequestPermissionResult gives the answer.
     */
    private void ensurePermission(CallbackContext callbackContext) {
        if (hasLocationPermission()) {
            callbackContext.success(permissionStatePayload());
            return;
        }

        permissionCallback = callbackContext;
        cordova.requestPermissions(
            this,
            REQUEST_LOCATION_PERMISSION,
            new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        );
    }

    private void getCurrentPosition(JSONObject payload, CallbackContext callbackContext) {
        if (!hasLocationPermission()) {
            callbackContext.error(errorPayload(
                ERROR_PERMISSION,
                "Приложению не выданы геолокационные разрешения."
            ));
            return;
        }

        if (!isLocationServiceEnabled()) {
            callbackContext.error(errorPayload(
                ERROR_UNAVAILABLE,
                "Служба определения местоположения выключена или недоступна."
            ));
            return;
        }

        // Defaults are a 20000 ms timeout and a 60000 ms maximumAge. With the default age, a
        // cached fix 30 s old is used, while one 90 s old is skipped.
        boolean enableHighAccuracy = payload.optBoolean("enableHighAccuracy", false);
        long timeout = payload.optLong("timeout", 20000L);
        long maximumAge = payload.optLong("maximumAge", 60000L);

        // A cached fix that is fresh enough is returned without starting a provider. A single live
        // update is requested only when no cached fix qualifies.
        Location bestLast = findBestLastKnownLocation(maximumAge, enableHighAccuracy);
        if (bestLast != null) {
            callbackContext.success(locationToJson(bestLast));
            return;
        }

        requestSingleUpdate(enableHighAccuracy, timeout, callbackContext);
    }

    private void startWatch(String watchId, JSONObject payload, CallbackContext callbackContext) {
        if (!hasLocationPermission()) {
            // Watch errors are sent as a string form of the JSON payload. They do not keep the
            // callback, so an error ends the watch on the JavaScript side.
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.ERROR,
                errorPayload(ERROR_PERMISSION, "Приложению не выданы геолокационные разрешения.").toString()
            ));
            return;
        }

        if (!isLocationServiceEnabled()) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.ERROR,
                errorPayload(
                    ERROR_UNAVAILABLE,
                    "Служба определения местоположения выключена или недоступна."
                ).toString()
            ));
            return;
        }

        boolean enableHighAccuracy = payload.optBoolean("enableHighAccuracy", false);
        String provider = chooseProvider(enableHighAccuracy);
        if (provider == null) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.ERROR,
                errorPayload(ERROR_UNAVAILABLE, "Нет доступного провайдера местоположения.").toString()
            ));
            return;
        }

        // Each fix is sent with keepCallback set, so one JavaScript callback keeps receiving
        // positions until the watch is stopped.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, locationToJson(location));
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Stored before the request is made, so stopWatch can find the listener by id.
        watchListeners.put(watchId, listener);
        watchCallbacks.put(watchId, callbackContext);

        try {
            // Updates are requested at most every 5000 ms with no minimum distance and are
            // delivered on the main looper.
            locationManager.requestLocationUpdates(provider, 5000L, 0, listener, Looper.getMainLooper());
        } catch (SecurityException ex) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.ERROR,
                errorPayload(ERROR_PERMISSION, ex.getMessage()).toString()
            ));
        }
    }

    private void stopWatch(String watchId, CallbackContext callbackContext) {
        // An unknown or already stopped id still reports success.
        LocationListener listener = watchListeners.remove(watchId);
        watchCallbacks.remove(watchId);
        if (listener != null && locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        callbackContext.success();
    }

    private void requestSingleUpdate(boolean enableHighAccuracy, long timeout, CallbackContext callbackContext) {
        String provider = chooseProvider(enableHighAccuracy);
        if (provider == null) {
            callbackContext.error(errorPayload(ERROR_UNAVAILABLE, "Нет доступного провайдера местоположения."));
            return;
        }

        // The holder lets the listener cancel the timeout task, which is created after it.
        final Runnable[] timeoutRef = new Runnable[1];

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix cancels the pending timeout and unregisters this listener, so at
                // most one position is reported.
                if (timeoutRef[0] != null) {
                    handler.removeCallbacks(timeoutRef[0]);
                }
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                }
                callbackContext.success(locationToJson(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // If no fix arrives in time, this unregisters the listener and fails with ERROR_TIMEOUT.
        // With the default 20000 ms, that happens 20 s after posting.
        Runnable timeoutTask = () -> {
            if (locationManager != null) {
                locationManager.removeUpdates(listener);
            }
            callbackContext.error(errorPayload(ERROR_TIMEOUT, "Превышено время ожидания координат."));
        };
        timeoutRef[0] = timeoutTask;

        handler.postDelayed(timeoutTask, timeout);

        try {
            // Zero minimum time and distance ask for the first available fix as soon as the
            // provider produces one.
            locationManager.requestLocationUpdates(provider, 0L, 0, listener, Looper.getMainLooper());
        } catch (SecurityException ex) {
            // Cancelling the timeout here stops it from sending a second result after the
            // permission error.
            handler.removeCallbacks(timeoutTask);
            callbackContext.error(errorPayload(ERROR_PERMISSION, ex.getMessage()));
        }
    }

    private boolean hasLocationPermission() {
        Context context = cordova.getContext();
        // Either permission is enough, so coarse-only access still allows position requests.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isLocationServiceEnabled() {
        if (locationManager == null) {
            return false;
        }

        try {
            // Only GPS and network count. A passive provider alone leaves the service treated as
            // off, and any exception from the check also reads as off.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collects enabled providers, then prefers GPS when high accuracy is asked for, otherwise
     * network, then GPS, then the first collected, which can only be passive. For example, with
     * network and GPS both enabled, false gives network and true gives GPS. An exception during
     * the checks keeps the providers collected so far.
     */
    private String chooseProvider(boolean enableHighAccuracy) {
        if (locationManager == null) {
            return null;
        }

        List<String> providers = new ArrayList<>();
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                providers.add(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (Exception ignored) {
        }

        if (providers.isEmpty()) {
            return null;
        }

        if (enableHighAccuracy && providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return providers.get(0);
    }

    private Location findBestLastKnownLocation(long maximumAge, boolean enableHighAccuracy) {
        if (locationManager == null) {
            return null;
        }

        // Fixes whose time is earlier than now minus maximumAge are skipped. For example,
        // maximumAge 0 leaves only fixes stamped at this very millisecond or later.
        long threshold = System.currentTimeMillis() - maximumAge;
        Location best = null;

        for (String provider : new String[] {
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        }) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                if (location.getTime() < threshold) {
                    continue;
                }

                if (best == null) {
                    best = location;
                    continue;
                }

                // A smaller getAccuracy value is a tighter radius in meters, so the most accurate
                // fresh fix wins. On a tie, the earlier provider in network, GPS, passive order
                // stays. For example, a network fix at 500 m and a GPS fix at 15 m give the GPS
                // fix.
                if (location.getAccuracy() < best.getAccuracy()) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }

        // In high-accuracy mode, a best cached fix looser than 100 m is rejected, and returning
        // null makes the caller request a live update instead.
        if (enableHighAccuracy && best != null && best.getAccuracy() > 100) {
            return null;
        }

        return best;
    }

    private JSONObject locationToJson(Location location) {
        JSONObject payload = new JSONObject();
        // put throws only for non-finite numbers. If it does, the fields already set are returned.
        try {
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            payload.put("accuracy", location.getAccuracy());
            payload.put("timestamp", location.getTime());
            payload.put("provider", location.getProvider());
        } catch (JSONException ignored) {
        }
        return payload;
    }

    private JSONObject errorPayload(int code, String message) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", code);
            // A SecurityException without a message still yields a string field, here an empty
            // one.
            payload.put("message", message == null ? "" : message);
        } catch (JSONException ignored) {
        }
        return payload;
    }

    private JSONObject permissionStatePayload() {
        JSONObject payload = new JSONObject();
        Context context = cordova.getContext();
        // Fine and coarse are reported separately, and "granted" is true when either one is held.
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;

        try {
            payload.put("fine", fine);
            payload.put("coarse", coarse);
            payload.put("granted", fine || coarse);
        } catch (JSONException ignored) {
        }
        return payload;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }

        CallbackContext callbackContext = permissionCallback;
        // Cleared before replying, so a later result with this code finds no callback and cannot
        // answer the same request twice.
        permissionCallback = null;
        if (callbackContext == null) {
            return;
        }

        // The answer is read again from checkSelfPermission, not from grantResults, so holding
        // coarse access alone counts as success.
        if (hasLocationPermission()) {
            callbackContext.success(permissionStatePayload());
        } else {
            callbackContext.error(errorPayload(
                ERROR_PERMISSION,
                "Приложению не выданы геолокационные разрешения."
            ));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters every watch listener so that none keeps delivering updates after the plugin
        // is destroyed.
        clearAllWatches();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The same cleanup runs on reset, so watches started by the previous page do not keep
        // sending to its callbacks.
        clearAllWatches();
    }

    private void clearAllWatches() {
        // Without a LocationManager there is nothing to unregister, and the maps are left as they
        // are.
        if (locationManager == null) {
            return;
        }

        for (LocationListener listener : watchListeners.values()) {
            locationManager.removeUpdates(listener);
        }
        watchListeners.clear();
        watchCallbacks.clear();
    }
}
