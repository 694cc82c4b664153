package com.mivovik.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Provides access to Fonts
 */
public class Typefaces {

    // cache of loaded typefaces
    private static final Hashtable<String, Typeface> sTypefaces = new Hashtable<>();

    /**
     * Get a typeface from assets and return it.
     *
     * @param c the calling context
     * @param assetPath the asset path of the desired {@link Typeface}
     * @return the desired {@link Typeface}.
     */
    public static Typeface get(Context c, String assetPath) {
        // The lock makes the check and insert one step, so concurrent callers never create the
        // same face twice.
        synchronized (sTypefaces) {
            // Each asset path is loaded once and kept for the life of the process; nothing is ever
            // evicted.
            if (!sTypefaces.containsKey(assetPath)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                sTypefaces.put(assetPath, t);
            }
            return sTypefaces.get(assetPath);
        }
    }
}
