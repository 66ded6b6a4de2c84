/*
 * Renders a content-style interstitial inside AdActivity: headline, body, advertiser name,
 * call-to-action button, promo image, logo and an optional video. initView inflates the layout and
 * wires the video listeners, and it must run before loadAd, which fills the views it cached. clean
 * stops the video if it is still playing. Tapping the call to action opens the redirect URL and
 * closes the activity.
 */
package c1x.lib.adhive.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import c1x.lib.adhive.R;

public final class InterstitialContentAdView extends BaseInterstitialView {
    private TextView callToAction;
    private ImageView promoImage;
    private ImageView advertiserLogo;
    private TextView header;
    private TextView description;
    private TextView advertiserName;
    private VideoView videoPlayer;
    private View baseView;

    public InterstitialContentAdView(AdActivity adActivity) {
        super(adActivity);
    }

    @Override
    protected View initView(LayoutInflater inflater) {
        baseView = inflater.inflate(R.layout.interstitial_content, null);
        callToAction = (TextView) baseView.findViewById(R.id.interstitial_contentad_call_to_action);
        promoImage = (ImageView) baseView.findViewById(R.id.interstitial_contentad_image);
        advertiserLogo = (ImageView) baseView.findViewById(R.id.interstitial_contentad_logo);
        header = (TextView) baseView.findViewById(R.id.interstitial_contentad_headline);
        description = (TextView) baseView.findViewById(R.id.interstitial_contentad_body);
        advertiserName = (TextView) baseView.findViewById(R.id.interstitial_contentad_advertiser);
        videoPlayer = (VideoView) baseView.findViewById(R.id.interstitial_contentad_video);
        // Returning false leaves the error to VideoView's own default handling instead of marking
        // it handled.
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });
        // When playback ends the video is removed from the layout and its space freed, while the
        // other views stay in place.
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoPlayer.setVisibility(View.GONE);
            }
        });
        // Playback starts by itself once the source is prepared, and only then is the video made
        // fully opaque.
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoPlayer.setAlpha(1);
                videoPlayer.start();
            }
        });

        return baseView;
    }

    @Override
    protected void loadAd(String header, String description, String publisher, String price, String callToAction,
                          Bitmap appIcon, Bitmap promoImage, final String redirectURL, String videoURL) {
        this.header.setText(header);
        this.description.setText(description);
        this.advertiserName.setText(publisher);
        this.callToAction.setText(callToAction);

        // Without a URL no source is set, so the prepared listener never fires and the video never
        // starts.
        if (videoURL != null) {
            videoPlayer.setVideoURI(Uri.parse(videoURL));
        }
        this.promoImage.setImageBitmap(promoImage);
        this.advertiserLogo.setImageBitmap(appIcon);

        // A null redirect URL makes the button do nothing. Otherwise the browser intent starts
        // first and AdActivity finishes afterwards, so the ad screen is not left behind.
        this.callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (redirectURL != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
                    getContext().startActivity(browserIntent);
                    getAdActivity().finish();
                }
            }
        });
    }

    /**
     * The isPlaying check means a finished or never-started video is left alone.
     */
    @Override
    protected void clean() {
        if (videoPlayer.isPlaying()) {
            videoPlayer.stopPlayback();
        }
    }
}
