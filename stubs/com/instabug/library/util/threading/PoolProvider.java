// Stands in for Instabug's PoolProvider (com.instabug.library:instabug-core): getContext() hands
// out the application context, as Instabug's own does once the SDK holds it.
package com.instabug.library.util.threading;

import android.content.Context;

import com.talvario.ixviria.app.DwApplication;

public class PoolProvider {

    public static Context getContext() {
        return DwApplication.getApplication().getApplicationContext();
    }
}
