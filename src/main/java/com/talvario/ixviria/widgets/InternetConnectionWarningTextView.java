package com.talvario.ixviria.widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.ixviria.R;

/**
 * Banner shown while the phone has no internet connection. The dashboard's permission card shows
 * and hides it on the SDK's network state events; it starts hidden.
 */
public class InternetConnectionWarningTextView extends AppCompatTextView {

    public InternetConnectionWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.family_error_no_network);
        setVisibility(GONE);
    }

    /**
     * Shows the banner while no network is connected, hides it otherwise.
     */
    public void refresh() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        setVisibility(info != null && info.isConnected() ? GONE : VISIBLE);
    }
}
