/*
 * Location warning view that registers itself as its own click listener and reads both location
 * providers from the system LocationManager; its visibility changes only when a caller invokes
 * refresh.
 */
package com.talvario.ixviria.widgets;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;

/**
 * A TextView subclass which is shown when network or GPS location is turned off.
 * Clicking on it opens the location settings page.
 */
public class GpsWarningTextView extends AppCompatTextView implements View.OnClickListener {

    public static final String TAG = "GpsWarningTextView";

    /**
     * Taken from the view's context, which the constructor casts to DwApp, so the view must be
     * inflated within a DwApp activity.
     */
    public final LocationManager mLocationManager;
    public final DwApp mActivity;

    public GpsWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp) context;
        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        mActivity.startActivity(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The view is hidden only when both providers are enabled: with network on and GPS off,
     * visibility starts as GONE and the GPS check turns it to VISIBLE; with both on it stays GONE.
     */
    public void refresh() {
        // show the warning if anything is off
        boolean hidden = mLocationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int visibility = hidden ? View.GONE : View.VISIBLE;
        hidden = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        visibility = hidden ? visibility : View.VISIBLE;
        this.setVisibility(visibility);
    }
}
