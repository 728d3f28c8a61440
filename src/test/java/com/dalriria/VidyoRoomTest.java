/*
 * Checks VidyoRoom against scripted loopback servers, collecting events and promise results in two
 * lists that the assertions compare whole. scriptedServer sends a fixed reply after each line it
 * reads, closedPort gives a port where nothing listens, and waitFor idles the main looper until a
 * list reaches a size. The lists are copy-on-write because socket threads and the main looper add
 * to them while the test thread reads.
 */
package com.dalriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.PromiseImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VidyoRoomTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> resolved = new CopyOnWriteArrayList<>();
    /**
     * get(0) relies on the package listing VidyoRoom first.
     */
    private final VidyoRoom room = (VidyoRoom) new VidyoRoomPackage().createNativeModules(
            VidyoRoomExample.hostContext((name, data) -> events.add(name + " " + data))).get(0);
    /**
     * A rejection is recorded as text starting with "rejected", so it shows up as a mismatch in
     * the same list instead of being lost.
     */
    private final PromiseImpl promise = new PromiseImpl(
            args -> resolved.add(args[0]), args -> resolved.add("rejected " + Arrays.toString(args)));

    /** Accepts one connection, answers the n-th line it reads with replies[n], and stays open. */
    private static int scriptedServer(String... replies) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the server together with the first client means only one connection is ever
            // accepted.
            try (server; Socket client = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                 PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                for (String reply : replies) {
                    if (in.readLine() == null) return;
                    // print, not println: each reply carries its own newlines, so
                    // "\nfirst\n\nOK\n" goes out whole after the first line read.
                    out.print(reply);
                    out.flush();
                }
                while (in.readLine() != null) { }
            } catch (IOException ignored) { }
        }).start();
        return server.getLocalPort();
    }

    private static int closedPort() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return server.getLocalPort();
        }
    }

    /**
     * Up to 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and the assertion
     * reports the shortfall.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            VidyoRoomExample.waitOnMainLooper(50);
        }
    }

    @Test
    public void packageRegistersVidyoRoom() {
        assertEquals("VidyoRoom", room.getName());
    }

    @Test
    public void versionIsReported() {
        room.getcurrentVersionApp(promise);
        assertEquals(List.of("{\"versionCode\":23,\"versionName\":\"1.0.0\"}"), resolved);
    }

    @Test
    public void requestToServerReadsEachReplyToOkOrErrorDroppingBlankLines() throws Exception {
        int port = scriptedServer("\nfirst\n\nOK\n", "Error: bad event\nnever read\n");
        room.requestToServer("127.0.0.1", String.valueOf(port), "init", "event", promise);
        waitFor(resolved, 1);
        // Expected: the first reply yields first and OK with blank lines dropped; the second stops
        // at the Error line, so "never read" is left out.
        assertEquals(List.of("{\"initialization\":[\"first\",\"OK\"],\"response\":[\"Error: bad event\"]}"),
                resolved);
    }

    @Test
    public void nothingListeningGivesNoConnectionOnBothPaths() throws Exception {
        String port = String.valueOf(closedPort());
        room.requestToServer("127.0.0.1", port, "init", "event", promise);
        room.requestInitialize("127.0.0.1", port, "init", "event", promise);
        waitFor(resolved, 2);
        waitFor(events, 1);
        // requestInitialize resolves at once while requestToServer resolves only when the looper
        // runs, so "initialised done" is expected first.
        assertEquals(List.of("initialised done", "{\"response\":[\"Event No_Connection\"]}"), resolved);
        assertEquals(List.of("responseReceived {\"response\":[\"Event No_Connection\"]}"), events);
    }

    @Test
    public void listenerEmitsInitializationThenEachLineUntilStopThread() throws Exception {
        // stopThread is called with no listener running; the request after it still starts one.
        room.stopThread();
        int port = scriptedServer("first\n\nOK\n", "x\ny\n");
        room.requestInitialize("127.0.0.1", String.valueOf(port), "init", "event", promise);
        assertEquals(List.of("initialised done"), resolved);
        Thread listener = room.threadForListener;
        waitFor(events, 4);
        // Expected order: the raw first line, the initialization block with its blank line kept,
        // then one event per line of the reply sent after the listener writes again.
        assertEquals(List.of("responseReceived first",
                "responseReceived {\"initialization\":[\"first\",\"\",\"OK\"]}",
                "responseReceived {\"response\":[\"x\"]}",
                "responseReceived {\"response\":[\"y\"]}"), events.subList(0, 4));
        room.stopThread();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void listenerStoppedBeforeInitializationOkReportsNoConnection() throws Exception {
        int port = scriptedServer("first\n");
        room.requestInitialize("127.0.0.1", String.valueOf(port), "init", "event", promise);
        Thread listener = room.threadForListener;
        waitFor(events, 1);
        room.stopThread();
        listener.join(5000);
        // With no OK ever sent, stopping the listener ends initialization with a No_Connection
        // event.
        assertEquals(List.of("responseReceived first",
                "responseReceived {\"response\":[\"Event No_Connection\"]}"), events);
    }
}
