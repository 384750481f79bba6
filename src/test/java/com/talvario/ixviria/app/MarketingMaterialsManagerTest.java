package com.talvario.ixviria.app;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MarketingMaterialsManagerTest {
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Fetched texts resolve by key, and a later change on the server is picked up by the next fetch. */
    @Test
    public void fetchedMaterialsResolveByKey() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        MarketingMaterialsManager manager = MarketingMaterialsManager.get(RuntimeEnvironment.getApplication());
        assertNull(manager.resolve("FAQ_PROGRAM"));

        manager.fetchOnBackgroundThread();
        assertEquals("Drive safely and earn driving points with every trip.", manager.resolve("FAQ_PROGRAM").text);

        server.state.getAsJsonObject("marketing").getAsJsonObject("materials").getAsJsonObject("FAQ_PROGRAM").addProperty("text", "Changed");
        manager.fetchOnBackgroundThread();
        assertEquals("Changed", manager.resolve("FAQ_PROGRAM").text);
    }
}
