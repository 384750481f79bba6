package za.co.lantetra.tawuniya;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import app.ixviria.screens.DashboardTabFragment;

import com.google.gson.JsonArray;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stopServer() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    @Test
    public void signedOutStartShowsTheWelcomeScreen() throws Exception {
        BackendStandIn.startDefault();

        Activity main = AppRun.follow(AppRun.launch());

        assertTrue(main instanceof DwApp);
        assertTrue(AppRun.visibleTexts(main).contains("Log in"));
    }

    @Test
    public void signedInStartOpensTheTabScreen() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        Model model = DwApplication.getApplication().getModel();
        AtomicReference<RequestPinResponse> pinSent = new AtomicReference<>();
        model.getAccountManager().requestPin(RequestPinRequest.withEmail("sara@example.com"), pinSent::set);
        assertTrue(AppRun.waitFor(() -> pinSent.get() != null, 10000));
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        String pin = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        model.getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail("sara@example.com"), r -> { });
        assertTrue(AppRun.waitFor(model::isAuthenticated, 10000));

        // granted before the start, so the dashboard stays on top instead of the permission screen
        shadowOf(DwApplication.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        shadowOf(Looper.getMainLooper()).idle();

        DashboardTabFragment tabs = (DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        assertEquals(5, tabs.tabLayout.getTabCount());
        assertTrue(AppRun.visibleTexts(main).contains("Driving score"));
        assertFalse(AppRun.visibleTexts(main).contains("Log in"));
    }
}
