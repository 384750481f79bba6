/*
 * Checks the Firebase token path: a token handed to DwFirebaseInstanceIdService.onNewToken must
 * end up both in the app preferences under FIREBASE_TOKEN and inside the device settings string
 * that Sp holds.
 */
package com.talvario.ixviria.app;

import com.talvario.sdk.DeviceSettingsManager;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DwFirebaseInstanceIdServiceTest {
    /**
     * Runs after each test so the default server and the app state that AppRun tracks don't carry
     * over into the next Robolectric test.
     */
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** A new token is kept for DwApp.setFirebaseId and goes into the device settings. */
    @Test
    public void newTokenIsStoredAndSetAsFirebaseId() {
        // create() runs the service's onCreate first, so onNewToken is called on a service set up
        // the way Android would set it up.
        DwFirebaseInstanceIdService service = Robolectric.buildService(DwFirebaseInstanceIdService.class).create().get();
        service.onNewToken("token-1");

        assertEquals("token-1", AppPrefs.get(RuntimeEnvironment.getApplication()).getString("FIREBASE_TOKEN", null));
        String settings = Sp.get().getString(DeviceSettingsManager.PREF_DEVICE_SETTINGS, "");
        assertTrue(settings, settings.contains("token-1"));
    }
}
