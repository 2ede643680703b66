/*
 * Gives every section screen the same start-up sequence. onCreate drops the window title, lets the
 * subclass set its layout, installs and colours the toolbar and decides on the up button.
 * onPostCreate then passes the toolbar colour to onToolbarSwatchReady and posts onDelayedAdLoad to
 * run after layout. Subclasses supply the layout, flags and parent class names through the
 * abstract methods, and findParentClass turns those names into the class that both the up button
 * and ActivityHelper use.
 */
package com.dev.app.diana.hadda;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every section screen. It gives the screen its toolbar (R.id.toolbar in the screen's
 * layout, used as the action bar), the toolbar's colours, the up button to a parent screen and the
 * moment the ad slot is filled (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent the up button can reach. Screens keep one in a static
     * field and call it from isParentReachable.
     */
    public static class ActivityHelper {

        /**
         * A parent is reachable when getParentClassNamesArray names a class of the app other than
         * the screen itself. Every screen asks with the "material" navigation style, where the
         * toolbar shows the up button.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Uses the same lookup as the up button, so a screen reports a reachable parent
            // exactly when pressing up would start one.
            return findParentClass(activity) != null;
        }
    }

    /**
     * Each screen sets its own layout here, which must hold R.id.toolbar when isToolbarEnabled is
     * true.
     */
    protected abstract void setContentView();

    /**
     * The screen's name and type for analytics. Analytics are not rebuilt in this project, so the
     * base class does not send them anywhere.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the base class colours the status bar with the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Full class names of the screens that may be this screen's parent, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen always shows the up button.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * True when the layout's R.id.toolbar is used as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Starts at -1 and only takes the theme's colorPrimary in onCreate when the toolbar is
     * enabled; onPostCreate passes whichever value it holds.
     */
    private int toolbarColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar replaces the window's own action bar, so the window must not make one.
        if (isToolbarEnabled()) {
            // Window features must be requested before any content is added, which is why this
            // comes ahead of setContentView.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        // The subclass layout must be in place before the findViewById call below, or the toolbar
        // lookup finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(toolbarColor);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Detail screens always get up; other screens get it only when isParentReachable finds
            // a parent class.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }

        // setStatusBarColor exists only from API 21, so older devices keep the theme's default
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the toolbar colours can reach them.
     * The ad slot is filled once the window has laid the screen out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(toolbarColor, -1);
        // Posting to the decor view queues the call behind the first layout pass; isFinishing
        // skips the ad when the screen was closed in the meantime, for example by finish() in a
        // subclass's onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * toolbarColor is the toolbar's background, or -1 when there is no toolbar. accentColor -1 asks
     * the screen to take its control colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Called once after the screen is laid out. Screens fill their ad slot here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Screens inflate their menu and then call this. The icons are tinted with the toolbar theme's
     * text colour so that they show on the toolbar; every screen passes keepIconColors false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        // A theme resource of 0 means the attribute is not set in the current theme, and the icons
        // keep their own colours.
        if (themeRes != 0) {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeRes));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this item its own drawable state, so the tint does not spread
                    // to other users of the same icon resource; SRC_IN keeps the icon's shape and
                    // replaces its colours.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    /**
     * The up button starts the first parent screen that exists, bringing it to the top of its task,
     * and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no parent class found the screen is still closed, which returns to whatever is
            // below it in the task.
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP reuses a parent already in the task and closes the screens above it,
                // rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named by getParentClassNamesArray that exists and is not the screen itself,
     * or null.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // Skipping the screen's own name keeps up from restarting the same screen: for the
                // array {this class, A, B} with A present, A is returned and B is never tried.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next name.
                }
            }
        }
        return null;
    }
}
