/*
 * Sends user support emails and map feedback to the app server. Each public method checks
 * preconditions, builds an EmailSupportRequest and passes a task to the model's task scheduler
 * through runUniqueTask with the caller's callback. Both tasks POST to the same email-support
 * endpoint and differ only in response type and task name; map feedback travels as JSON in the
 * message body.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * SupportManager is responsible for providing support.
 *
 */
public class SupportManager extends AbstractManager {

    public SupportManager(Model model) {
        super(model);
    }

    public void emailSupportRequest(EmailSupportRequest request, QueuedNetworkCallback<EmailSupportResponse> callback) {
        checkPreconditions();

        // The request is changed in place: the account email is filled in only when the caller
        // left it null, so a caller-supplied address is kept.
        if (request.email == null) {
            request.email = model.getAccountManager().getUserEmail();
        }

        EmailSupportTask emailSupportTask = new EmailSupportTask(request, callback, model);

        model.getTaskScheduler().runUniqueTask(emailSupportTask, callback);
    }

    public void mapFeedbackRequest(MapFeedbackRequest mapFeedbackRequest, QueuedNetworkCallback<MapFeedbackResponse> callback) {
        checkPreconditions();
        // wrap the map feedback as JSON in an email support request
        Type type = new TypeToken<MapFeedbackRequest>() {}.getType();
        String jsonMsg = model.getGson().toJson(mapFeedbackRequest, type);
        EmailSupportRequest request = new EmailSupportRequest(jsonMsg);
        // Unlike emailSupportRequest, the account email is always set here, since the request is
        // built fresh.
        request.email = model.getAccountManager().getUserEmail();

        MapFeedbackTask mapFeedbackTask = new MapFeedbackTask(request, callback, model);

        model.getTaskScheduler().runUniqueTask(mapFeedbackTask, callback);
    }

    /**
     * Inner class, so each task is created against an enclosing SupportManager instance.
     */
    public class EmailSupportTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> {

        public EmailSupportTask(EmailSupportRequest request,
                         QueuedNetworkCallback<EmailSupportResponse> callback,
                         Model model) {
            // Request and response types are passed as Gson types for serialization; the string
            // before the model is the task name.
            super(HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>() {}.getType(),
                    new TypeToken<EmailSupportResponse>() {}.getType(),
                    callback,
                    "EmailSupportRequestTask",
                    model);
        }
    }

    public class MapFeedbackTask extends AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse> {

        public MapFeedbackTask(EmailSupportRequest request,
                        QueuedNetworkCallback<MapFeedbackResponse> callback,
                        Model model) {
            super(HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>() {}.getType(),
                    new TypeToken<MapFeedbackResponse>() {}.getType(),
                    callback,
                    "MapFeedbackRequestTask",
                    model);
        }
    }
}
