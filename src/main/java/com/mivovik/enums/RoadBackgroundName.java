/*
 * Road background variants, with a mapping from a stored integer back to a constant.
 */
package com.mivovik.enums;

public enum RoadBackgroundName {
	roadGrassBack,
	roadSandBack,
	roadWineBack,
    roadSnowBack,
    roadDryBack;

	/**
	 * Values 1 to 4 return the constant with that ordinal; 0, negative values and anything above 4
	 * fall back to roadGrassBack, so 7 gives roadGrassBack.
	 */
	public static RoadBackgroundName fromOrdinal(int i) {
		RoadBackgroundName backgroundName;
		switch (i) {
			case 1:
				backgroundName = roadSandBack;
			break;
			case 2:
				backgroundName = roadWineBack;
			break;
            case 3:
				backgroundName = roadSnowBack;
			break;
            case 4:
                backgroundName = roadDryBack;
            break;
			case 0:
			default:
				backgroundName = roadGrassBack;
				break;
		}
		return backgroundName;
	}
}
