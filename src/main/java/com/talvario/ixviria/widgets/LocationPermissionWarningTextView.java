package com.talvario.ixviria.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;

/**
 * Warning shown while location is not granted all the time: coarse and fine location, and from
 * Android Q background location too. Tapping it asks for the missing permissions.
 */
public class LocationPermissionWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "LocationPermissionWarn";

    private final DwApp activity;

    public LocationPermissionWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // The view must be inflated with a DwApp context, or this cast throws.
        activity = (DwApp) context;
        setText(Html.fromHtml(context.getString(R.string.dashGpsPermissionWarning)));
    }

    private boolean isLocationGranted() {
        boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        return granted;
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        if (!isLocationGranted()) {
            // The same request code as the dashboard's location request, so the answer is handled
            // the same way.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    200);
        }
    }

    public void refresh() {
        setVisibility(isLocationGranted() ? GONE : VISIBLE);
    }
}
