/*
 * Turns the app's manifest label into text: resolveId reads its resource id and getLabel loads the
 * string for that id.
 */
package com.dev.app.diana.hadda;

import android.content.Context;

/**
 * The app's label, shared in place of a track when nothing plays ("Listening to Hadda").
 */
public class AppLabels {

    /**
     * The string resource of the app's label (the manifest's android:label).
     */
    public static int resolveId(Context context) {
        // Is 0 when the label is written as plain text rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int resId) {
        return context.getString(resId);
    }
}
