package c1x.lib.adhive.dao.enums;

/**
 * The tracker events; each is posted to the tracker path of its lower-case name.
 */
public enum TrackerEvent {
    /**
     * Renaming a constant changes its path. For example, SESSION_TIME posts to "session_time".
     */
    SESSION, SESSION_TIME, PERSONA, FIRST_RUN, ERROR_LOG
}
