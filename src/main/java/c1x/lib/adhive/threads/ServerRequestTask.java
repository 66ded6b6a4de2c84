/*
 * Runs one ad request by posting the request JSON to the decision endpoint through
 * AnalyticsTask.post and parsing the reply with json-simple. It picks the decision keyed by the
 * first placement's divName and turns each of that decision's contents into a Creative,
 * downloading its images synchronously on the background thread. Install-format creatives also
 * store the decision's install event URL in CacheUtil under their package name. The listener hears
 * onAdFetching first, then either onSuccess with the response or onFaliure; the failed flag
 * carries that outcome from the background thread to onPostExecute.
 */
package c1x.lib.adhive.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import c1x.lib.adhive.dao.AdResponse;
import c1x.lib.adhive.dao.Creative;
import c1x.lib.adhive.dao.enums.ADFormat;
import c1x.lib.adhive.dao.interfaces.ServerRequestListener;
import c1x.lib.adhive.util.CacheUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Asks the ad server for a decision on the request's placement. No decision gives a null response.
 */
public class ServerRequestTask extends AsyncTask<Object, Void, AdResponse> {

    private static final String DECISION_URL = "http://adserver.example/api/v2";
    /**
     * Id of the decision event whose URL is cached for install-format creatives.
     */
    private static final long INSTALL_EVENT_ID = 104;
    private final Context context;
    private final ServerRequestListener serverRequestListener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask orders those two calls, so no
     * further synchronisation is used.
     */
    private boolean failed;

    public ServerRequestTask(Context context, ServerRequestListener serverRequestListener) {
        this.context = context;
        this.serverRequestListener = serverRequestListener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the thread that called execute, before the background work starts.
        serverRequestListener.onAdFetching();
    }

    @Override
    protected AdResponse doInBackground(Object... requests) {
        JSONObject request = (JSONObject) requests[0];
        // The first placement's divName is the key under which the reply's "decisions" object
        // holds this request's decision.
        Object divName = ((JSONObject) ((JSONArray) request.get("placements")).get(0)).get("divName");
        try {
            HttpURLConnection connection = AnalyticsTask.post(DECISION_URL, request);
            JSONObject response = (JSONObject) new JSONParser().parse(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            connection.disconnect();
            // A reply without a "decisions" object throws and counts as a failure. A reply with no
            // entry for divName instead returns a null response, which still reaches onSuccess.
            JSONObject decision = (JSONObject) ((JSONObject) response.get("decisions")).get(divName);
            if (decision == null) {
                return null;
            }
            List<Creative> creatives = new ArrayList<>();
            for (Object content : (JSONArray) decision.get("contents")) {
                // Each content must carry data.customData. Its keys feed the Creative, and its
                // image URL keys drive the downloads below.
                JSONObject data = (JSONObject) ((JSONObject) ((JSONObject) content).get("data")).get("customData");
                // The three images download one after another on this thread. Any download error
                // aborts the whole response as a failure, while bytes that do not decode just give
                // a null Bitmap.
                Creative creative = new Creative((String) ((JSONObject) content).get("body"), data,
                        getImage(data.get("primaryImage")), getImage(data.get("secondaryPortraitImage")),
                        getImage(data.get("secondaryLandscapeImage")));
                // Caching runs once per install creative, so two install creatives each store the
                // decision's event under their own package names.
                if (creative.getAdFormat() == ADFormat.INSTALL) {
                    cacheInstallEvent((String) data.get("packageName"), (JSONArray) decision.get("events"));
                }
                creatives.add(creative);
            }
            // The click URL belongs to the decision rather than to a creative, so every creative
            // shares it.
            return new AdResponse((String) decision.get("clickUrl"), creatives);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Ad request failed: " + e);
            // Any exception lands here, including ClassCastException from an unexpected JSON
            // shape, a bad format name, or a network error.
            failed = true;
            return null;
        }
    }

    private Bitmap getImage(Object url) throws IOException {
        // A creative without this image key gets a null Bitmap, and no request is made for it.
        if (url == null) {
            return null;
        }
        InputStream inputStream = new URL((String) url).openStream();
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // The finally block closes the stream even when decoding throws.
            inputStream.close();
        }
    }

    private void cacheInstallEvent(String packageName, JSONArray events) {
        for (Object event : events) {
            // json-simple parses integer numbers as Long, so the id is compared through Number.
            if (((Number) ((JSONObject) event).get("id")).longValue() == INSTALL_EVENT_ID) {
                // The cache is opened and closed around each matching event. Because the insert
                // replaces on conflict, a later match for the same package overwrites the earlier
                // row.
                CacheUtil cacheUtil = CacheUtil.getInstance(context);
                cacheUtil.openCache();
                cacheUtil.addInstallEvent(packageName, (String) ((JSONObject) event).get("url"));
                cacheUtil.closeCache();
            }
        }
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        if (failed) {
            serverRequestListener.onFaliure();
        } else {
            serverRequestListener.onSuccess(adResponse);
        }
    }
}
