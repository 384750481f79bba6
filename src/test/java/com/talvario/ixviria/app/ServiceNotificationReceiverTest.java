/*
 * Follows an SDK service warning end to end: ServiceNotifier sends it, the app's receiver posts a
 * notification, and the notification's tap intent must resolve through the manifest to the DwApp
 * activity in the za package.
 */
package com.talvario.ixviria.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.talvario.ixviria.R;
import com.talvario.sdk.ServiceNotifier;
import com.talvario.sdk.types.ServiceNotificationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationReceiverTest {
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** An SDK warning reaches the app's receiver, which shows it; the tap opens the za DwApp. */
    @Test
    public void sdkWarningShowsNotificationThatOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceNotifier.get(app).show(ServiceNotificationType.GPS_FAILURE, -1);
        // Idling the main looper delivers the broadcast to the receiver; without it no
        // notification has been posted yet.
        shadowOf(getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 19036 is the id this notification is posted under; with any other id this lookup returns
        // null and the next assertion fails.
        Notification notification = shadowOf(manager).getNotification(19036);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.location_service_error_title), shadowOf(notification).getContentTitle().toString());
        // getSavedIntent gives the intent wrapped inside the PendingIntent, so its action can be
        // checked without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".action.START_MAIN_ACTIVITY", tap.getAction());
        // MATCH_DEFAULT_ONLY resolves only activities whose filter has the default category, as
        // startActivity with this intent would.
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals("za.co.lantetra.tawuniya.DwApp", target.activityInfo.name);
    }
}
