package app.dashboard.cards;

import android.view.View;

import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.cards.PermissionCardManager;

/**
 * The za dashboard's warning banners. They are the base banners; the za dashboard itself asks for
 * the missing location permissions on Android 10 and later (DashboardFragment2).
 */
public class LocationPermissionCardManager extends PermissionCardManager {

    public LocationPermissionCardManager(DwApp activity, View dashView, DwFragment dashboardFragment) {
        super(activity, dashView, dashboardFragment);
    }
}
