/*
 * Road sign styles, rebuilt from an integer.
 */
package com.mivovik.enums;

public enum SignRoadType {
    blueSign,
    greenUsaSign,
    greenSign;

	/**
	 * 1 gives greenUsaSign and 2 gives greenSign; every other value, including 0 and negative
	 * values, gives blueSign.
	 */
	public static com.mivovik.enums.SignRoadType fromOrdinal(int i) {
		SignRoadType signRoadType;
		switch (i) {
			case 1:
                signRoadType = greenUsaSign;
			break;
			case 2:
                signRoadType = greenSign;
			break;
			case 0:
			default:
                signRoadType = blueSign;
				break;
		}
		return signRoadType;
	}
}
