/*
 * Overrides AppServerTask.makeRequest because the base request passes no query map, while this one
 * sends the tag's MAC as a query parameter. The code and parsed answer live in this class's own
 * fields, which the overridden getters return, so the base class's copies stay unset. onSuccess is
 * never called from this request path.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.GsonHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Asks the backend which company a tag belongs to (GET get_tag_company_id?tag_mac_address=).
 */
public class AppServerGetTagCompanyIdTask extends AppServerTask<Void, TagCompanyIdResponse> {
    private static final String PATH = "/mobile/v3/get_tag_company_id";

    private final CoreEnv env;
    private final Map<String, String> query;
    private int code;
    private TagCompanyIdResponse response;

    public AppServerGetTagCompanyIdTask(CoreEnv env, String tagMacAddress) {
        // The base class stores the same path and type, but its request is bypassed; env supplies
        // the context again for the call below.
        super(env.getContext(), PassThruRequester.REQUEST_METHOD.GET, PATH, null, TagCompanyIdResponse.class);
        this.env = env;
        // A single-entry map that cannot be changed later; the MAC goes in as given.
        this.query = Collections.singletonMap("tag_mac_address", tagMacAddress);
    }

    /**
     * As AppServerTask.makeRequest, with the tag's MAC as the query.
     */
    @Override
    public NetworkResultStatus makeRequest() {
        try {
            PassThruRequester.SynchronousResponse r = PassThruRequester.get(env.getContext())
                    .synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, PATH, query, null, null);
            code = r.httpCode;
            // Only 2xx counts as success: e.g. 304 keeps its code, but response stays unparsed
            // (null on a fresh task).
            if (code < 200 || code >= 300) {
                return NetworkResultStatus.NETWORK_FAILURE;
            }
            response = GsonHelper.getGson().fromJson(r.response, TagCompanyIdResponse.class);
            return NetworkResultStatus.SUCCESS;
        } catch (NetworkException e) {
            code = e.httpCode;
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (IOException e) {
            // No HTTP answer came, so the code is 0, as the base class reports it.
            code = 0;
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (Exception e) {
            // Anything else, e.g. a body Gson cannot parse, is a local failure with code 0, and
            // response may stay null.
            code = 0;
            CLog.e("AppServerGetTagCompanyIdTask", PATH + " failed", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public TagCompanyIdResponse getResponse() {
        return response;
    }
}
