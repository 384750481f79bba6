package com.talvario.ixviria.api;

import android.content.Context;

/**
 * Country lookups for the screens (the Country model: COUNTRY and COUNTRY_CODE). Each DwFragment
 * creates one in onCreate and drops it in onDestroy.
 */
public class CountryService {

    private final Context context;

    private CountryService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CountryService createCountryService(Context context) {
        return new CountryService(context);
    }
}
