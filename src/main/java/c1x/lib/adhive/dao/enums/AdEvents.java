package c1x.lib.adhive.dao.enums;

import org.json.simple.JSONAware;

/**
 * Events the ad server is asked to track, written into "eventIds" as their ids.
 */
public enum AdEvents implements JSONAware {
    /**
     * The ids are fixed numbers, and each constant is written as the bare number. For example,
     * CLICK is written as 103.
     */
    VIDEO_START(101), VIDEO_COMPLETE(102), CLICK(103);

    private final int eventId;

    AdEvents(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toJSONString() {
        return String.valueOf(eventId);
    }
}
