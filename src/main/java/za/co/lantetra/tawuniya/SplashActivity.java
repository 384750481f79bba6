package za.co.lantetra.tawuniya;

import app.splash.SplashAuthMapper;
import app.splash.SplashConfigTask;
import app.splash.SplashErrorHandler;
import app.splash.SplashSuccessHandler;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import b.b.a.i_2;

import d.g.c.r.g_2;
import d.g.c.r.h_2;

import g.b.v;

import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Splash screen that applies the config settings and runs the start-up work in the background
 * while the splash layout is shown.
 */

public class SplashActivity extends i_2 {
    public g_2 remoteConfig;
    public g.b.b0.a_2 disposable;

    /**
     * Class.forName also initialises the class it finds. Only ClassNotFoundException gives false;
     * any other loading or initialisation error reaches the caller.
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
        // A ".qa" build is stripped to its base name, so "x.y.qa" looks for "x.y.DwApp". The
        // component still names the installed package.
        if (pkg.endsWith(".qa")) {
            pkg = pkg.substring(0, pkg.length() - 3);
        }
        ComponentName c;
        // Candidates are tried in order and the first class found wins. The last one is used
        // without checking, so a missing class only shows up when the activity is started.
        if (classExists(pkg + ".DwApp")) {
            c = new ComponentName(getPackageName(), pkg + ".DwApp");
        }
        else if (classExists(getPackageName() + ".app.DwApp")) {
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
        // Closes the splash screen so Back from the main screen does not return to it.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        remoteConfig = g_2.c();
        h_2.b_2 settingsBuilder = new h_2.b_2();
        settingsBuilder.a = true;
        h_2 configSettings = settingsBuilder.a();
        remoteConfig.e(configSettings);
        // Runs the config task first; SplashAuthMapper then gets its result and supplies the next
        // step. Only the final result or the first error reaches the handlers.
        v configTask = RxJavaPlugins.onAssembly(new SingleCreate(new SplashConfigTask(this)));
        v startup = RxJavaPlugins.onAssembly(new SingleFlatMap(configTask, new SplashAuthMapper(this)))
                .d(g.b.i0.a_2.b())
                .b(g.b.a0.a.a_2.a());
        ConsumerSingleObserver observer = new ConsumerSingleObserver<>(new SplashSuccessHandler(this),
                new SplashErrorHandler(this));
        startup.a(observer);
        // Kept so that onDestroy can cancel the chain, which stops either handler from running
        // after the activity is gone.
        disposable = observer;
    }

    public static final int DEFAULT_VALUE = 0;




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate did not get as far as subscribing.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
