package com.talvario.ixviria.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

/**
 * The app's sans typefaces. The regular face is the font named by R.string.default_font in the
 * assets when the build ships it, else the system sans-serif; bold and semi-bold derive from it.
 * Each face is made once.
 */
public class FontUtils {
    public static final String TAG = "FontUtils";
    private static Typeface sSans;
    private static Typeface sSansBold;
    private static Typeface sSansSemiBold;

    public static synchronized Typeface getSansTypeface(Context context) {
        if (sSans == null) {
            String path = context.getString(R.string.default_font);
            try {
                sSans = Typeface.createFromAsset(context.getAssets(), path);
            } catch (RuntimeException e) {
                CLog.w(TAG, "'" + path + "' not in assets, using sans-serif");
                sSans = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
        return sSans;
    }

    public static synchronized Typeface getSansBoldTypeface(Context context) {
        if (sSansBold == null) {
            sSansBold = Typeface.create(getSansTypeface(context), Typeface.BOLD);
        }
        return sSansBold;
    }

    public static synchronized Typeface getSansSemiBoldTypeface(Context context) {
        if (sSansSemiBold == null) {
            sSansSemiBold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Typeface.create(getSansTypeface(context), 600, false)
                    : Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return sSansSemiBold;
    }
}
