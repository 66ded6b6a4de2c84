/*
 * Receives LocationTask's outcome. Note that onSuccess takes longitude before latitude.
 */
package c1x.lib.adhive.dao.interfaces;

public interface LocationRequestListener {

    void onSuccess(double longitude, double latitude, String address, String locality, String postalCode,
                   String country, String countryCode);

    void onFaliure();
}
