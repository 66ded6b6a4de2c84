/*
 * Performs a plain GET on the given URL in the background. Any 2xx status counts as success; any
 * other status or I/O error counts as failure.
 */
package c1x.lib.adhive.threads;

import android.content.Context;
import android.os.AsyncTask;

import c1x.lib.adhive.dao.interfaces.ConversionEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires a conversion URL; the listener hears on the main thread whether it was taken.
 */
public class EventTrackingTask extends AsyncTask<String, Void, Boolean> {

    private final ConversionEventListener conversionEventListener;

    public EventTrackingTask(Context context, ConversionEventListener conversionEventListener) {
        this.conversionEventListener = conversionEventListener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps only the hundreds digit, so 200 through 299 succeed, while
            // 404 gives 4 and fails.
            return responseCode / 100 == 2;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so listener code may touch views. The Boolean is
        // never null, because both paths of doInBackground return a value.
        if (success) {
            conversionEventListener.registrationSuccess();
        } else {
            conversionEventListener.registrationFailed();
        }
    }
}
