/*
 * Drives the periodic content refresh: moving the main looper's clock 12 hours ahead makes the
 * application's scheduled refresh start its service, which fetches the marketing materials from
 * the server, keeps them in MarketingMaterialsManager and writes their JSON to its preferences.
 */
package com.talvario.ixviria.app;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerContentRefreshServiceTest {
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** The periodic refresh the application schedules runs after 12 hours and stores the materials. */
    @Test
    public void periodicRefreshStoresMarketingMaterials() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        MarketingMaterialsManager manager = MarketingMaterialsManager.get(RuntimeEnvironment.getApplication());

        // idleFor moves Robolectric's clock forward and runs every task that falls due meanwhile;
        // exactly one service must have been started by that.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(12));
        assertEquals(1, AppRun.runStartedServices());

        // The fetch runs in the background, so the test polls for up to 10000 ms until the FAQ
        // entry resolves.
        assertTrue(AppRun.waitFor(() -> manager.resolve("FAQ_PROGRAM") != null, 10000));
        assertEquals("Drive safely and earn driving points with every trip.", manager.resolve("FAQ_PROGRAM").text);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(MarketingMaterialsManager.PREFS_NAME, 0)
                .contains(MarketingMaterialsManager.PREF_MATERIALS_JSON));
        assertTrue(server.requestLog.contains("GET " + MarketingMaterialsManager.PATH));
    }
}
