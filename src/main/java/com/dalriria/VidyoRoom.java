/*
 * Exposes socket calls to the React Native side under the name VidyoRoom. requestInitialize starts
 * one long-lived listener thread that reports server lines as "responseReceived" events,
 * stopThread shuts it down, and requestToServer runs a single request whose JSON reply resolves
 * the promise.
 */
package com.dalriria;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class VidyoRoom extends ReactContextBaseJavaModule {
    EventListenerThread eventListenerThread;
    Thread threadForListener;

    public VidyoRoom(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VidyoRoom";

    }

    @ReactMethod
    public void stopThread() {
        if (threadForListener != null && eventListenerThread != null) {
            // Interrupting alone does not end a blocked socket read; closing the listener's socket
            // and scanner is what ends its loop.
            threadForListener.interrupt();
            eventListenerThread.stopThread();
        }
        threadForListener = null;
        eventListenerThread = null;
    }

    @ReactMethod
    public void requestInitialize(String ipAddress, String port, String initialization, String event, Promise promise) {
        // A running listener is stopped first, so none is left that stopThread cannot reach.
        stopThread();
        eventListenerThread =  new EventListenerThread(ipAddress, port, initialization, event, getReactApplicationContext());
        threadForListener = new Thread(eventListenerThread);
        threadForListener.start();
        // Resolves as soon as the thread starts, before any connection; connection results and
        // failures reach the UI only as events.
        promise.resolve("initialised done");
    }

    @ReactMethod
    public void requestToServer(String ipAddress, String port, String initialization, String event, Promise promise) {
        // An AsyncTask can execute only once, so each request builds a new one.
        new MyClient(promise, getReactApplicationContext())
                .execute(ipAddress, port, initialization, event);
    }

    @ReactMethod
    public void getcurrentVersionApp(Promise promise) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode", 23);
            jsonObject.put("versionName", "1.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        promise.resolve(jsonObject.toString());
    }
}
