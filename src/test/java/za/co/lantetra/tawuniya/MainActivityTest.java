package za.co.lantetra.tawuniya;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStandIn;

import static org.junit.Assert.assertTrue;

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
}
