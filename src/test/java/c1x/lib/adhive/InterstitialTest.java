/*
 * Robolectric tests that drive ad requests from end to end. They check the request JSON a builder
 * produces, load interstitials through InterstitialAdView, and inspect the AdActivity intent it
 * starts. They then build AdActivity from that intent to check what it shows and what its call to
 * action does. Loading waits on the flag that the AdEventListener sets, and server traffic is
 * checked through the base class's received and assertHolds helpers.
 */
package c1x.lib.adhive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import c1x.lib.adhive.dao.AdRequest;
import c1x.lib.adhive.dao.enums.ADFormat;
import c1x.lib.adhive.dao.enums.AdEvents;
import c1x.lib.adhive.dao.enums.AdSize;
import c1x.lib.adhive.threads.ServerRequestTask;
import c1x.lib.adhive.util.CacheUtil;
import c1x.lib.adhive.view.AdActivity;
import c1x.lib.adhive.view.InterstitialAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends StandInTest {

    /**
     * A plain, set-up Activity serves both as the Context and as the starter whose next started
     * intent is read back.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set by the AdEventListener. The request runs on a background task, so until polls this flag.
     */
    private boolean loaded;

    @Test
    public void builderGivesThePlacementJson() {
        // A CONTENT request for _640x360 with zone 7, one keyword and VIDEO_START.
        AdRequest.Builder builder = new AdRequest.Builder(1234, AdSize._640x360).adUnitId(7).keywordTargets("news")
                .adEvents(AdEvents.VIDEO_START).adFormat(ADFormat.CONTENT);
        // adTypes holds size code 3. eventIds lists 104, the id ServerRequestTask caches install
        // events under, ahead of 101 from VIDEO_START's JSON form.
        assertHolds(builder.build().getServerRequest(activity).toJSONString(), "\"siteId\":1234", "\"zoneIds\":[7]",
                "\"adTypes\":[3]", "\"keywords\":[\"news\"]", "\"eventIds\":[104,101]", "\"format\":\"content\"");
        // With isTest set, the builder swaps in a fixed site id and drops the keywords and
        // requested events, keeping only 104.
        String test = builder.isTest(true).build().getServerRequest(activity).toJSONString();
        assertHolds(test, "\"siteId\":261358", "\"eventIds\":[104]");
        assertFalse(test.contains("keywords"));
    }

    /**
     * Loads a T_768x1024 request in the given format, waits until the listener fires, and returns
     * the intent the view started.
     */
    private Intent load(ADFormat format) throws Exception {
        InterstitialAdView adView = new InterstitialAdView(activity);
        adView.setAdEventListener(() -> loaded = true);
        adView.loadAd(new AdRequest.Builder(true, AdSize.T_768x1024).adFormat(format));
        until(() -> loaded);
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void contentAdIsLoadedIntoAdActivity() throws Exception {
        Intent started = load(ADFormat.CONTENT);
        // The posted body must carry the requested format.
        assertHolds(received("POST http://adserver.example/api/v2 "), "\"format\":\"content\"");
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        // The format travels as the enum's ordinal, with -1 meaning the extra is missing.
        assertEquals(ADFormat.CONTENT.ordinal(), started.getIntExtra("format", -1));
        assertEquals("Skyline", started.getStringExtra("title"));
        assertEquals("http://adserver.example/click/1", started.getStringExtra("redirectURL"));
        // Images travel as byte arrays, so a non-empty array shows the portrait image was
        // downloaded and packed into the intent.
        assertTrue(started.getByteArrayExtra("secondaryPortraitImage").length > 0);
    }

    @Test
    public void installAdCachesItsEventForItsPackage() throws Exception {
        // The install reply's creative carries a packageName, under which the decision's install
        // event URL must now be cached.
        assertEquals("Block Puzzle", load(ADFormat.INSTALL).getStringExtra("title"));
        CacheUtil cache = CacheUtil.getInstance(activity);
        cache.openCache();
        assertEquals("http://adserver.example/event/3/104", cache.getInstallEvent("com.example.puzzle"));
    }

    @Test
    public void noDecisionStartsNothing() throws Exception {
        InterstitialAdView adView = new InterstitialAdView(activity);
        adView.setAdEventListener(() -> loaded = true);
        // The task runs directly with adView as its ServerRequestListener. Completion is therefore
        // awaited through the task status, because the loaded flag must never flip.
        ServerRequestTask task = new ServerRequestTask(activity, adView);
        // Wrapping in an Object array passes the JSON as the single varargs element.
        task.execute(new Object[]{new AdRequest.Builder(true, AdSize._NATIVE).build().getServerRequest(activity)});
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The request carries _NATIVE's code 5, for which the reply holds no decision, so
        // onSuccess gets null.
        assertHolds(received("POST http://adserver.example/api/v2 "), "\"adTypes\":[5]");
        // A null response must neither signal loaded nor start AdActivity.
        assertFalse(loaded);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adActivityShowsTheAdAndItsCallToActionOpensTheRedirect() throws Exception {
        // AdActivity is built from the intent the view started, so it renders exactly what load
        // produced.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, load(ADFormat.CONTENT)).setup();
        AdActivity ad = controller.get();
        assertEquals("Skyline", ((TextView) ad.findViewById(R.id.interstitial_contentad_headline)).getText().toString());
        assertEquals("Watch the trailer", ((TextView) ad.findViewById(R.id.interstitial_contentad_body)).getText().toString());
        assertEquals("Cinema Co", ((TextView) ad.findViewById(R.id.interstitial_contentad_advertiser)).getText().toString());
        // The bitmap sizes from the reply show which image landed where: the logo gets the primary
        // image, and the large image gets the portrait secondary one.
        assertEquals(48, ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.interstitial_contentad_logo))
                .getDrawable()).getBitmap().getWidth());
        assertEquals(160, ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.interstitial_contentad_image))
                .getDrawable()).getBitmap().getHeight());
        ShadowVideoView video = shadowOf((VideoView) ad.findViewById(R.id.interstitial_contentad_video));
        assertEquals("http://adserver.example/video/skyline.mp4", video.getVideoURIString());
        // Calling onPrepared by hand makes the video ready before the click is tested.
        video.getOnPreparedListener().onPrepared(null);
        TextView callToAction = ad.findViewById(R.id.interstitial_contentad_call_to_action);
        assertEquals("Watch", callToAction.getText().toString());
        // The click must open the redirect URL in an ACTION_VIEW intent and finish the activity.
        callToAction.performClick();
        Intent browser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://adserver.example/click/1", browser.getDataString());
        assertTrue(ad.isFinishing());
        // Tearing down runs onDestroy, whose call to clean must leave the video stopped.
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void callToActionWithoutRedirectDoesNothing() {
        // Built without an intent, so every extra is null and there is no redirect URL.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        ad.findViewById(R.id.interstitial_contentad_call_to_action).performClick();
        // With no redirect, the click starts nothing and leaves the activity open.
        assertNull(shadowOf(ad).getNextStartedActivity());
        assertFalse(ad.isFinishing());
    }
}
