/*
 * Builds an InterstitialContentAdView, inflates its layout as the content view, and fills it from
 * the intent's string and byte-array extras. It picks the secondary image that matches the current
 * orientation. onDestroy calls the view's clean before the activity's own teardown.
 */
package c1x.lib.adhive.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Shows the interstitial ad that InterstitialAdView loaded, from the extras of its intent.
 */
public class AdActivity extends Activity {

    private BaseInterstitialView interstitialView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Orientation is read once, at creation, and decides which secondary image extra is
        // decoded.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The content view is used whatever format the intent carries.
        interstitialView = new InterstitialContentAdView(this);
        setContentView(interstitialView.initView(getLayoutInflater()));
        interstitialView.loadAd(intent.getStringExtra("title"), intent.getStringExtra("description"),
                intent.getStringExtra("publisher"), intent.getStringExtra("price"),
                intent.getStringExtra("callToAction"), getBitmap(intent.getByteArrayExtra("primaryImage")),
                getBitmap(intent.getByteArrayExtra(landscape ? "secondaryLandscapeImage" : "secondaryPortraitImage")),
                intent.getStringExtra("redirectURL"), intent.getStringExtra("videoURL"));
    }

    // An empty array stands for no image.
    private Bitmap getBitmap(byte[] bytes) {
        // A null array, which is what a missing extra gives, also means no image. decodeByteArray
        // returns null for bytes it cannot decode.
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onDestroy() {
        // interstitialView is set in onCreate, so it is non-null by the time onDestroy runs.
        interstitialView.clean();
        super.onDestroy();
    }
}
