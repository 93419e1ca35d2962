/*
 * Runs the NativeLocation plugin under Robolectric the way Cordova runs it on a device. The
 * constructor reads plugin entries from the app's config.xml and builds a PluginManager over a
 * proxy web view. exec sends an action through that manager, and every result the plugin sends
 * back lands in sent under its callback id. Permission requests are answered at once, inside the
 * call, according to grantOnRequest. Robolectric's permission state is updated before the plugin
 * hears the answer, so its later hasPermission checks agree.
 */
package ru.galderel.geo.nativelocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

/**
 * Test stand-in for the host's part that Cordova's activity plays on a device, which can't run under
 * Robolectric. Plugins come from the app's config.xml through Cordova's own ConfigXmlParser and
 * PluginManager; requestPermissions stands for the system dialog, and a CordovaWebView proxy
 * records what reaches the JavaScript side.
 */
final class CordovaHost implements CordovaInterface {
    final Application app = RuntimeEnvironment.getApplication();
    /** Plugin results by JavaScript callback id, in the order they were sent. */
    final Map<String, List<PluginResult>> sent = new HashMap<>();
    /**
     * Every permission asked for, in request order, kept across requests and never cleared.
     */
    final List<String> requestedPermissions = new ArrayList<>();
    /** The user's answer in the permission dialog. */
    boolean grantOnRequest;
    final PluginManager pluginManager;
    /**
     * Counts exec calls so each call gets its own callback id.
     */
    private int callbackCount;

    CordovaHost() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] {CordovaWebView.class},
            (proxy, method, args) -> {
                if ("sendPluginResult".equals(method.getName())) {
                    // args[0] is the result and args[1] the callback id. Results for one id are
                    // appended, so a watch's repeated results stay in order. Every other web view
                    // call is ignored and answers null.
                    sent.computeIfAbsent((String) args[1], id -> new ArrayList<>()).add((PluginResult) args[0]);
                }
                return null;
            });
        // init() is left out: it would start Cordova's own onload plugins, whose splash screen needs
        // the activity. NativeLocation is not onload, so exec loads it on first use, as on a device.
        pluginManager = new PluginManager(webView, this, parser.getPluginEntries());
    }

    /** Calls the plugin as the JavaScript bridge does, and returns the callback id used. */
    String exec(String action, String argsJson) {
        // The first call gets NativeLocation1 and the next NativeLocation2, so results of separate
        // calls never share a list in sent.
        String callbackId = "NativeLocation" + (++callbackCount);
        pluginManager.exec("NativeLocation", action, callbackId, argsJson);
        return callbackId;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        requestedPermissions.addAll(Arrays.asList(permissions));
        // A new int array is all zeros, which is PERMISSION_GRANTED, so on grant the results
        // already say yes.
        int[] results = new int[permissions.length];
        if (grantOnRequest) {
            // Robolectric's state changes before the callback so that the plugin's own
            // hasPermission checks see the answer.
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        try {
            // The answer is delivered synchronously, so the plugin's result is sent before exec
            // returns.
            plugin.onRequestPermissionResult(requestCode, permissions, results);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[] {permission});
    }

    @Override
    public boolean hasPermission(String permission) {
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public Context getContext() {
        return app;
    }

    @Override
    public AppCompatActivity getActivity() {
        return null;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return null;
    }
}
