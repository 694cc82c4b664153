/*
 * Zone background variants, declared in the same order as the road backgrounds, with a mapping
 * from a stored integer back to a constant.
 */
package com.mivovik.enums;

public enum ZoneBackgroundName {
    zoneGrassBack,
    zoneSandBack,
    zoneWineBack,
    zoneSnowBack,
    zoneDryBack;

    /**
     * Values 1 to 4 return the constant with that ordinal; any other value, such as 5 or -1,
     * returns zoneGrassBack, so a stored setting outside the range shows the first background.
     */
    public static ZoneBackgroundName fromOrdinal(int i) {
        ZoneBackgroundName backgroundName;
        switch (i) {
            case 1:
                backgroundName = zoneSandBack;
                break;
            case 2:
                backgroundName = zoneWineBack;
                break;
            case 3:
                backgroundName = zoneSnowBack;
                break;
            case 4:
                backgroundName = zoneDryBack;
                break;
            case 0:
            default:
                backgroundName = zoneGrassBack;
                break;
        }
        return backgroundName;
    }
}
