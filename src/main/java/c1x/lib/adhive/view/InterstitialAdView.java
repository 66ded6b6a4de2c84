/*
 * Fetches a full-screen ad and shows it in AdActivity. loadAd adds the interstitial sizes to the
 * caller's builder, builds the request JSON and hands it to ServerRequestTask with this object as
 * the listener. onSuccess then copies the first creative's fields into an Intent, starts
 * AdActivity and notifies the optional AdEventListener. The fetching and failure callbacks do
 * nothing.
 */
package c1x.lib.adhive.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import c1x.lib.adhive.dao.AdRequest;
import c1x.lib.adhive.dao.AdResponse;
import c1x.lib.adhive.dao.enums.AdSize;
import c1x.lib.adhive.dao.interfaces.AdEventListener;
import c1x.lib.adhive.dao.interfaces.ServerRequestListener;
import c1x.lib.adhive.threads.ServerRequestTask;

import java.io.ByteArrayOutputStream;

public final class InterstitialAdView implements ServerRequestListener {

    private Context context;
    private AdEventListener adEventListener;

    public InterstitialAdView(Context context) {
        this.context = context;
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * The sizes are appended to the caller's builder, so passing the same builder again appends
     * them a second time and the request repeats those size codes.
     */
    public void loadAd(AdRequest.Builder builder) {
        builder.adSize(AdSize.T_1024x768);
        builder.adSize(AdSize.T_768x1024);
        builder.adSize(AdSize._640x360);
        builder.adSize(AdSize._360x640);
        builder.adSize(AdSize._NATIVE);
        new ServerRequestTask(context, this).execute(builder.build().getServerRequest(context));
    }

    @Override
    public void onAdFetching() {

    }

    /**
     * A null response does nothing, not even a listener call. Only the first creative is
     * forwarded, and any others are ignored.
     */
    @Override
    public void onSuccess(AdResponse campaignData) {
        if (campaignData != null) {
            Intent interstitialIntent = new Intent(context, AdActivity.class);
            // The format travels as its enum ordinal, so reordering the ADFormat constants changes
            // what a passed value means.
            interstitialIntent.putExtra("format", campaignData.getCreatives().get(0).getAdFormat().ordinal());
            interstitialIntent.putExtra("responseBody", campaignData.getCreatives().get(0).getBody());
            interstitialIntent.putExtra("redirectURL", campaignData.getRedirectURL());
            interstitialIntent.putExtra("title", campaignData.getCreatives().get(0).getTitle());
            interstitialIntent.putExtra("description", campaignData.getCreatives().get(0).getDescription());
            interstitialIntent.putExtra("publisher", campaignData.getCreatives().get(0).getPublisher());
            interstitialIntent.putExtra("price", campaignData.getCreatives().get(0).getPrice());
            interstitialIntent.putExtra("callToAction", campaignData.getCreatives().get(0).getCallToAction());
            // Bitmaps travel as WebP bytes. A missing image becomes an empty array, never null.
            interstitialIntent.putExtra("primaryImage", getBitmapAsBytes(campaignData.getCreatives().get(0).getPrimaryImage()));
            interstitialIntent.putExtra("secondaryPortraitImage", getBitmapAsBytes(campaignData.getCreatives().get(0).getSecondaryPortraitImage()));
            interstitialIntent.putExtra("secondaryLandscapeImage", getBitmapAsBytes(campaignData.getCreatives().get(0).getSecondaryLandscapeImage()));
            interstitialIntent.putExtra("videoURL", campaignData.getCreatives().get(0).getVideoURL());
            // The listener hears onAdLoaded only after startActivity has been called.
            context.startActivity(interstitialIntent);
            if(adEventListener != null) {
                adEventListener.onAdLoaded();
            }
        }
    }

    private byte[] getBitmapAsBytes(Bitmap bitmap) {
        if(bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Lossy WebP keeps transparency, and full-size images stay within the binder
            // transaction limit of the intent, which their PNG bytes can exceed.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 80, stream);
            return stream.toByteArray();
        }else{
            return new byte[0];
        }
    }

    /**
     * Failures end here: no AdEventListener method is called.
     */
    @Override
    public void onFaliure() {

    }
}
