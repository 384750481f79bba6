package com.talvario.ixviria.api;

import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Answer;
import com.talvario.ixviria.api.model.UserAnswerModel;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.dao.UserAnswersDao;
import com.talvario.ixviria.util.LanguageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;
import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LanteTraApiTest {
    private static final String PHONE = "0501234567";

    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    private final DwApplication app = DwApplication.getApplication();
    private final LanteTraApiService service = LanteTraApi.getInstance().getLanteTraApiService();
    private final String appAuth = Credentials.basic(app.getString(R.string.username), app.getString(R.string.password));

    private JsonObject issuedPin(BackendStandIn server) {
        return server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins").getAsJsonObject(PHONE);
    }

    private void requestPin() {
        BaseResponse requested = service.requestPin(appAuth, new RequestPinRequest(PHONE, "Sara", "Alharbi"), app.getString(R.string.request_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        // The server answers with an empty body, which the client turns into a blank response.
        assertNotNull(requested);
    }

    private PinRequest pinRequest(String pin) {
        PinRequest pinRequest = new PinRequest();
        pinRequest.cellPhoneNumber = PHONE;
        pinRequest.pin = pin;
        return pinRequest;
    }

    @Test
    public void requestedPinVerifiesAndItsSessionLoadsTheProgram() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();

        requestPin();
        JsonObject issued = issuedPin(server);
        assertEquals(LanguageUtils.getCurrentLanguage(app), issued.get("language").getAsString());
        PinResponse verified = service.verifyPin(appAuth, pinRequest(issued.get("pin").getAsString()), app.getString(R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        SPService spService = SPService.getSPService(app);
        spService.setToken(verified.result.token);
        spService.setAppUserId(verified.result.appUserId);
        EndProgramResponse program = service.loadEndProgram(new Object(), app.getString(R.string.load_end_program))
                .subscribeOn(Schedulers.io()).blockingFirst();

        assertEquals("7001", verified.result.appUserId);
        assertEquals("PLANHOLDER_AND_PRIMARY_DRIVER", program.result.driverType);
    }

    @Test
    public void wrongPinIsARetrofitExceptionWithTheServerMessage() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        requestPin();
        String wrong = issuedPin(server).get("pin").getAsString().equals("0000") ? "1111" : "0000";

        try {
            service.verifyPin(appAuth, pinRequest(wrong), app.getString(R.string.verify_pin))
                    .subscribeOn(Schedulers.io()).blockingFirst();
            fail("a wrong PIN must fail");
        } catch (RetrofitException e) {
            assertEquals(401, e.getCode());
            assertEquals("The PIN is not correct", e.getErrorBodyAs().errorMessage.message);
        }
    }

    @Test
    public void answersSavedThroughUserAnswersDaoComeBackFromRoom() {
        UserAnswersDao dao = app.getAppDatabase().userAnswersDao();
        UserAnswerModel model = new UserAnswerModel();
        model.questionCd = 1002L;
        model.question = "Which of these distract a driver?";
        Answer phone = new Answer();
        phone.answerCd = 4;
        phone.text = "Using a phone";
        model.answers.add(phone);

        Single.fromCallable(() -> dao.insert(model)).subscribeOn(Schedulers.io()).blockingGet();
        UserAnswerModel stored = dao.getById(1002L).subscribeOn(Schedulers.io()).blockingGet();

        assertEquals(model.question, stored.question);
        assertEquals(model.answers, stored.answers);
    }
}
