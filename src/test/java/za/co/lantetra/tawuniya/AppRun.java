package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program in Robolectric as Android would: the launcher activity from the manifest,
 * then each activity it starts, following the started intents. Used by the tests and the start
 * command.
 */
public final class AppRun {
    /** The services runStartedServices runs, by class name. */
    private static final Map<String, ServiceController<?>> SERVICES = new HashMap<>();

    private AppRun() {
    }

    /**
     * Clears what Android keeps for one process only and Robolectric keeps across tests: the
     * WorkManager instance each application creates, the SDK's singletons and handler threads, and
     * the RxJava work left queued.
     */
    public static void reset() {
        SERVICES.clear();
        try {
            // the bus lives as long as the process: the last test's activities and managers leave
            // it, or they answer the next test's events through the last test's model
            for (String name : new String[] {"handlersByType", "producersByType"}) {
                Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(com.talvario.sdk.bus.BusProvider.getInstance())).clear();
            }
            // the last test's workers stop first: a task still running after the singletons below
            // are cleared would make them again for its own application (and its session)
            Field scheduler = Class.forName("com.talvario.sdk.RemoteTaskScheduler").getDeclaredField("instance");
            scheduler.setAccessible(true);
            if (scheduler.get(null) != null) {
                Field executor = scheduler.getType().getDeclaredField("executor");
                executor.setAccessible(true);
                java.util.concurrent.ExecutorService tasks = (java.util.concurrent.ExecutorService) executor.get(scheduler.get(null));
                tasks.shutdownNow();
                tasks.awaitTermination(10, TimeUnit.SECONDS);
            }
            List<Thread> stopped = new ArrayList<>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("DeviceLogWriter".equals(thread.getName())) {
                    thread.interrupt();
                }
                // the SDK's handler threads end with their process; left running, their next
                // message acts for the last test's application on the next test's state
                if (thread instanceof android.os.HandlerThread && !"queued-work-looper".equals(thread.getName())) {
                    ((android.os.HandlerThread) thread).quit();
                    stopped.add(thread);
                }
                if (thread.getName().startsWith("RxCachedThreadScheduler")) {
                    stopped.add(thread);
                }
            }
            // so does the RxJava work still queued for the last test (requests, retries)
            io.reactivex.schedulers.Schedulers.shutdown();
            long deadline = System.currentTimeMillis() + 5000;
            for (Thread thread : stopped) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // the SDK's per-process singletons, which hold the application of the test that made them
            for (String name : new String[] {"com.talvario.sdk.UserManager", "com.talvario.sdk.RemoteTaskScheduler",
                    "com.talvario.sdk.PassThruRequester", "com.talvario.sdk.security.KeystoreCipher",
                    "com.talvario.sdk.TagDb", "com.talvario.sdk.CircuitBreaker", "com.talvario.sdk.CmtLocationManager",
                    "com.talvario.sdk.ServiceNotifier", "com.talvario.sdk.NonStartManager", "com.talvario.sdk.BgTripDetector",
                    "com.talvario.sdk.AnomalyChecker", "com.talvario.sdk.TickUploader", "com.talvario.sdk.ConnectionManager",
                    "com.talvario.sdk.DataPusher", "com.talvario.sdk.TickFileStore"}) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field standby = Class.forName("com.talvario.sdk.StandbyModeManager").getDeclaredField("s");
            standby.setAccessible(true);
            standby.set(null, null);
            // the pass-through's HTTP client, whose cache lives in the files of the test that made it
            Field httpClient = Class.forName("com.talvario.sdk.PassThruRequester").getDeclaredField("httpClient");
            httpClient.setAccessible(true);
            httpClient.set(null, null);
            // the app API's preferences singleton, which holds the application of the test that made it
            Field sp = Class.forName("com.talvario.ixviria.api.SPService").getDeclaredField("spService");
            sp.setAccessible(true);
            sp.set(null, null);
            // CLog writes into the files of the application that initialized it: stop its writer
            // so the next application's init starts a new one
            Field initialized = Class.forName("com.talvario.sdk.CLog").getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            io.reactivex.schedulers.Schedulers.start();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(getMainLooper()).idle();
        return true;
    }

    /** Launches the launcher activity and waits until it finishes (the splash hands over). */
    public static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        waitFor(splash::isFinishing, 20000);
        return splash;
    }

    /** Starts the activity that the given activity asked Android to start, if any. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Runs each service the program asked Android to start since the last call (Robolectric only
     * records the intents): creates it and delivers the start command. Returns how many ran.
     */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws ClassNotFoundException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        int count = 0;
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type =
                    (Class<? extends android.app.Service>) Class.forName(next.getComponent().getClassName());
            SERVICES.put(type.getName(), Robolectric.buildService(type, next).create().startCommand(0, ++count));
        }
        return count;
    }

    /** Destroys each service run above that the program asked Android to stop since the last call. */
    public static void stopStoppedServices() {
        Intent next;
        while ((next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<?> service = SERVICES.remove(next.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Signs the stand-in's user in through the SDK's own PIN calls (the PIN read from the stand-in's
     * outbox), grants location as a user would on the permission screen, and starts the program
     * from the launcher. Returns DwApp on the tab screen.
     */
    public static DwApp startSignedIn(server.BackendStandIn server, String email) throws Exception {
        com.talvario.sdk.Model model = com.talvario.ixviria.app.DwApplication.getApplication().getModel();
        java.util.concurrent.atomic.AtomicBoolean sent = new java.util.concurrent.atomic.AtomicBoolean();
        model.getAccountManager().requestPin(com.talvario.sdk.types.RequestPinRequest.withEmail(email), r -> sent.set(true));
        if (!waitFor(sent::get, 10000)) {
            throw new IllegalStateException("no PIN sent");
        }
        com.google.gson.JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        String pin = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        model.getAccountManager().authenticatePin(new com.talvario.sdk.types.AuthPinRequest(pin).withEmail(email), r -> { });
        if (!waitFor(model::isAuthenticated, 10000)) {
            throw new IllegalStateException("not signed in");
        }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DwApp main = (DwApp) follow(launch());
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TabFragment") != null, 5000);
        return main;
    }

    /**
     * Opens the app API session that the za login gives with the SDK one (a PIN sent to Sara's
     * phone, checked, its token kept). Starts that signed in to the SDK alone have none, and the
     * app API then refuses every call the screens make.
     */
    public static void openAppSession(server.BackendStandIn server) {
        com.talvario.ixviria.app.DwApplication app = com.talvario.ixviria.app.DwApplication.getApplication();
        com.talvario.ixviria.api.LanteTraApiService api = com.talvario.ixviria.api.LanteTraApi.getInstance().getLanteTraApiService();
        String client = okhttp3.Credentials.basic(app.getString(com.talvario.ixviria.R.string.username),
                app.getString(com.talvario.ixviria.R.string.password));
        api.requestPin(client, new com.talvario.ixviria.api.request.RequestPinRequest("0501234567", "Sara", "Alharbi"),
                app.getString(com.talvario.ixviria.R.string.request_pin)).blockingFirst();
        com.talvario.ixviria.api.request.PinRequest pin = new com.talvario.ixviria.api.request.PinRequest();
        pin.cellPhoneNumber = "0501234567";
        pin.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins").getAsJsonObject("0501234567").get("pin").getAsString();
        com.talvario.ixviria.api.response.PinResponse verified =
                api.verifyPin(client, pin, app.getString(com.talvario.ixviria.R.string.verify_pin)).blockingFirst();
        com.talvario.ixviria.api.SPService.getSPService(app).setToken(verified.result.token);
        com.talvario.ixviria.api.SPService.getSPService(app).setAppUserId(verified.result.appUserId);
    }

    /** Clicks the first shown view whose text is the given text (or its parent that takes clicks). */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + visibleTexts(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
