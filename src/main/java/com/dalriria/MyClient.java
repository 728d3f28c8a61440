package com.dalriria;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*This class create a socket and send data between the server and UI */
class MyClient extends AsyncTask<String, Void, String> {
    protected Socket socket;
    private boolean handlerFlag = false;
    protected Scanner inputStreamFromServer;
    protected PrintWriter outputStreamToServer;
    private boolean isConnectionSuccessfull = false;
    protected JSONObject mJsonObjectSentToReactNative, mJsonObjectSentToReactNativeForError;
    protected JSONArray mJsonInitialisation, mJsonResponse;
    private Promise promise;
    private ReactContext context;

    public MyClient(Promise promise, ReactContext context) {
        this.promise = promise;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            System.out.println("initialization:");
            String ipAddress = params[0];
            int port = Integer.parseInt(params[1]);
            String initialization =  params[2];
            String event =  params[3];

            mJsonObjectSentToReactNative = new JSONObject();

            socket = new Socket();
            // The connect timeout is 500 ms here, shorter than the listener thread's 2000 ms.
            socket.connect(new InetSocketAddress(ipAddress, port), 500);
            // Set right after connect so the finally block closes the socket even if a later read
            // fails; the response array is then still null and the UI gets "Event No_Connection".
            isConnectionSuccessfull = true;
            outputStreamToServer = new PrintWriter(socket.getOutputStream(), true);
            inputStreamFromServer = new Scanner(socket.getInputStream());

            /*This function send the initialisation to the server and create a JSON array
              to send it back to the UI */
            mJsonInitialisation = inputOutputStream(initialization, outputStreamToServer, inputStreamFromServer);

            mJsonResponse = inputOutputStream(event, outputStreamToServer, inputStreamFromServer);

        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
        } finally {
            /*If the connection was made, the 2 arrays with all responses are put in a
             JSON object and returned as a string */
            if (isConnectionSuccessfull == true) {
                try {
                    mJsonObjectSentToReactNative.put("initialization", mJsonInitialisation);
                    mJsonObjectSentToReactNative.put("response", mJsonResponse);
                    closeStreamsAndSocket(socket, outputStreamToServer, inputStreamFromServer);
                    isConnectionSuccessfull = false;
                    // Returning from finally discards any unchecked exception thrown in the try
                    // block, such as an incomplete server reply, which is reported as no connection.
                    return mJsonResponse == null ? sendErrorMessageToUI() : mJsonObjectSentToReactNative.toString();
                } catch (JSONException e) {
                    // A null result reaches onPostExecute, so the promise resolves with null
                    // rather than rejecting.
                    return null;
                }
            } else {
                return sendErrorMessageToUI();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        promise.resolve(result);
    }

    /*
    This fonction send the message from UI to the server, then store all the response in a
    JSONArray to send it once the initialisation is done
    */
    protected JSONArray inputOutputStream(String aMessage, PrintWriter aPrintWriter, Scanner aScanner) {

        Boolean OK = false;
        JSONArray mJsonArray = new JSONArray();

        aPrintWriter.println(aMessage);

        while (OK == false) {
            String lineFromServer = aScanner.nextLine();
            // A reply ends at the first "OK" line or the first line containing "Error"; that
            // closing line is kept in the array, while empty lines before it are dropped.
            if (lineFromServer.compareTo("OK") == 0 || checkIfServerSendErrorMessage(lineFromServer)) {
                mJsonArray.put(lineFromServer);
                OK = true;
            }
            else if (lineFromServer.compareTo("") != 0) {
                mJsonArray.put(lineFromServer);
            }
        }
        return mJsonArray;
    }

    /*This function check if the server send an error message to the client */
    protected boolean checkIfServerSendErrorMessage(String aMessage) {
        if (aMessage.contains("Error")) {
            return true;
        }
        return false;
    }

    /**
     * Streams are closed only when both exist; the socket must be non-null or a
     * NullPointerException is thrown.
     */
    protected void closeStreamsAndSocket(Socket aSocket, PrintWriter aPrintWriter, Scanner aScanner) {
        try {
            if (aScanner != null && aPrintWriter != null) {
                aScanner.close();
                aPrintWriter.close();
            }
            aSocket.close();
        } catch (IOException e) { }
    }

    /*This function create a JSON object and JSONArray with the key word 'Event' to simulate
      an server error message, this is to send error message to the UI if the socket has been
      close unexpected*/
    protected String sendErrorMessageToUI() {
        JSONObject mJsonForError = new JSONObject();
        JSONArray mJsonArrayForError = new JSONArray();
        // This uses the same text as EventListenerThread's failure event, so the UI handles both
        // paths alike.
        mJsonArrayForError.put("Event No_Connection");
        try {
            mJsonForError.put("response", mJsonArrayForError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonForError.toString();
    }
}
