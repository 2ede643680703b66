/*
 * Keeps a screen's ad slot collapsed: attach empties the given layout and hides it, and refresh
 * has nothing to redo, so screens may call either at any point.
 */
package com.dev.app.diana.hadda;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: the ad slot
 * (R.id.contentAdLayout) stays empty and hidden, and there is never an ad to refresh.
 */
public class AdHelper {

    public static void attach(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        // GONE rather than INVISIBLE, so the empty slot takes no room in the layout.
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Screens call this when they come back into view. With no ad loaded there is nothing to do.
     */
    public static void refresh() {
    }
}
