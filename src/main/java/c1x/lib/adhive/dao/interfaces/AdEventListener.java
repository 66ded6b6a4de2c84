/*
 * Callback that the ad view calls when an ad has loaded.
 */
package c1x.lib.adhive.dao.interfaces;

public interface AdEventListener {

    void onAdLoaded();
}
