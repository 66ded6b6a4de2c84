package c1x.lib.adhive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import c1x.lib.adhive.dao.TrackerRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdHiveApplication.class)
public class TrackerTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    public static class Launcher extends Activity {
    }

    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, "1 Rue de Rivoli");
            address.setLocality("Paris");
            address.setPostalCode("75001");
            address.setCountryName("France");
            address.setCountryCode("FR");
            return Collections.singletonList(address);
        }
    }

    /**
     * The MAIN/LAUNCHER filter makes the package manager report Launcher as the app's launcher
     * activity.
     */
    @Before
    public void registerLauncher() {
        ComponentName launcher = new ComponentName(app, Launcher.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void launchSendsSessionAndAudienceAndFirstRunOnlyOnce() throws Exception {
        Robolectric.buildActivity(Launcher.class).create();
        assertHolds(received("8080/session "), "\"isSession\":true", "\"deviceId\":\"" + DEVICE_ID + "\"");
        assertHolds(received("8080/persona "), "\"user\":{", "\"appList\":[");
        received("8080/first_run ");
        // A second launch must send a second session but no second first_run, and destroying it
        // sends session_time.
        Robolectric.buildActivity(Launcher.class).create().destroy();
        received("8080/session_time ");
        assertEquals(2, count("8080/session "));
        assertEquals(1, count("8080/first_run "));
    }

    /**
     * Enables the provider with a last fix at 48.86, 2.35, then waits for the session so the later
     * requests can be told from it.
     */
    private ActivityController<Launcher> launchAt(String provider) throws Exception {
        Location location = new Location(provider);
        location.setLatitude(48.86);
        location.setLongitude(2.35);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(provider, true);
        locationManager.setLastKnownLocation(provider, location);
        ActivityController<Launcher> launch = Robolectric.buildActivity(Launcher.class).create();
        // The session request leaves before the lookup ends, so it has no location yet.
        assertFalse(received("8080/session ").contains("\"lat\""));
        // Runs the work the lookup posted to the main looper, so requests sent after this carry
        // the location.
        shadowOf(Looper.getMainLooper()).idle();
        return launch;
    }

    @Test
    @Config(shadows = ParisGeocoder.class)
    public void gpsLocationIsGeocodedIntoLaterRequests() throws Exception {
        launchAt(LocationManager.GPS_PROVIDER).destroy();
        assertHolds(received("8080/session_time "), "\"lat\":48.86", "\"long\":2.35", "\"address\":\"1 Rue de Rivoli\"",
                "\"locality\":\"Paris\"", "\"postalCode\":\"75001\"", "\"country\":\"France\"", "\"countryCode\":\"FR\"");
    }

    @Test
    public void networkLocationWithNoAddressSetsZeroLocation() throws Exception {
        // Without ParisGeocoder no address comes back, and lat and long are expected as 0.0 rather
        // than the fix.
        launchAt(LocationManager.NETWORK_PROVIDER).destroy();
        assertHolds(received("8080/session_time "), "\"lat\":0.0", "\"long\":0.0");
    }

    @Test
    public void destroyedActivitySendsSessionTimeLessPauses() throws Exception {
        // setup runs create, start and resume. The three seconds pass while paused, so a time
        // under 3000 ms shows the paused span was left out.
        ActivityController<Launcher> launch = Robolectric.buildActivity(Launcher.class).setup().pause();
        Thread.sleep(3000);
        launch.resume().pause().stop().destroy();
        String sessionTime = received("8080/session_time ");
        assertHolds(sessionTime, "\"className\":\"" + Launcher.class.getName());
        // Takes the digits after "time": from the request body, such as 1200 from "time":1200.
        long time = Long.parseLong(sessionTime.replaceFirst(".*\"time\":(\\d+).*", "$1"));
        assertTrue(time + " ms", time >= 0 && time < 3000);
    }

    @Test
    public void crashIsReportedBeforeItIsHandedOn() throws Exception {
        // The handler is restored in finally because the library's handler, installed on create,
        // stays the default after this test.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<String> handedOn = new ArrayList<>();
        // Records how many error_log requests had arrived when the crash was handed on; "1" shows
        // the report went out first.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(count("8080/error_log ") + " " + e));
        try {
            Robolectric.buildActivity(Launcher.class).create();
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals(List.of("1 java.lang.IllegalStateException: boom"), handedOn);
            // "\\n\\tat " matches the newline and tab of the stack trace as JSON escapes them.
            assertHolds(received("8080/error_log "), "java.lang.IllegalStateException: boom\\n\\tat ",
                    "\"className\":\"" + Launcher.class.getName());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void publisherDataReachesTheTracker() throws Exception {
        // Set before the launch so the persona request sent on create carries them.
        AdHiveApplication.setKey("pub-key");
        AdHiveApplication.setEmail("ann@example.com");
        AdHiveApplication.setName("Ann", "Lee");
        AdHiveApplication.setCustomAttribute("plan", "gold");
        Robolectric.buildActivity(Launcher.class).create();
        assertHolds(received("8080/persona "), "\"key\":\"pub-key\"", "\"email\":\"ann@example.com\"",
                "\"firstName\":\"Ann\"", "\"lastName\":\"Lee\"", "\"plan\":\"gold\"");
    }

    @Test
    public void servedAndInstalledAdRequestsGiveTheirJson() {
        TrackerRequest request = new TrackerRequest(app);
        JSONObject served = (JSONObject) request.getServedAdRequest(11, 2).get("adServed");
        // The values are compared as Long, because an Integer 11 would not equal 11L.
        assertEquals(11L, served.get("medialineExtId"));
        assertEquals(2L, served.get("creativeExtId"));
        JSONObject installed = (JSONObject) request.getInstalledAdRequest(3).get("installConversion");
        assertEquals(3L, installed.get("creativeExtId"));
        assertEquals(DEVICE_ID, installed.get("deviceId"));
    }
}
