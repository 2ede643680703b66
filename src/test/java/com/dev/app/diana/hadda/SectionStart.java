/*
 * Runs as a test so that Robolectric supplies the Android environment for one section's screen,
 * picked by a system property that defaults to Audio471659. The activity class is loaded by name,
 * set up, and pumped for two seconds so its playlist and service are ready. The decor view is then
 * laid out at 480 by 800 and read: the title, the visible texts of each attached recycler row, the
 * now-playing title and which control buttons are shown are printed. Finally the same view is
 * drawn into a bitmap of that size and written as a PNG. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.dev.app.diana.hadda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (start.sh): starts the section named by -Dsection under the host, prints what
 * its screen shows and saves a screenshot as target/<section>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionStart {

    @Test
    public void start() throws Exception {
        String section = System.getProperty("section", "Audio471659");
        Host host = new Host();
        // Throws ClassNotFoundException for an unknown section and ClassCastException if the class
        // is not an Activity.
        Class<? extends Activity> cls = Class.forName("com.dev.app.diana.hadda." + section).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        host.pump(2000);
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Without an explicit measure and layout the views have no size, so the recycler attaches
        // no rows and draw paints nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Title: " + activity.getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Sections without a recycler skip the rows; only rows attached after layout, those
        // fitting in 800 pixels, are printed.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i), new ArrayList<>()));
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
        List<String> shown = new ArrayList<>();
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : ids) {
            View button = activity.findViewById(id);
            // isShown is false when the button or any ancestor is not visible, so hidden controls
            // are left out.
            if (button != null && button.isShown()) {
                shown.add(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println("Buttons shown: " + String.join(", ", shown));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream throws FileNotFoundException
        // otherwise. PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/" + section + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + section + ".png");
    }

    /**
     * Depth-first walk collecting visible, non-empty TextView texts in layout order; hidden or
     * empty TextViews add nothing and have no children to visit.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
