/*
 * Ad sizes, each with the code requests send in "adTypes"; for example, _640x360 is sent as 3.
 */
package c1x.lib.adhive.dao.enums;

public enum AdSize {
    T_1024x768(1), T_768x1024(2), _640x360(3), _360x640(4), _NATIVE(5);

    private final int sizeCode;

    AdSize(int sizeCode) {
        this.sizeCode = sizeCode;
    }

    public int getSizeCode() {
        return sizeCode;
    }
}
