/*
 * Creative formats, parsed from the "format" field of a creative's customData.
 */
package c1x.lib.adhive.dao.enums;

public enum ADFormat {
    INSTALL, CONTENT
}
