/*
 * Turns Builder settings into the JSON body of one ad fetch. The constructor copies the builder's
 * sizes, unit id and format into JSON-ready fields. Outside test mode it also copies the site id,
 * keywords and extra events. getServerRequest then wraps all of this, together with device info
 * and orientation read from the context, into a single placement plus a user key. In test mode a
 * fixed site id replaces the builder's, and keywords and extra events are not copied.
 */
package c1x.lib.adhive.dao;

import android.content.Context;

import c1x.lib.adhive.dao.enums.ADFormat;
import c1x.lib.adhive.dao.enums.AdEvents;
import c1x.lib.adhive.dao.enums.AdSize;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * this class has all the parameters that need to be sent as an AdRequest to the server in order to fetch an Ad
 * for the computer savvy crowd :
 * You can create as many AdRequest objects as you'd like. You can create and reuse one AdRequest object for multiple
 * ads or even create a new one for every ad. Each time you call AdRequest.Builder.build() a new AdRequest object
 * is created that represents a single ad request
 */
public final class AdRequest extends BaseRequest {

    private final String KEY = "YOUR_API_KEY";
    private final int NETWORK_ID = 9747;
    private int appId;
    private String placementId = "azk1138";
    private JSONArray adEvent;
    private JSONArray adSizeArray;
    private JSONArray adUnitId;
    private JSONObject customTargeting;
    private List<String> keywordTargets = new ArrayList<>();
    private List<AdEvents> adEvents = new ArrayList<>();
    private boolean isTest;
    private List<Integer> sizeCodes = new ArrayList<>();
    private List<AdSize> adSizes;
    private ADFormat adFormat;

    /**
     * A builder adUnitId of -1 means no unit was chosen, so zoneIds stays empty and is later
     * omitted. Example: new Builder(12, size).adUnitId(5).build() gives siteId 12, zoneIds [5],
     * adTypes holding that size's code and eventIds [104].
     */
    public AdRequest(Builder builder) {
        adEvent = new JSONArray();
        adSizeArray = new JSONArray();
        customTargeting = new JSONObject();
        adUnitId = new JSONArray();

        // event 104 is always requested
        adEvent.add(104);

        this.isTest = builder.isTest;
        if (isTest) {
            this.appId = 261358;
            if(builder.adUnitId != -1) {
                this.adUnitId.add(builder.adUnitId);
            }
            this.adSizes = builder.adSize;
            this.adFormat = builder.adFormat;
            // Every requested size contributes its numeric code, in the order the builder received
            // them; duplicates are kept.
            for (AdSize adSize : adSizes) {
                this.sizeCodes.add(adSize.getSizeCode());
            }
            this.adSizeArray.addAll(this.sizeCodes);
        } else {
            this.appId = builder.appId;
            if(builder.adUnitId != -1) {
                this.adUnitId.add(builder.adUnitId);
            }
            this.adSizes = builder.adSize;
            this.adFormat = builder.adFormat;
            for (AdSize adSize : adSizes) {
                this.sizeCodes.add(adSize.getSizeCode());
            }
            this.adSizeArray.addAll(this.sizeCodes);
            this.keywordTargets = builder.keywordTargets;
            this.adEvent.addAll(builder.adEvents);
        }
    }

    public List<AdSize> getAdSizes() {
        return adSizes;
    }

    public boolean isTest() {
        return isTest;
    }

    /**
     * Each call fills the same customTargeting field, so keys from an earlier call stay unless
     * they are overwritten. Device info goes in first, then orientation and format, so those two
     * win over any device key of the same name.
     */
    public JSONObject getServerRequest(Context context) {

        JSONArray placements = new JSONArray();
        JSONObject placementDetails = new JSONObject();
        placementDetails.put("networkId", NETWORK_ID);
        placementDetails.put("divName", placementId);
        placementDetails.put("siteId", appId);
        if (adUnitId.size() > 0) {
            placementDetails.put("zoneIds", adUnitId);
        }
        placementDetails.put("adTypes", adSizeArray);
        placementDetails.put("enableBotFiltering", true);
        if (adEvent.size() > 0) {
            placementDetails.put("eventIds", adEvent);
        }
        customTargeting.putAll(getDeviceInfo(context));
        customTargeting.put("deviceOrientation", getOrientation(context));
        // Only INSTALL and CONTENT add a format key; null or any other value leaves it out.
        if(adFormat != null) {
            if(adFormat == ADFormat.INSTALL) {
                customTargeting.put("format", "install");
            }
            if(adFormat == ADFormat.CONTENT) {
                customTargeting.put("format", "content");
            }
        }
        placementDetails.put("properties", customTargeting);
        placements.add(placementDetails);
        JSONObject user = new JSONObject();
        user.put("key", KEY);
        JSONObject serverRequest = new JSONObject();
        // keywords is written only when at least one keyword was copied, which cannot happen in
        // test mode because the list keeps its empty initial value there.
        if (keywordTargets.size() > 0) {
            serverRequest.put("keywords", keywordTargets);
        }
        serverRequest.put("placements", placements);
        serverRequest.put("user", user);

        return serverRequest;
    }

    /**
     * Builder class is responsible for creating a AdRequest object
     */
    public static class Builder {
        /**
         * Sizes accumulate: each two-argument constructor and each adSize call appends one, so the
         * built request asks for all of them.
         */
        private List<AdSize> adSize = new ArrayList<>();
        private boolean isTest;
        private int appId;
        /**
         * -1 is the "no unit" marker that the AdRequest constructor checks.
         */
        private int adUnitId = -1;
        private ADFormat adFormat;
        private List<String> keywordTargets = new ArrayList<>();
        private List<AdEvents> adEvents = new ArrayList<>();

        public Builder(){

        }
        /**
         * Leaves appId at 0, which only matters if isTest is later set to false.
         */
        public Builder(boolean isTest, AdSize adSize){
            this.isTest= isTest;
            this.adSize.add(adSize);
        }

        /**
         * Leaves isTest false, so the given appId is used as the site id.
         */
        public Builder(int appId, AdSize adSize){
            this.appId = appId;
            this.adSize.add(adSize);
        }

        public Builder adSize(AdSize adSize){
            this.adSize.add(adSize);
            return this;
        }
        /**
         * Sets the site id used outside test mode.
         */
        public Builder appId(int appId){
            this.appId = appId;
            return this;
        }
        /**
         * When true, build() ignores appId, keywords and extra events.
         */
        public Builder isTest(boolean isTest){
            this.isTest = isTest;
            return this;
        }

        public Builder adUnitId(int adUnitId){
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Adds one keyword per call; repeated calls build up the list in order.
         */
        public Builder keywordTargets(String keywordTargets){
            this.keywordTargets.add(keywordTargets);
            return this;
        }

        /**
         * Adds one event per call; these follow 104 in eventIds, but only outside test mode.
         */
        public Builder adEvents(AdEvents adEvents){
            this.adEvents.add(adEvents);
            return this;
        }

        public Builder adFormat(ADFormat adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        /**
         * Each call makes a new AdRequest from the builder's current state, so one builder can
         * produce several requests.
         */
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
