package c1x.lib.adhive.dao;

import java.util.List;

/**
 * The ad server's decision: where a click leads and the creatives to show.
 */
public final class AdResponse {

    private final String redirectURL;
    private final List<Creative> creatives;

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show through
     * getCreatives.
     */
    public AdResponse(String redirectURL, List<Creative> creatives) {
        this.redirectURL = redirectURL;
        this.creatives = creatives;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public String getRedirectURL() {
        return redirectURL;
    }
}
