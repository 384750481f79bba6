package com.talvario.ixviria.types;

/**
 * The default distance unit from R.integer.localeKmMilesDefault: 1 km, 2 miles, anything else
 * follows the locale (DwApp.setDefaultIsMilesPreferred).
 */
public enum MilesKmPreference {
    KM,
    MILES,
    LOCALE
}
