/*
 * Drives VidyoRoom by hand the way the JavaScript side would: it gets the module through
 * VidyoRoomPackage, asks for the app version, sends one request, starts the listener, then stops
 * it. The context from hostContext routes every emitted event to a printing lambda, and
 * printingPromise prints each settled promise. Results posted to the main looper appear only while
 * waitOnMainLooper idles it, so each request is followed by a wait before the next step.
 */
package com.dalriria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the React Native host: registers VidyoRoomPackage and calls each job of VidyoRoom as the
 * JavaScript side would. Robolectric stands in for the phone. Run only when asked:
 * mvn -B -ntp test -Dtest=VidyoRoomExample -Dport=PORT [-Dinitialization=...] [-Devent=...]
 */
@RunWith(RobolectricTestRunner.class)
public class VidyoRoomExample {

    /** A context whose JavaScript side is the given event emitter. */
    static ReactApplicationContext hostContext(RCTDeviceEventEmitter emitter) {
        return new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Every requested JavaScript module type gets the same emitter; a type the emitter
                // does not implement makes the cast throw.
                return type.cast(emitter);
            }
        };
    }

    /** Idles the main looper, so AsyncTask's onPostExecute runs, for the given time. */
    static void waitOnMainLooper(long millis) throws InterruptedException {
        // Runs by wall-clock time: idle the looper, then sleep 50 ms, so 2000 ms gives roughly 40
        // passes while background threads work during the sleeps.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static PromiseImpl printingPromise(String job) {
        return new PromiseImpl(
                args -> System.out.println(job + " resolved: " + Arrays.toString(args)),
                args -> System.out.println(job + " rejected: " + Arrays.toString(args)));
    }

    @Test
    public void run() throws InterruptedException {
        String ip = "127.0.0.1";
        // The port has no default and must be passed as -Dport; the host address is always
        // loopback.
        String port = System.getProperty("port");
        String initialization = System.getProperty("initialization", "initialize");
        String event = System.getProperty("event", "status");

        ReactApplicationContext context = hostContext(
                (name, data) -> System.out.println("event " + name + ": " + data));
        VidyoRoom room = null;
        for (NativeModule module : new VidyoRoomPackage().createNativeModules(context)) {
            if (module.getName().equals("VidyoRoom")) {
                room = (VidyoRoom) module;
            }
        }
        System.out.println("found module: " + room.getName());

        room.getcurrentVersionApp(printingPromise("getcurrentVersionApp"));

        room.requestToServer(ip, port, initialization, event, printingPromise("requestToServer"));
        waitOnMainLooper(2000);

        room.requestInitialize(ip, port, initialization, event, printingPromise("requestInitialize"));
        // The listener thread is kept right after it starts, so it can be joined once stopThread
        // runs.
        Thread listener = room.threadForListener;
        waitOnMainLooper(3000);

        room.stopThread();
        listener.join(5000);
        System.out.println("stopThread called; listener " + (listener.isAlive() ? "still running" : "ended"));
    }
}
