/*
 * Startup screen that makes sure a UI configuration is active before the main screen opens.
 * onCreate starts CheckClientConfigTask. Its doInBackground chooses a configuration source from
 * the login state and the active config type held by DwApplication.mClientConfigManager, and
 * reports whether a configuration was made active. onPostExecute then either launches the main
 * activity found by getMainActivity through class probing, or shows an error toast. The splash
 * finishes itself on both paths.
 */
package com.talvario.ixviria.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.configuration.ClientConfiguration;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.sdk.CLog;

import com.common.resources.util.MessageBuilder;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";

    /**
     * Returns true only if the class loads on this app's class path. Class.forName with one
     * argument also runs the class's static initializer.
     */
    private boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Probes candidate main activity class names in order: first under the package name with a
     * trailing ".qa" removed, then two fixed names. For example, package "com.x.qa" is probed as
     * "com.x.DwApp" and then "com.x.app.DwApp", while the ComponentName keeps the full "com.x.qa"
     * package. The last name is returned without being probed.
     */
    private ComponentName getMainActivity() {
        String packageName = getPackageName();
        if (packageName.endsWith(".qa")) {
            packageName = packageName.substring(0, packageName.length()-3);
        }
        if (classExists(MessageBuilder.concat(packageName, ".DwApp"))) {
            return new ComponentName(getPackageName(), MessageBuilder.concat(packageName, ".DwApp"));
        }
        if (classExists(MessageBuilder.concat(packageName, ".app.DwApp"))) {
            return new ComponentName(getPackageName(), MessageBuilder.concat(packageName, ".app.DwApp"));
        }
        if (classExists("com.talvario.ixviria.DwApp")) {
            return new ComponentName(this, "com.talvario.ixviria.DwApp");
        }
        return new ComponentName(this, "com.talvario.ixviria.app.DwApp");
    }


    private void launchMainActivity() {
        Intent intent = new Intent();
        // An explicit component, so the activity is reached by class name without any intent
        // filter.
        intent.setComponent(getMainActivity());
        this.startActivity(intent);
        // Finishing after startActivity takes the splash off the back stack behind the main
        // screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckClientConfigTask task = new CheckClientConfigTask(this);
        // Configuration work runs off the main thread, and the Boolean result is handled in
        // onPostExecute on the main thread.
        task.execute();
    }

    // task that checks if custom config data has been downloaded from the server, and if not, does that
    public class CheckClientConfigTask extends AsyncTask<Void,Void,Boolean> {
        public final Context context;

        public CheckClientConfigTask(Context context) {
            this.context = context;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            CLog.d(TAG, "Splash background task");

            DwApplication app = (DwApplication)getApplication();
            ClientConfiguration activeConfig = DwApplication.mClientConfigManager.getActiveConfiguration();
            if (app.getModel().isAuthenticated()) {
                // While signed in, an active company config (embedded or remote) is replaced by a
                // user config fetched now, and a failed fetch is logged and reported as false. An
                // active user config is kept, and only a later fetch is scheduled.
                switch (activeConfig.getConfigType()) {
                    case EMBEDDED_COMPANY_CONFIG:
                    case REMOTE_COMPANY_CONFIG:
                        try {
                            ClientConfiguration config = DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration();
                            DwApplication.mClientConfigManager.setActiveConfiguration(config);
                            return Boolean.TRUE;
                        } catch (Exception e) {
                            CLog.e(TAG, "Failed to obtain user ui configuration", e);
                            return Boolean.FALSE;
                        }
                    case USER_CONFIG:
                        DwApplication.mClientConfigManager.scheduleFetch();
                        return Boolean.TRUE;
                }
            } else {
                // When signed out, every listed type falls back to the remote company config. A
                // cached copy is restored and refreshed later; with no cache it is fetched now,
                // and a failure yields false.
                switch (activeConfig.getConfigType()) {
                    case EMBEDDED_COMPANY_CONFIG:
                    case REMOTE_COMPANY_CONFIG:
                    case USER_CONFIG:
                        // restore the cached company config if it exists
                        if (DwApplication.mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.REMOTE_COMPANY_CONFIG)) {
                            // a cached config was restored, schedule a new fetch
                            DwApplication.mClientConfigManager.scheduleFetch();
                            return Boolean.TRUE;
                        } else {
                            try {
                                ClientConfiguration config = DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration();
                                DwApplication.mClientConfigManager.setActiveConfiguration(config);
                                return Boolean.TRUE;
                            } catch (Exception e) {
                                CLog.e(TAG, "Failed to obtain user agnostic ui configuration", e);
                                return Boolean.FALSE;
                            }
                        }
                }
            }
            // Reached only when the active type matches none of the cases above, which counts as
            // failure.
            return Boolean.FALSE;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            // True opens the main screen. False shows the config error toast and closes the splash
            // without opening it.
            if (isSuccess) {
                launchMainActivity();
            } else {
                Toast.makeText(SplashActivity.this, getString(R.string.config_error_notification), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
