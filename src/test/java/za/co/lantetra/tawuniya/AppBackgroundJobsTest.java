package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwPushMessageIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** A GROUP_MEMBER_JOINED push only raises the flag that makes the dashboard ask for a rating. */
    @Test
    public void groupMemberJoinedPushRaisesTheRateAppFlagWithoutANotification() throws Exception {
        push("target_view", "GROUP_MEMBER_JOINED", "custom_text", "Thabo joined your group");

        assertTrue(AppRun.waitFor(() -> SPService.getSPService(app).isRateAppPushReceived(), 5000));
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A push naming a page shows its text; the tap opens DwApp on that page. */
    @Test
    public void targetViewPushShowsItsTextAndItsTapOpensThatPage() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        AppRun.startSignedIn(server, "sara@example.com");

        push("target_view", "help", "custom_text", "Questions about your score? We can help.", "note_id", "45015");

        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getNotification(45015) != null, 5000));
        Notification notification = shadowOf(notifications).getNotification(45015);
        assertEquals("Questions about your score? We can help.", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(tap.getComponent().getClassName());
        FragmentActivity opened = (FragmentActivity) Robolectric.buildActivity(target, tap).setup().get();
        assertTrue(AppRun.waitFor(() -> opened.getSupportFragmentManager().findFragmentByTag("HelpFragment") != null, 5000));
    }

    /**
     * Delivers a data message as Play services does: an ordered broadcast to Firebase's receiver,
     * which hands it to the service the manifest declares for MESSAGING_EVENT.
     */
    private void push(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // Play services holds the permission the receiver asks of its senders
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(message, null);

        ComponentName messaging = new ComponentName(app, DwPushMessageIntentService.class);
        AtomicReference<Intent> event = new AtomicReference<>();
        assertTrue(AppRun.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (messaging.equals(started.getComponent())) {
                    event.set(started);
                }
            }
            return event.get() != null;
        }, 5000));
        Robolectric.buildService(DwPushMessageIntentService.class, event.get()).create().startCommand(0, 1);
    }
}
