/*
 * Measures app usage sessions through activity lifecycle callbacks and sends them as analytics
 * events. onCreate builds the shared PreferencesUtil and TrackerRequest; each created activity
 * resets the session clock, and pause-to-resume gaps add up in pauseTime, which is subtracted from
 * elapsed time when an activity is destroyed and sent as a session-time event. Creating the
 * package's launch activity also starts a location lookup and sends session and persona events,
 * and the first activity while the first-launch flag is set sends a first-run event. The static
 * setters forward user attributes to preferencesUtil, so they need onCreate to have run first.
 */
package c1x.lib.adhive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import c1x.lib.adhive.dao.TrackerRequest;
import c1x.lib.adhive.dao.enums.TrackerEvent;
import c1x.lib.adhive.dao.interfaces.LocationRequestListener;
import c1x.lib.adhive.exception.AdHiveDefaultExceptionHandler;
import c1x.lib.adhive.threads.AnalyticsTask;
import c1x.lib.adhive.threads.LocationTask;
import c1x.lib.adhive.util.LocationServiceUtil;
import c1x.lib.adhive.util.PreferencesUtil;

import java.util.Date;

public class AdHiveApplication extends Application implements
		LocationRequestListener {

	/**
	 * One request shared by every callback: the location result and the current activity class
	 * name are written into it, and later events read from it.
	 */
	private TrackerRequest appRequest;
	private long startTime = 0;
	/**
	 * Sum in milliseconds of the pause-to-resume gaps since the last activity was created; it is
	 * subtracted from elapsed time to get session time.
	 */
	private long pauseTime = 0;
	private long pauseStart = 0;
	private long pauseEnd = 0;

	private LocationServiceUtil locationServiceUtil;
	/**
	 * Static so the static setters can reach it; it is assigned only in onCreate, so a setter
	 * called before that dereferences null and throws NullPointerException.
	 */
	private static PreferencesUtil preferencesUtil;
	private static String key;

	@Override
	public void onCreate() {
		super.onCreate();
		preferencesUtil = new PreferencesUtil(getApplicationContext());
		appRequest = new TrackerRequest(getApplicationContext());

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			@SuppressLint("NewApi")
			public void onActivityStopped(Activity activity) {

			}

			@Override
			@SuppressLint("NewApi")
			public void onActivityStarted(Activity activity) {
			}

			@Override
			@SuppressLint("NewApi")
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			@SuppressLint("NewApi")
			public void onActivityResumed(Activity activity) {
				pauseEnd = System.currentTimeMillis();
				// Only count a pause that actually happened
				if (pauseStart > 0) {
					// Example: a pause at 1000 ms and a resume at 4000 ms add 3000 ms to
					// pauseTime.
					pauseTime += (pauseEnd - pauseStart);
				}

			}

			@Override
			@SuppressLint("NewApi")
			public void onActivityPaused(Activity activity) {
				pauseStart = System.currentTimeMillis();
			}

			// Session time is elapsed time minus pauses, e.g. created at 10000, destroyed at 70000
			// with 15000 paused gives 45000 ms.
			@Override
			@SuppressLint("NewApi")
			public void onActivityDestroyed(Activity activity) {
				// Request for session time
				appRequest.setSessionTime(System.currentTimeMillis()
						- startTime - pauseTime);

				new AnalyticsTask(activity, TrackerEvent.SESSION_TIME)
						.execute(appRequest.getSessionTimeRequest());
			}

			@Override
			@SuppressLint("NewApi")
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Initiate start time and paused time
				startTime = System.currentTimeMillis();
				// Resetting here makes each newly created activity start a fresh measurement,
				// dropping pauses counted for earlier activities.
				pauseTime = 0;
				
				PackageManager pm = activity.getPackageManager(); 
				// The launch intent names the app's entry activity; the comparison below sends
				// location, session and persona only when that activity is created.
				Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
				appRequest.setClassName(activity.getComponentName().getClassName());

				if (intent.getComponent().getClassName()
						.equals(activity.getComponentName().getClassName())) {
					// getLocation hands the coordinates to a LocationTask with this class as
					// listener, which is how onSuccess and onFaliure are reached.
					getLocation(getApplicationContext());
					new AnalyticsTask(getApplicationContext(),
							TrackerEvent.SESSION).execute(appRequest
							.getSessionRequest());
					new AnalyticsTask(getApplicationContext(),
							TrackerEvent.PERSONA).execute(appRequest
							.getAuRequest());
				}

				// Setup the default unhandled exception for the C1X AdHive
				// framework
				if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof AdHiveDefaultExceptionHandler)) {
					// The instanceof check installs the handler once per process; later activities
					// keep the handler built with the first activity.
					Thread.setDefaultUncaughtExceptionHandler(new AdHiveDefaultExceptionHandler(
							activity, appRequest));
				}

				// Track first run event for the first activity launched.
				if (preferencesUtil.isFirstLaunch()) {
					new AnalyticsTask(getApplicationContext(),
							TrackerEvent.FIRST_RUN).execute(appRequest
							.getFirstRunRequest());
					// The flag is cleared right after the event is queued so later activities skip
					// the first-run event.
					preferencesUtil.setFirstLaunchComplete();
				}
			}
		});
	}

	/**
	 * Prefers the GPS fix over the network fix; when both are null it only logs, no LocationTask
	 * runs and appRequest keeps whatever location it had.
	 */
	private void getLocation(Context context) {
		locationServiceUtil = new LocationServiceUtil(context);
		Location locationGPS = locationServiceUtil
				.getLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = locationServiceUtil
				.getLocation(LocationManager.NETWORK_PROVIDER);

		if (locationGPS != null) {
			// Location has been obtained from GPS
			new LocationTask(context, this).execute(locationGPS.getLatitude(),
					locationGPS.getLongitude());
		} else if (locationNetwork != null) {
			// Fallback to cell tower to get location and set the same.
			new LocationTask(context, this).execute(locationNetwork.getLatitude(),
					locationNetwork.getLongitude());
		} else {
			// No location available
			Log.d(this.getClass().getName(), "N/A");
		}
	}

	// Event received when location has been found out.
	@Override
	public void onSuccess(double longitude, double latitude,
			String address, String locality, String postalCode,
			String country, String countryCode) {
		appRequest.setLocation(longitude, latitude, address, locality,
				postalCode, country, countryCode);
	}

	@Override
	public void onFaliure() {
		// On failure the location is stored as zero coordinates with null address parts.
		appRequest.setLocation(0, 0, null, null, null, null, null);
	}

	public static void setKey(String publisherKey) {
		// Held only in a static field for the process; nothing here persists it.
		key = publisherKey;
	}

	public static String getKey() {
		return key;
	}

	public static void setCustomAttribute(String key, Object value) {
		preferencesUtil.setCustomAttribute(key, value);
	}

	public static void setAge(Date date) {
		preferencesUtil.setAge(date);
	}

	public static void setGender(boolean isMale) {
		preferencesUtil.setGender(isMale);
	}

	public static void setIncome(int income) {
		preferencesUtil.setIncome(income);
	}

	public static void setPhoneNumber(String phoneNumber) {
		preferencesUtil.setPhoneNumber(phoneNumber);
	}

	public static void setEmail(String email) {
		preferencesUtil.setEmail(email);
	}

	public static void setName(String firstName, String lastName) {
		preferencesUtil.setName(firstName, lastName);
	}
}
