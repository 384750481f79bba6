package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.os.Looper;

import app.ixviria.screens.DashboardTabFragment;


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

        DwApp main = AppRun.startSignedIn(server, "sara@example.com");

        DashboardTabFragment tabs = (DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        assertEquals(5, tabs.tabLayout.getTabCount());
        assertTrue(AppRun.visibleTexts(main).contains("Driving score"));
        assertFalse(AppRun.visibleTexts(main).contains("Log in"));
    }
}
