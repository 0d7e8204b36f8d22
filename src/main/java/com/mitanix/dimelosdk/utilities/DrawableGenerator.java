/*
 * Returns a tint of a drawable resource, in a given colour int, a colour resource, or the theme's
 * colorAccent. All three paths end in getTintedDrawableWithColor.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mitanix.dimelosdk.R;

/**
 * Makes tinted copies of drawables, leaving the shared drawable as it is.
 */
public class DrawableGenerator {
    public static Drawable getTintedDrawableWithColor(Context context, int drawable, int color) {
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource. wrap lets DrawableCompat tint it on older platforms.
        Drawable tinted = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawable).mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    public static Drawable getTintedDrawableWithColorId(Context context, int drawable, int colorRes) {
        return getTintedDrawableWithColor(context, drawable, ContextCompat.getColor(context, colorRes));
    }

    /**
     * Tints with the theme's accent colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawable) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an accent set as a reference to a colour resource resolves to the
        // colour int in value.data.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return getTintedDrawableWithColor(context, drawable, value.data);
    }
}
