package com.dalriria;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*This class create a thread that create a socket and listen data from the server then create an event to send data to the UI */
public class EventListenerThread implements Runnable {

    // Created here and volatile, so a stopThread call that comes before run connects still closes
    // the socket, and run then fails to connect.
    protected volatile Socket socket = new Socket();
    protected volatile PrintWriter printWriter;
    protected volatile Scanner scanner;
    protected boolean isConnectionSuccessfull = true;
    private String ipAddress;
    private  int port;
    private String initialization, event;

    private ReactContext context;

    /**
     * The port arrives as a string from the UI; a non-numeric value throws NumberFormatException
     * here, before any thread starts.
     */
    public EventListenerThread (String ipAddress, String port, String initialization, String event, ReactContext context) {
        this.ipAddress = ipAddress;
        this.port = Integer.parseInt(port);
        this.initialization = initialization;
        this.event = event;
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void run() {
        //Key attribute in JSON to send to the UI with all response
        JSONObject mJsonObjectSentToReactNative = new JSONObject();
        JSONArray mJsonArray = new JSONArray();

        try {
            // Connection attempts give up after 2000 ms and land in the IOException branch, which
            // reports "Event No_Connection".
            socket.connect(new InetSocketAddress(ipAddress, port), 2000);
            printWriter = new PrintWriter(socket.getOutputStream(), true);
            scanner = new Scanner(socket.getInputStream());

            /*This function send the initialisation to the server and create a JSON array
              to send it back to the UI */
            inputOutputStream(initialization, printWriter, scanner);

            // The event is sent only after the initialization exchange has read up to its "OK"
            // line, so responses to the two requests never interleave.
            printWriter.println(event);

            boolean noNewLine = false;
            // The loop ends, with no further event, only when nextLine finds no more input, which
            // happens when the server closes the stream or stopThread closes the scanner.
            while(noNewLine == false)  {
                try {
                    /*When a new line of data is present in scanner,
                      add the line at the end of mJsonArray and create an event to send it
                      to the UI */
                    mJsonArray.put(scanner.nextLine());

                } catch (NoSuchElementException | IllegalStateException e) {
                    noNewLine = true;
                    continue;
                }

                try {
                    // Putting the same array again replaces the previous "response" value, so each
                    // emitted message holds one line.
                    mJsonObjectSentToReactNative.put("response", mJsonArray);
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("responseReceived", mJsonObjectSentToReactNative.toString());

                    //After send the line the first line of data need to be remove from mJsonArray
                    mJsonArray.remove(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } catch (IOException | NoSuchElementException | IllegalStateException e) {
            // Also reached when the stream ends, or stopThread closes it, before the
            // initialization's "OK" line.
            isConnectionSuccessfull = false;
        }
        stopThread();

        //If 'try' failed create an event to tell the UI that the connection get lost
        if (isConnectionSuccessfull == false) {
            try {
                JSONObject mJsonForError = new JSONObject();
                JSONArray mJsonArrayForError = new JSONArray();

                mJsonArrayForError.put("Event No_Connection");

                mJsonForError.put("response", mJsonArrayForError);

                // The flag is reset so a later run on the same object starts as connected again.
                isConnectionSuccessfull = true;

                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("responseReceived", mJsonForError.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*Function to stop the thread, stop the socket and close streams */
    public void stopThread() {
        // Both streams exist only after a successful connect; checking them avoids a
        // NullPointerException when the connection failed.
        if (printWriter != null && scanner != null) {
            printWriter.close();
            scanner.close();
        }
        try {
            // Closing the socket unblocks a nextLine call waiting in run, which then ends the read
            // loop.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void inputOutputStream(String aMessage, PrintWriter aPrintWriter, Scanner aScanner) {
        /*
          This fonction send the message from UI to the server, then store all the response in a
          JSONArray to send it once the initialisation is done
         */
        Boolean OK = false;
        JSONArray mJsonInitialisation = new JSONArray();
        JSONObject mJsonObjectSentToReactNative = new JSONObject();

        aPrintWriter.println(aMessage);

        while (OK == false) {
            // Blocks until a line arrives; if the stream ends before an "OK" line, the
            // NoSuchElementException ends run with "Event No_Connection".
            String lineFromServer = aScanner.nextLine();
            mJsonInitialisation.put(lineFromServer);
            if (lineFromServer.compareTo("OK") == 0) {
                OK = true;
            } else {
                // Lines before "OK" are emitted one by one as plain strings, skipping empty lines,
                // while the whole list including "OK" is emitted again afterwards as JSON.
                if (lineFromServer.compareTo("") != 0) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("responseReceived", lineFromServer);
                }
            }
        }

        try {
            mJsonObjectSentToReactNative.put("initialization", mJsonInitialisation);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("responseReceived", mJsonObjectSentToReactNative.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
