/*
 * Loads each typeface from the app assets once per path and hands the same instance to later
 * callers from a static Hashtable.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

// For custom fonts

public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {
                // A failed load is not cached, so the next call for that name tries the asset
                // again.
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
