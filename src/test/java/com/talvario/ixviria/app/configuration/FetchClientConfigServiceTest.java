/*
 * Checks that company configuration updates take effect one start late: a start with a cached
 * configuration schedules a background fetch, the fetch stores the server's new values, and only
 * the next launch makes them the active configuration. count tells how many company configuration
 * fetches the server has logged.
 */
package com.talvario.ixviria.app.configuration;

import com.talvario.ixviria.app.DwApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FetchClientConfigServiceTest {
    private static final String COMPANY_FETCH = "GET " + DwApplication.COMPANY_CONFIG_PATH;

    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /**
     * A start with a cached company configuration schedules a fetch; once it is due the job
     * fetches what the server now serves, and the next start makes that the active configuration.
     */
    @Test
    public void scheduledFetchRefreshesTheCompanyConfiguration() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // The first launch caches the company configuration; the server's value is changed only
        // afterwards, so the second launch still reads false from that cache.
        AppRun.launch();
        server.state.getAsJsonObject("company_config").addProperty("group_sharing", true);
        AppRun.launch();
        assertEquals(false, DwApplication.mClientConfigManager.getBoolean("group_sharing"));
        int fetches = count(server, COMPANY_FETCH);

        // Idling past the default fetch interval plus 10 seconds makes the scheduled fetch due;
        // runStartedServices then runs the job it started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(getApplicationStaleSeconds() + 10));
        assertTrue(AppRun.runStartedServices() > 0);
        // Both must hold: more fetches than counted before, and the REMOTE_COMPANY_CONFIG
        // provider's cache now holding true.
        assertTrue(AppRun.waitFor(() -> count(server, COMPANY_FETCH) > fetches
                && Boolean.TRUE.equals(DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                .getCachedConfiguration().getBoolean("group_sharing")), 10000));

        AppRun.launch();
        assertEquals(ConfigType.REMOTE_COMPANY_CONFIG, DwApplication.mClientConfigManager.getActiveConfigType());
        assertEquals(true, DwApplication.mClientConfigManager.getBoolean("group_sharing"));
    }

    private static int getApplicationStaleSeconds() {
        return DwApplication.mClientConfigManager.getDefaultFetchIntervalSeconds();
    }

    /**
     * Counts lines equal to request while holding requestLog's lock, so the loop sees a stable
     * list provided the server also appends under that lock.
     */
    private static int count(BackendStandIn server, String request) {
        synchronized (server.requestLog) {
            int n = 0;
            for (String line : server.requestLog) {
                if (line.equals(request)) {
                    n++;
                }
            }
            return n;
        }
    }
}
