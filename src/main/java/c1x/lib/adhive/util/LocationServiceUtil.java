package c1x.lib.adhive.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationServiceUtil {

    private final LocationManager locationManager;

    public LocationServiceUtil(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The provider's last known location, or null where the provider is off or not permitted.
     */
    public Location getLocation(String provider) {
        try {
            // Returns a cached fix without asking for a new one, so the result may be stale, or
            // null before the provider's first fix.
            return locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
