/*
 * Runs the splash screen under Robolectric twice. The first run starts the default BackendStandIn
 * server and the second starts none, and in both the splash screen must finish and start the main
 * activity. With the server, both config requests must appear in its request log and the remote
 * company config becomes the active one. Without it, the embedded company config stays active. The
 * @After hook stops the server and resets AppRun so that each test starts fresh.
 */
package za.co.lantetra.tawuniya;

import android.content.Intent;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.configuration.ConfigType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed, so a server started by one test
        // never answers the next test's requests.
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** launchMainActivity picks the first DwApp class in the build, in the app's package. */
    private static void assertMainActivity(Intent next) {
        assertEquals("za.co.lantetra.tawuniya", next.getComponent().getPackageName());
        assertTrue(next.getComponent().getClassName().endsWith(".DwApp"));
    }

    @Test
    public void freshInstallFetchesCompanyConfigAndOpensMainActivity() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();

        SplashActivity splash = AppRun.launch();

        assertTrue(splash.isFinishing());
        assertTrue(server.requestLog.contains("GET /mobile/v3/get_company_ui_config"));
        assertTrue(server.requestLog.contains("GET /mobile/v3/get_remote_config"));
        assertEquals(ConfigType.REMOTE_COMPANY_CONFIG, DwApplication.mClientConfigManager.getActiveConfigType());
        assertTrue(DwApplication.mClientConfigManager.getBoolean("enable_rewards"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertMainActivity(next);
    }

    @Test
    public void serverNotAnsweringStillOpensMainActivity() {
        // No server is started here, so the config requests get no answer and the splash screen
        // has to fall back on the config it carries.
        SplashActivity splash = AppRun.launch();

        assertTrue(splash.isFinishing());
        assertEquals(ConfigType.EMBEDDED_COMPANY_CONFIG, DwApplication.mClientConfigManager.getActiveConfigType());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertMainActivity(next);
    }
}
