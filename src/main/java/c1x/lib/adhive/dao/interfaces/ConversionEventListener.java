/*
 * Told on the main thread by EventTrackingTask whether a conversion URL answered with a 2xx
 * status.
 */
package c1x.lib.adhive.dao.interfaces;

public interface ConversionEventListener {

    void registrationSuccess();

    void registrationFailed();
}
