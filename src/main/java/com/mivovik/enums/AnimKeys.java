/*
 * Integer keys and values for animations; the same numbers recur across groups, for example 1 for
 * LAYOUT_KEY, APPEAR and FSALERT_LAYOUT.
 */
package com.mivovik.enums;

public class AnimKeys {
    public static final int LAYOUT_KEY = 1;
    public static final int ACTION_KEY = 2;
    public static final int APPEAR = 1;
    public static final int DISAPPEAR = 2;
    public static final int FSALERT_LAYOUT = 1;
    public static final int ALERT_ENTRY = 3;
}
