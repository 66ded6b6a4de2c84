/*
 * Looks up one address for given coordinates on a background thread using Geocoder. It passes the
 * address parts to the listener on the main thread, or calls onFaliure when nothing is found or
 * the lookup throws IOException. The coordinates are kept in fields so that onPostExecute can hand
 * them back with the address.
 */
package c1x.lib.adhive.threads;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import c1x.lib.adhive.dao.interfaces.LocationRequestListener;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocodes a latitude and longitude; the listener hears the first address found.
 */
public class LocationTask extends AsyncTask<Double, Void, Address> {

    private final Context context;
    private final LocationRequestListener locationRequestListener;
    private double latitude;
    private double longitude;

    public LocationTask(Context context, LocationRequestListener locationRequestListener) {
        this.context = context;
        this.locationRequestListener = locationRequestListener;
    }

    @Override
    protected Address doInBackground(Double... coordinates) {
        // Callers must pass latitude and then longitude. Fewer than two arguments throws, and a
        // null element fails on unboxing.
        latitude = coordinates[0];
        longitude = coordinates[1];
        try {
            // Asks for at most one result. An IOException, for example when the geocoding service
            // is unreachable, becomes a null result and so a failure.
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address == null) {
            locationRequestListener.onFaliure();
        } else {
            // Longitude goes first to match the listener's signature. Only the first address line
            // is passed on.
            locationRequestListener.onSuccess(longitude, latitude, address.getAddressLine(0), address.getLocality(),
                    address.getPostalCode(), address.getCountryName(), address.getCountryCode());
        }
    }
}
