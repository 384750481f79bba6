/*
 * One Robolectric test of the email PIN login through its two screens against the default
 * BackendStandIn server: the test types an email, reads the issued PIN from the server's SDK
 * outbox, enters it and waits for the SDK model to report an authenticated user. The fragment and
 * shown helpers look fragments up by tag in DwApp's support fragment manager.
 */
package za.co.lantetra.tawuniya;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The base app's email PIN login (LoginRequestPinFragment, LoginAuthPinFragment),
 * in its own class (own JVM) because the SDK sign-in it leaves behind reaches the next test's
 * application in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginJobsTest {
    @After
    public void stopServer() {
        // Stops the default server and resets AppRun so nothing carries into a later test class.
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    @Test
    public void emailPinLogInSignsTheSdkUserIn() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // Launches the app and follows to the activity it starts, which the test expects to be
        // DwApp.
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());

        main.showFragment("LoginRequestPinFragment");
        // The result is ignored; if the fragment never appears, the lookup on the next line
        // returns null and the test fails there.
        AppRun.waitFor(() -> shown(main, "LoginRequestPinFragment"), 5000);
        ((TextView) fragment(main, "LoginRequestPinFragment").getView().findViewById(R.id.loginEmailEditText)).setText("sara@example.com");
        AppRun.click(main, "Send PIN");
        assertTrue(AppRun.waitFor(() -> shown(main, "LoginAuthPinFragment"), 30000));
        com.google.gson.JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        // The last outbox entry is the newest message, so its PIN is the one just sent.
        String pin = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        ((TextView) fragment(main, "LoginAuthPinFragment").getView().findViewById(R.id.loginPinEditText)).setText(pin);
        AppRun.click(main, "Verify");

        assertTrue(AppRun.waitFor(() -> DwApplication.getApplication().getModel().isAuthenticated(), 30000));
        // Checks that the same newest entry was addressed to the email typed in.
        assertEquals("sara@example.com", outbox.get(outbox.size() - 1).getAsJsonObject().get("to").getAsString());
        // the signed-in app fetches the user's configuration
        assertTrue(AppRun.waitFor(() -> server.requestLog.contains("GET /mobile/v3/get_user_ui_config"), 30000));
    }

    private static Fragment fragment(DwApp main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean shown(DwApp main, String tag) {
        Fragment fragment = fragment(main, tag);
        // isVisible is false for a fragment that is added but hidden, so a null or hidden fragment
        // both count as not shown.
        return fragment != null && fragment.isVisible();
    }
}
