/*
 * Sends one tracker event on a background thread as a JSON POST, after adding the publisher key to
 * the payload. The event's lower-cased name picks the path. The static post helper is shared with
 * ServerRequestTask, which reads the reply from the connection it returns.
 */
package c1x.lib.adhive.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import c1x.lib.adhive.AdHiveApplication;
import c1x.lib.adhive.dao.enums.TrackerEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * Posts one tracker request, with the publisher key, to the tracker path of its event.
 */
public class AnalyticsTask extends AsyncTask<JSONObject, Void, Void> {

    private static final String TRACKER_URL = "http://tracker.example:8080/";
    private final TrackerEvent trackerEvent;

    public AnalyticsTask(Context context, TrackerEvent trackerEvent) {
        this.trackerEvent = trackerEvent;
    }

    /**
     * Writes the body as UTF-8 and returns the connection without reading anything. The caller
     * must read the response, which completes the exchange, and then disconnect.
     */
    static HttpURLConnection post(String url, JSONObject json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(json.toJSONString().getBytes("UTF-8"));
        outputStream.close();
        return connection;
    }

    @Override
    protected Void doInBackground(JSONObject... requests) {
        // Only the first payload is sent. The key is put into the caller's own JSONObject, so it
        // remains there after the call.
        requests[0].put("key", AdHiveApplication.getKey());
        try {
            // For example, SESSION_TIME posts to TRACKER_URL plus "session_time".
            HttpURLConnection connection = post(TRACKER_URL + trackerEvent.name().toLowerCase(Locale.ROOT), requests[0]);
            Log.d(getClass().getName(), trackerEvent + " sent: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            // Failures are only logged, and the event is not retried.
            Log.e(getClass().getName(), trackerEvent + " not sent: " + e);
        }
        return null;
    }
}
