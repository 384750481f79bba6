package com.talvario.ixviria.util;

import com.talvario.ixviria.app.DwApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** The picked language is kept and applied; the localized context follows it both ways. */
    @Test
    public void switchingToArabicAndBackChangesTheLocalizedContext() {
        DwApplication app = (DwApplication) RuntimeEnvironment.getApplication();

        LanguageUtils.setLanguage(app, "ar");

        assertEquals("ar", LanguageUtils.getCurrentLanguage(app));
        assertEquals("ar", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ar", app.getLocalizedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ar", app.getLocale());

        LanguageUtils.setLanguage(app, "en");

        assertEquals("en", LanguageUtils.getCurrentLanguage(app));
        assertEquals("en", app.getLocalizedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

}
