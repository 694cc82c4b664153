/*
 * Two view modes; fromOrdinal returns ROAD only for 1 and ZONE for any other value.
 */
package com.mivovik.enums;

public enum ViewMode {
	ZONE,
	ROAD;

	public static ViewMode fromOrdinal(int i) {
		ViewMode viewMode;
		switch (i) {
			case 1:
				viewMode = ROAD;
				break;
			case 0:
			default:
				viewMode = ZONE;
				break;
		}
		return viewMode;
	}
}
