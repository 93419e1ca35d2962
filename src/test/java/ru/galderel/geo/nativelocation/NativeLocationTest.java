/*
 * Drives each NativeLocation action through CordovaHost.exec and checks the results recorded for
 * its callback id, while Robolectric's location manager shadow plays the location service. setUp
 * gives every test a fresh host with both network and GPS providers enabled and both location
 * permissions granted, so each test only changes what it needs. Cached fixes are set with
 * setLastKnownLocation and new ones arrive through deliver. Time-dependent behaviour such as
 * timeouts and update intervals is driven by idling the main looper for a set duration.
 */
package ru.galderel.geo.nativelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** Each job of the plugin, called through Cordova's PluginManager as the JavaScript bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeLocationTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final String GPS = LocationManager.GPS_PROVIDER;

    private CordovaHost host;
    /**
     * Shadow of the app's LocationManager. It lets tests set cached fixes, switch providers on and
     * off, simulate updates and count the listeners the plugin has registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // A fresh host per test means sent, requestedPermissions and the callback counter start
        // empty.
        host = new CordovaHost();
        locations = shadowOf(host.app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(NETWORK, true);
        locations.setProviderEnabled(GPS, true);
        shadowOf(host.app).grantPermissions(COARSE, FINE);
    }

    /**
     * Every fix has the same coordinates. age is subtracted from the wall clock, so age 61_000
     * gives a fix stamped 61 seconds ago.
     */
    private static Location fix(String provider, float accuracy, long age) {
        Location location = new Location(provider);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private List<PluginResult> sent(String callbackId) {
        // Ids that got no result yield an empty list rather than null.
        return host.sent.getOrDefault(callbackId, List.of());
    }

    /** The one result sent to callbackId, checked for its status. */
    private PluginResult only(String callbackId, PluginResult.Status status) {
        assertEquals(1, sent(callbackId).size());
        PluginResult result = sent(callbackId).get(0);
        // getStatus returns the status as an int, so it is compared with the enum's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        return result;
    }

    /** The one result sent to callbackId, checked for its status, as JSON. */
    private JSONObject answer(String callbackId, PluginResult.Status status) throws JSONException {
        PluginResult result = only(callbackId, status);
        // Watch errors reach JavaScript as a string that holds the error object's JSON.
        Object message = new JSONTokener(result.getMessage()).nextValue();
        return message instanceof String ? new JSONObject((String) message) : (JSONObject) message;
    }

    /** A new fix from the location service, delivered on the main looper. */
    private void deliver(Location location) {
        locations.simulateLocation(location);
        // The simulated update goes through the main looper, so idling it runs the plugin's
        // listener before deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int errorCode(String callbackId) throws JSONException {
        return answer(callbackId, PluginResult.Status.ERROR).getInt("code");
    }

    @Test
    public void getPermissionStateAnswersFineCoarseAndGranted() throws JSONException {
        // Coarse stays granted from setUp, so granted is true even though fine is false.
        shadowOf(host.app).denyPermissions(FINE);
        JSONObject state = answer(host.exec("getPermissionState", "[]"), PluginResult.Status.OK);
        assertFalse(state.getBoolean("fine"));
        assertTrue(state.getBoolean("coarse"));
        assertTrue(state.getBoolean("granted"));
    }

    @Test
    public void ensurePermissionAsksOnlyWhenNotGranted() throws JSONException {
        assertTrue(answer(host.exec("ensurePermission", "[]"), PluginResult.Status.OK).getBoolean("granted"));
        // Both permissions were granted in setUp, so no request was made.
        assertTrue(host.requestedPermissions.isEmpty());

        shadowOf(host.app).denyPermissions(COARSE, FINE);
        host.grantOnRequest = true;
        JSONObject state = answer(host.exec("ensurePermission", "[]"), PluginResult.Status.OK);
        assertTrue(state.getBoolean("fine") && state.getBoolean("coarse"));
        // Both permissions are asked for together, coarse first. The list holds only these two
        // because the first call asked for nothing.
        assertEquals(Arrays.asList(COARSE, FINE), host.requestedPermissions);

        shadowOf(host.app).denyPermissions(COARSE, FINE);
        host.grantOnRequest = false;
        // A refused request ends in error code 1.
        assertEquals(1, errorCode(host.exec("ensurePermission", "[]")));
    }

    @Test
    public void getCurrentPositionAnswersAFreshCachedFix() throws JSONException {
        Location cached = fix(NETWORK, 30f, 1000);
        locations.setLastKnownLocation(NETWORK, cached);
        // A fix 1 s old is within the default maximum age, so it is answered at once from the
        // cache. timestamp is the fix's own time.
        JSONObject position = answer(host.exec("getCurrentPosition", "[{}]"), PluginResult.Status.OK);
        assertEquals(55.75, position.getDouble("latitude"), 0);
        assertEquals(37.62, position.getDouble("longitude"), 0);
        assertEquals(30, position.getDouble("accuracy"), 0);
        assertEquals(cached.getTime(), position.getLong("timestamp"));
        assertEquals(NETWORK, position.getString("provider"));
    }

    @Test
    public void getCurrentPositionWithoutCacheAsksForOneUpdate() throws JSONException {
        String callbackId = host.exec("getCurrentPosition", "[]");
        // With no cached fix, nothing is sent until the service delivers one.
        assertTrue(sent(callbackId).isEmpty());
        deliver(fix(NETWORK, 20f, 0));
        assertEquals(NETWORK, answer(callbackId, PluginResult.Status.OK).getString("provider"));
        // After one fix, the plugin removes its listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // The answered request's timeout is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, sent(callbackId).size());
    }

    @Test
    public void getCurrentPositionTimesOutWithCode3() throws JSONException {
        String callbackId = host.exec("getCurrentPosition", "[{\"timeout\": 500}]");
        // At 499 ms of the 500 ms timeout nothing is sent. One more millisecond brings error code
        // 3, and the listener is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(sent(callbackId).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(3, errorCode(callbackId));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void positionAndWatchNeedPermissionThenLocationService() throws JSONException {
        shadowOf(host.app).denyPermissions(COARSE, FINE);
        // Permission is checked first: with none granted, both actions fail with code 1 even
        // though the providers are on.
        assertEquals(1, errorCode(host.exec("getCurrentPosition", "[]")));
        assertEquals(1, errorCode(host.exec("startWatch", "[\"w\"]")));

        shadowOf(host.app).grantPermissions(COARSE);
        locations.setProviderEnabled(NETWORK, false);
        locations.setProviderEnabled(GPS, false);
        // With coarse granted but both providers off, the failure moves to code 2.
        assertEquals(2, errorCode(host.exec("getCurrentPosition", "[]")));
        assertEquals(2, errorCode(host.exec("startWatch", "[\"w\"]")));
    }

    @Test
    public void watchSendsEveryUpdateUntilStopped() throws JSONException {
        // The first argument is the watch id, the second the options.
        String watch = host.exec("startWatch", "[\"w1\", {}]");
        deliver(fix(NETWORK, 10f, 0));
        // Updates are asked for at most every 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This second fix arrives after the 5 s interval has passed, so it is passed on as well.
        deliver(fix(NETWORK, 5f, 0));
        assertEquals(2, sent(watch).size());
        for (PluginResult result : sent(watch)) {
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            // keepCallback lets the JavaScript side receive more results on the same callback.
            assertTrue(result.getKeepCallback());
        }
        // The second result carries the second fix, with accuracy 5.
        assertEquals(5, new JSONObject(sent(watch).get(1).getMessage()).getDouble("accuracy"), 0);

        // stopWatch answers on its own callback id. The watch's list stays at two after the next
        // fix.
        only(host.exec("stopWatch", "[\"w1\"]"), PluginResult.Status.OK);
        deliver(fix(NETWORK, 10f, 0));
        assertEquals(2, sent(watch).size());

        // Stopping an unknown id still answers OK, while a missing watch id yields JSON_EXCEPTION
        // for both actions.
        only(host.exec("stopWatch", "[\"unknown\"]"), PluginResult.Status.OK);
        only(host.exec("startWatch", "[]"), PluginResult.Status.JSON_EXCEPTION);
        only(host.exec("stopWatch", "[]"), PluginResult.Status.JSON_EXCEPTION);
    }

    @Test
    public void resetAndDestroyDropEveryWatch() {
        host.exec("startWatch", "[\"a\"]");
        host.exec("startWatch", "[\"b\", {\"enableHighAccuracy\": true}]");
        // One listener per watch.
        assertEquals(2, locations.getLocationUpdateListeners().size());
        // PluginManager passes reset and destroy on to the plugin, and either one drops every
        // watch's listener.
        host.pluginManager.onReset();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        host.exec("startWatch", "[\"c\"]");
        host.pluginManager.onDestroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void unknownActionIsInvalid() {
        only(host.exec("getAltitude", "[]"), PluginResult.Status.INVALID_ACTION);
    }

    @Test
    public void providerIsNetworkUnlessHighAccuracyFindsGps() {
        host.exec("startWatch", "[\"n\"]");
        host.exec("startWatch", "[\"g\", {\"enableHighAccuracy\": true}]");
        // Without enableHighAccuracy the watch listens on network; with it, on GPS.
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK).size());
        assertEquals(1, locations.getLocationUpdateListeners(GPS).size());

        host.pluginManager.onReset();
        locations.setProviderEnabled(NETWORK, false);
        host.exec("startWatch", "[\"n\"]");
        // With network off, a watch without high accuracy falls back to GPS.
        assertEquals(1, locations.getLocationUpdateListeners(GPS).size());

        host.pluginManager.onReset();
        locations.setProviderEnabled(NETWORK, true);
        locations.setProviderEnabled(GPS, false);
        host.exec("startWatch", "[\"g\", {\"enableHighAccuracy\": true}]");
        // With GPS off, a high-accuracy watch falls back to network.
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK).size());
    }

    @Test
    public void cachedFixMustBeWithinMaximumAge() throws JSONException {
        locations.setLastKnownLocation(NETWORK, fix(NETWORK, 10f, 61_000));
        // 61 s is past the default maximum age, so no cached answer is sent. maximumAge 120000
        // allows the same fix.
        assertTrue(sent(host.exec("getCurrentPosition", "[]")).isEmpty());
        assertEquals(NETWORK, answer(host.exec("getCurrentPosition", "[{\"maximumAge\": 120000}]"),
            PluginResult.Status.OK).getString("provider"));
    }

    @Test
    public void mostAccurateCachedFixWinsAndTiesKeepNetwork() throws JSONException {
        locations.setLastKnownLocation(NETWORK, fix(NETWORK, 50f, 0));
        locations.setLastKnownLocation(GPS, fix(GPS, 10f, 0));
        // GPS at 10 m beats network at 50 m.
        assertEquals(GPS, answer(host.exec("getCurrentPosition", "[]"), PluginResult.Status.OK).getString("provider"));

        locations.setLastKnownLocation(GPS, fix(GPS, 50f, 0));
        // At equal accuracy, 50 m each, network is kept.
        assertEquals(NETWORK, answer(host.exec("getCurrentPosition", "[]"), PluginResult.Status.OK).getString("provider"));
    }

    @Test
    public void highAccuracyPassesOverACachedFixBeyond100Metres() throws JSONException {
        locations.setLastKnownLocation(NETWORK, fix(NETWORK, 150f, 0));
        String callbackId = host.exec("getCurrentPosition", "[{\"enableHighAccuracy\": true}]");
        // With high accuracy, a 150 m cached fix is not used and the plugin waits on GPS instead.
        // Without high accuracy, the same fix is answered at once.
        assertTrue(sent(callbackId).isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners(GPS).size());
        assertEquals(150, answer(host.exec("getCurrentPosition", "[]"), PluginResult.Status.OK).getDouble("accuracy"), 0);
    }
}
