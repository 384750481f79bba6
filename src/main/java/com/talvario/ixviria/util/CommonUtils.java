package com.talvario.ixviria.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Small text and drawable helpers shared by the screens.
 */
public class CommonUtils {

    /**
     * Number formatting under the Arabic locale writes Arabic-Indic digits (U+0660..U+0669) or
     * extended ones (U+06F0..U+06F9); the app shows Western digits in every language, so each of
     * them is replaced by '0'..'9'. Null stays null.
     */
    public static String replaceArabicDigits(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '\u0660' && c <= '\u0669') {
                chars[i] = (char) ('0' + (c - '\u0660'));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                chars[i] = (char) ('0' + (c - '\u06F0'));
            }
        }
        return new String(chars);
    }

    /**
     * A tinted copy of the drawable; the drawable itself and others sharing its state keep their
     * colour. Null stays null.
     */
    public static Drawable getTintedDrawable(Context context, Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = state != null ? state.newDrawable() : drawable;
        Drawable wrapped = DrawableCompat.wrap(copy.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
