package c1x.lib.adhive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

/**
 * Points the library's HTTP at the stand-in servers, sets a device id, and waits for what arrives.
 */
public abstract class StandInTest {

    /**
     * Requests are expected to carry this deviceId once ANDROID_ID is set to "a1b2c3" below, so
     * the two values go together.
     */
    static final String DEVICE_ID = "3C086F596B4AEE58E1D71B3626FEFC87";
    private static int port;

    @Before
    public void pointAtStandIn() throws Exception {
        if (port == 0) {
            port = StandIn.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Drain before clearing, so requests still queued by the previous test land in the list
        // before it is emptied and are not counted here.
        drain();
        StandIn.received.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** Waits for the background tasks started so far to finish. */
    static void drain() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs one task at a time in order, so this empty task finishes only after
        // those queued before it; past ten seconds get throws TimeoutException.
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms each give the ten-second limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static long count(String text) {
        // Streaming a synchronizedList is not locked by the list itself, so the lock is taken
        // here.
        synchronized (StandIn.received) {
            return StandIn.received.stream().filter(line -> line.contains(text)).count();
        }
    }

    /** The first request line the stand-in received that holds the text, waited for. */
    static String received(String text) throws InterruptedException {
        until(() -> count(text) > 0);
        synchronized (StandIn.received) {
            return StandIn.received.stream().filter(line -> line.contains(text)).findFirst().get();
        }
    }

    static void assertHolds(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }
}
