/*
 * Holds the AdActivity that hosts an interstitial layout and declares the steps a subclass must
 * supply. AdActivity calls initView and then loadAd in onCreate, and calls clean in onDestroy.
 */
package c1x.lib.adhive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

/**
 * An interstitial view shown by AdActivity.
 */
public abstract class BaseInterstitialView {

    private final AdActivity adActivity;

    public BaseInterstitialView(AdActivity adActivity) {
        this.adActivity = adActivity;
    }

    protected Context getContext() {
        return adActivity;
    }

    protected AdActivity getAdActivity() {
        return adActivity;
    }

    protected abstract View initView(LayoutInflater inflater);

    /**
     * AdActivity passes the primary image as appIcon and the orientation-matched secondary image
     * as promoImage.
     */
    protected abstract void loadAd(String header, String description, String publisher, String price,
                                   String callToAction, Bitmap appIcon, Bitmap promoImage, String redirectURL,
                                   String videoURL);

    protected abstract void clean();
}
