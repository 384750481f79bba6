/*
 * Sends Google Analytics events, screen views and timings through one Tracker built at
 * construction, and can echo each hit as a tinted, centred Toast for debugging. The log* helpers
 * pick a fixed label from string resources and funnel into sendAnalyticsResolved, and their int
 * overloads first resolve category and action resource ids through mContext. Toasts appear only
 * while mEnableToast is set, which the two-argument constructor or setEnableToast controls.
 */
package com.talvario.ixviria.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

import com.common.resources.util.MessageBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.HitBuilders.TimingBuilder;
import com.google.android.gms.analytics.Tracker;

public class AppAnalytics {
    public static final String TAG = "AppAnalytics";
    /**
     * Off by default; toast() checks this flag itself, so callers can call toast()
     * unconditionally.
     */
    private boolean mEnableToast = false;

    public Tracker mTracker;

    public Context mContext;

    public AppAnalytics(Context c) {
        this(c, false);
    }

    public AppAnalytics(Context c, boolean toast) {
        mContext = c;
        // The Tracker is created once here and reused for every hit; c must be non-null because
        // createTracker calls getApplicationContext on it.
        mTracker = createTracker(c);
        mEnableToast = toast;
    }

    public Tracker createTracker(Context context) {
        // Obtain the shared Tracker instance.
        context = context.getApplicationContext();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // With dry run off, hits built by this tracker are actually dispatched rather than only
        // processed locally.
        analytics.setDryRun(false);
        Log.i(TAG, "Logging Release Analytics");
        return analytics.newTracker(context.getString(R.string.google_analytics_id));
    }

    public final String getString(int id) {
        return mContext.getString(id);
    }

    public boolean isEnableToast() {
        return mEnableToast;
    }

    public void logActionAnalytics(String category, String action) {
        this.logActionAnalytics(category, action, 0);
    }

    public void logButtonPressAnalytics(final String category, final String action) {
        logButtonPressAnalytics(category, action, 0);
    }

    public void logResultAnalytics(final int category, final int action) {
        String categoryString = getString(category);
        String actionString = getString(action);
        logResultAnalytics(categoryString, actionString);
    }

    public void logScreenAppearance(String screen) {
        // mTracker is a public field, so it is checked before use here.
        if (mTracker != null) {
            // The screen name stays set on the tracker, so later event and timing hits are also
            // attributed to this screen until another call changes it.
            mTracker.setScreenName(screen);
            mTracker.send(new ScreenViewBuilder()
                    .build());
            if (mEnableToast) {
                toast("Screen "+screen+" appeared", Toast.LENGTH_SHORT);
            }
        }
    }

    public void logScreenDisappeared(String screen, long mSubscreenTimeMs) {

        // Reports how long the screen was shown as a timing hit: the screen name becomes the
        // timing category and the variable name comes from a resource, e.g. 4500 for a 4.5 second
        // visit.
        mTracker.send(new TimingBuilder()
                        .setCategory(screen)
                        .setValue(mSubscreenTimeMs)
                        .setVariable(getString(R.string.analytics_screen_view_time))
                        .build()
        );
        // Goes through toast(), which always logs the message but shows nothing unless toasts are
        // enabled.
        toast("Screen "+screen+" disappeared, timing = "+mSubscreenTimeMs, Toast.LENGTH_SHORT);
    }

    /**
     * Resource-id overload: both ids are resolved with getString on mContext before sending, so
     * they must be valid string ids.
     */
    public void sendAnalytics(int categoryRes, int actionRes, String label, int value) {
        String categoryString = getString(categoryRes);
        String actionString = getString(actionRes);

        sendAnalyticsResolved(categoryString, actionString, label, value);
    }

    public void sendAnalyticsResolved(String category, String action, String label, int value) {

        // Every log* helper ends here; label and value are forwarded as given, with value 0 when a
        // caller uses a shorter overload.
        mTracker.send(new EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());

        // report as a Toast
        StringBuilder builder = new StringBuilder();
        // The debug text reads label, " of ", action, " on ", category, then ", value = " and the
        // number.
        builder.append(label);
        MessageBuilder.appendAll(builder, " of ", action, " on ", category);
        toast(builder.append(", value = ").append(value).toString(), Toast.LENGTH_SHORT);
    }

    public AppAnalytics setEnableToast(boolean enableToast) {
        mEnableToast = enableToast;
        // Returns this so the flag can be chained after construction.
        return this;
    }

    /** displays the provided message in a Toast Message for debugging
     *
     * @param msg
     * @param duration   see Toast.XX
     */
    public void toast(String msg, int duration) {
        // Logging happens before the context and flag checks, so every message reaches the log
        // even when no Toast is shown.
        MessageBuilder.logConcatenated("toast: ", msg, TAG);
        if (mContext== null) {
            CLog.w(TAG, "toast: no context");
            return;
        }
        Context context = mContext.getApplicationContext();
        if (context != null && mEnableToast) {
            Toast toast = Toast.makeText(context, msg, duration);
            // getView can return null for text Toasts on newer Android versions, so the background
            // tint is applied only when a view exists.
            if (toast.getView() != null) {
                toast.getView().getBackground().setColorFilter(Color.rgb(128, 0, 128), PorterDuff.Mode.SRC_IN);
            }
            // Centres the Toast horizontally and vertically with zero offsets.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void logActionAnalytics(String category, String action, int value) {
        // Action events carry the action label resource as their label; the two-argument overload
        // passes value 0.
        sendAnalyticsResolved(category, action, getString(R.string.analytics_actionlabel_action), value);
    }

    public void logButtonPressAnalytics(final int category, final int action) {
        String categoryString = getString(category);
        String actionString = getString(action);

        logButtonPressAnalytics(categoryString, actionString);
    }

    public void logResultAnalytics(final String category, final String action) {
        logResultAnalytics(category, action, 0);
    }

    public void logButtonPressAnalytics(final String category, final String action, final int value) {
        // Button presses use their own label resource, so they can be told apart from action and
        // result events that share a category and action.
        sendAnalyticsResolved(category, action, getString(R.string.analytics_actionlabel_button_press), value);
    }

    public void logResultAnalytics(final String category, final String action, final int value) {
        // Result events use the result label resource; the int overload resolves resource ids
        // before reaching here.
        sendAnalyticsResolved(category, action, getString(R.string.analytics_action_result), value);
    }
}
