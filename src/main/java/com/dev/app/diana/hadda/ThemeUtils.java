/*
 * Reads colours and style ids from themes through TypedArray and TypedValue. The methods chain:
 * resolveThemeRes finds the toolbar style, loadTheme lays it over the screen's theme,
 * getPrimaryColor reads that theme's text colour, and blendColor fades the colour for controls
 * that are off.
 */
package com.dev.app.diana.hadda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the screen's theme and from the toolbar theme it names (R.attr.toolbar_theme).
 * The screens colour their music controls with these.
 */
public class ThemeUtils {

    /**
     * The colour a theme attribute of the context's theme holds, such as R.attr.colorPrimary.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0, a fully transparent colour, is returned when the theme leaves the attribute unset.
        int color = a.getColor(0, 0);
        // The array goes back to the framework by recycle and must not be read after it.
        a.recycle();
        return color;
    }

    /**
     * The style resource a theme attribute refers to, such as R.attr.toolbar_theme, or 0 when the
     * theme does not set it.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it, as a theme overlay such as the toolbar
     * theme is meant to be used.
     */
    public static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so attributes the style does not set keep the
        // screen's values.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace those copied from the context's theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour. On a toolbar theme this is the colour that reads on the
     * toolbar, used for the icons and text of the music controls.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The colour faded by the theme's disabled alpha. The shuffle and repeat indicators use it for
     * their off states.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 1f when the attribute is unset leaves the colour's alpha unchanged.
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        // Only the alpha changes. Opaque white with disabledAlpha 0.5 gets alpha round(255 × 0.5)
        // = 128, and its RGB is kept.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
