/*
 * Robolectric tests for conversion tracking driven by broadcasts. Each broadcast is sent to the
 * application, and the main looper is idled so that registered receivers and the tasks they post
 * run. The tests then wait, through the base class's received helper, for the exact request line
 * the receiver should produce. Cache rows are written and checked directly through CacheUtil to
 * show when an install event is fired, kept or forgotten.
 */
package c1x.lib.adhive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import c1x.lib.adhive.util.CacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper delivers the broadcast and runs whatever the receivers posted to the
     * main thread.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an INSTALL_REFERRER broadcast that carries the given referrer extra.
     */
    private static Intent referrer(String referrer) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    }

    @Test
    public void installedPackageFiresItsCachedEventThenForgetsIt() throws Exception {
        CacheUtil cache = CacheUtil.getInstance(app);
        // Maps uid 10123 to the package, so the uid in the broadcast resolves to a package with a
        // cached row.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.puzzle");
        // Both the added and the replaced broadcast must fire the cached event. Each pass caches
        // the event again, because the first pass deletes it.
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            // The record is cleared on each pass, so the second action's request cannot be matched
            // by the first's.
            StandIn.received.clear();
            cache.openCache();
            cache.addInstallEvent("com.example.puzzle", "http://adserver.example/event/3/104");
            // Robolectric registers manifest receivers by their actions alone, so the intent carries no package: data.
            broadcast(new Intent(action).putExtra(Intent.EXTRA_UID, 10123));
            received("GET http://adserver.example/event/3/104 ");
            // The row is deleted only after the request completes, so the test polls. The cache is
            // reopened on each poll because the shared helper's database may have been closed in
            // between.
            until(() -> {
                cache.openCache();
                return cache.getInstallEvent("com.example.puzzle") == null;
            });
        }
    }

    @Test
    public void installEventThatFailsStaysCached() throws Exception {
        CacheUtil cache = CacheUtil.getInstance(app);
        shadowOf(app.getPackageManager()).setPackagesForUid(10124, "com.example.chess");
        cache.openCache();
        // The stand-in has no such image: it drops the connection unanswered.
        cache.addInstallEvent("com.example.chess", "http://adserver.example/img/none.png");
        // The GET is made, but the connection drops without an answer, so the event counts as
        // failed.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_UID, 10124));
        received("GET http://adserver.example/img/none.png ");
        // Draining and idling let the failed task finish before the check. Without them, the row
        // could still be present only because deletion had not run yet.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        cache.openCache();
        assertEquals("http://adserver.example/img/none.png", cache.getInstallEvent("com.example.chess"));
    }

    @Test
    public void appRedirectFiresTheGoal71Conversion() throws Exception {
        // The transaction extra is split at "&". Each value after "=" gets its own event_id and
        // redirect pair in one URL, so "tid=abc&sub=def" yields {abc} and then {def}.
        broadcast(new Intent(AdHiveReceiver.IN_APP_REDIRECT_BROADCAST).putExtra("transaction", "tid=abc&sub=def"));
        // The redirect parameter is URL-encoded, and its trailing transaction_id repeats the same
        // braced value.
        String redirect = "&redirect=http%3A%2F%2Faffiliate.example%2Faff_goal%3Fa%3Dlsr%26goal_id%3D71%26transaction_id%3D";
        received("GET http://tracker.example:8080/health?type=conv&goal_id=71&event_id={abc}" + redirect + "{abc}"
                + "&event_id={def}" + redirect + "{def} ");
    }

    @Test
    public void installReferrerFiresTheConversionWithTheDeviceId() throws Exception {
        // Referrer values become the event ids, not the keys, so the result is news and then mail.
        // This path also appends android_id with the device id.
        broadcast(referrer("utm_source=news&utm_medium=mail"));
        String redirect = "&redirect=http%3A%2F%2Faffiliate.example%2Faff_lsr%3Foffer_id%3D439%26transaction_id%3D";
        received("GET http://tracker.example:8080/health?type=conv&goal_id=0&event_id={news}" + redirect + "{news}"
                + "&event_id={mail}" + redirect + "{mail}&android_id=" + DEVICE_ID + " ");
    }

    @Test
    public void nothingIsSentWithoutNetworkOrForAReferrerWithoutValue() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the first referrer must be dropped. The saved network is then
        // restored for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(referrer("utm_source=offline"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A pair with no "=" value must send nothing either.
        broadcast(referrer("utm_source"));
        broadcast(referrer("utm_source=last"));
        // Once the last referrer's request has arrived, a count of exactly one health request
        // overall shows that neither earlier broadcast sent anything.
        received("{last}");
        assertEquals(1, count("/health?"));
    }
}
