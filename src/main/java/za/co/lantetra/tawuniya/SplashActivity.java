/*
 * Shows the splash layout while start-up runs: it applies Firebase Remote Config settings, then
 * runs the config task and the auth step as one RxJava Single on an IO thread and hands the
 * outcome to the success or error handler on the main thread. launchMainActivity picks the main
 * activity class by probing class names, and onDestroy disposes the subscription so the handlers
 * are not called after the activity has gone.
 */
package za.co.lantetra.tawuniya;

import app.splash.SplashAuthMapper;
import app.splash.SplashConfigTask;
import app.splash.SplashErrorHandler;
import app.splash.SplashSuccessHandler;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Splash screen that applies the config settings and runs the start-up work in the background
 * while the splash layout is shown.
 */

public class SplashActivity extends AppCompatActivity {
    public FirebaseRemoteConfig remoteConfig;
    public Disposable disposable;

    /**
     * Returns false only when Class.forName throws ClassNotFoundException; a class that is found
     * is also loaded and initialised by this call.
     */
    public final boolean classExists(String classname) {
        try {
            Class.forName(classname);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public final void launchMainActivity() {
        Intent i = new Intent();
        String pkg = getPackageName();
        // A package ending in .qa is cut down only for the class lookup:
        // za.co.lantetra.tawuniya.qa gives class names under za.co.lantetra.tawuniya, while the
        // component still uses the full package from getPackageName().
        if (pkg.endsWith(".qa")) {
            pkg = pkg.substring(0, pkg.length() - 3);
        }
        ComponentName c;
        // Candidates are tried in order: pkg.DwApp, pkg.app.DwApp, then two fixed shared-app class
        // names, the last of which is used without any check.
        if (classExists(pkg + ".DwApp")) {
            c = new ComponentName(getPackageName(), pkg + ".DwApp");
        }
        else if (classExists(pkg + ".app.DwApp")) {
            c = new ComponentName(getPackageName(), pkg + ".app.DwApp");
        }
        else if (classExists("com.talvario.ixviria.DwApp")) {
            c = new ComponentName(this, "com.talvario.ixviria.DwApp");
        }
        else {
            // fallback
            c = new ComponentName(this, "com.talvario.ixviria.app.DwApp");
        }
        i.setComponent(c);
        startActivity(i);
        // finish removes the splash, so Back from the main activity does not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.setDeveloperModeEnabled(true);
        FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
        // The settings are applied before the chain below is subscribed, so the config task runs
        // with them.
        remoteConfig.setConfigSettings(configSettings);
        Single configTask = Single.create(new SplashConfigTask(this));
        Single startup = configTask.flatMap(new SplashAuthMapper(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        disposable = startup.subscribe(new SplashSuccessHandler(this),
                new SplashErrorHandler(this));
    }

    public static final int DEFAULT_VALUE = 0;




    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
