package com.mivovik.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's TabHost: the framework's own, in place of Robolectric's stand-in, so that a tab whose
 * content is an Intent starts its activity through the LocalActivityManager and shows its window.
 */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {

    /** The framework's own TabSpec, which the framework's TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
