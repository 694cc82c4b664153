/*
 * Two integer zone modes: 1 with a protocol and 2 without.
 */
package com.mivovik.enums;

public class ZoneMode {
    public static final int ZONE_WITH_PROTOCOL = 1;
    public static final int ZONE_WITHOUT_PROTOCOL = 2;
}
