/*
 * Speed-limit sign styles, rebuilt from an integer.
 */
package com.mivovik.enums;

public enum SignSpeedLimitType {
	circleRedSpeed,
	whiteSquareSpeed;

	/**
	 * Only 1 gives whiteSquareSpeed; any other value, such as 0, 2 or -1, gives circleRedSpeed.
	 */
	public static com.mivovik.enums.SignSpeedLimitType fromOrdinal(int i) {
		SignSpeedLimitType signSpeedLimitType;
		switch (i) {
			case 1:
				signSpeedLimitType = whiteSquareSpeed;
			break;
			case 0:
			default:
				signSpeedLimitType = circleRedSpeed;
				break;
		}
		return signSpeedLimitType;
	}
}
