/*
 * Wraps one creative's customData JSON together with images that were already decoded. The format
 * is parsed once in the constructor, while the text getters read the JSON on every call.
 * ServerRequestTask builds these and checks the format to decide whether to cache an install
 * event.
 */
package c1x.lib.adhive.dao;

import android.graphics.Bitmap;

import c1x.lib.adhive.dao.enums.ADFormat;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * One creative of a decision, read from its content's "customData", with its images downloaded.
 */
public final class Creative {

    private final ADFormat adFormat;
    private final String body;
    private final JSONObject data;
    private final Bitmap primaryImage;
    private final Bitmap secondaryPortraitImage;
    private final Bitmap secondaryLandscapeImage;

    public Creative(String body, JSONObject data, Bitmap primaryImage, Bitmap secondaryPortraitImage,
                    Bitmap secondaryLandscapeImage) {
        // The "format" value is upper-cased with the root locale and must name an ADFormat
        // constant, so "content" becomes CONTENT. A missing key throws NullPointerException and an
        // unknown name throws IllegalArgumentException, both before any field is set.
        this.adFormat = ADFormat.valueOf(((String) data.get("format")).toUpperCase(Locale.ROOT));
        this.body = body;
        this.data = data;
        this.primaryImage = primaryImage;
        this.secondaryPortraitImage = secondaryPortraitImage;
        this.secondaryLandscapeImage = secondaryLandscapeImage;
    }

    public ADFormat getAdFormat() {
        return adFormat;
    }

    public String getBody() {
        return body;
    }

    /**
     * Each text getter returns null when its key is absent. It throws ClassCastException if the
     * JSON holds a non-string value there.
     */
    public String getTitle() {
        return (String) data.get("title");
    }

    public String getDescription() {
        return (String) data.get("description");
    }

    public String getPublisher() {
        return (String) data.get("publisher");
    }

    public String getPrice() {
        return (String) data.get("price");
    }

    public String getCallToAction() {
        return (String) data.get("callToAction");
    }

    /**
     * Image getters may return null when the key was missing or the bytes did not decode.
     */
    public Bitmap getPrimaryImage() {
        return primaryImage;
    }

    public Bitmap getSecondaryPortraitImage() {
        return secondaryPortraitImage;
    }

    public Bitmap getSecondaryLandscapeImage() {
        return secondaryLandscapeImage;
    }

    public String getVideoURL() {
        return (String) data.get("videoURL");
    }
}
