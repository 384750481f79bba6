package app.ixviria.screens;

import com.talvario.ixviria.api.model.DrivingPointsInfo;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;
import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The za dashboard's driving-points request (DashboardFragment2, RewardsFragment): the signed-in
 * user's points through the SDK's pass-through requester, parsed into DrivingPointsInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingPointsTest {
    private BackendStandIn server;
    private Model model;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.startDefault();
        model = ((DwApplication) RuntimeEnvironment.getApplication()).getModel();
        AtomicReference<RequestPinResponse> pin = new AtomicReference<>();
        model.getAccountManager().requestPin(RequestPinRequest.withEmail("sara@example.com"), pin::set);
        assertTrue(AppRun.waitFor(() -> pin.get() != null, 10000));
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        String sent = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        AtomicReference<AuthPinResponse<Profile>> auth = new AtomicReference<>();
        model.getAccountManager().authenticatePin(new AuthPinRequest(sent).withEmail("sara@example.com"), auth::set);
        assertTrue(AppRun.waitFor(() -> auth.get() != null, 10000));
        assertTrue(auth.get().isSuccess);
    }

    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Runs the request the way DashboardFragment2 does; returns the body or the error. */
    private Object get(String path) {
        AtomicReference<Object> result = new AtomicReference<>();
        new PassThruRequester(RuntimeEnvironment.getApplication())
                .get(path, (Map<String, String>) null, (Map<String, String>) null)
                .subscribeOn(Schedulers.io())
                .subscribe(result::set, result::set);
        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    @Test
    public void signedInUserGetsOwnPoints() {
        Object body = get("/api/v1/didriverpoints/1001");

        assertTrue(String.valueOf(body), body instanceof String);
        DrivingPointsInfo info = new Gson().fromJson((String) body, DrivingPointsInfo.class);
        assertEquals(20f, info.score, 0.001);
        assertEquals(45.0, info.max_score, 0.001);
        assertEquals(512.4, info.user_score_km, 0.001);
        assertEquals(31, info.user_score_trips);
        assertEquals(120.2, info.distance_km, 0.001);
    }

    @Test
    public void anotherUsersPointsAreRefused() {
        Object result = get("/api/v1/didriverpoints/1002");

        assertNotNull(result);
        assertTrue(String.valueOf(result), result instanceof Throwable);
    }
}
