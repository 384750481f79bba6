package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;

/**
 * Registers a tag connection that could not be registered while the tag was connected (see
 * TagStatusManager.registerTags).
 */
public class AppServerTagConnectionTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {

    public AppServerTagConnectionTask(CoreEnv env, TagConnectionRequest request) {
        super(env.getContext(), PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/register_tag_connection", request,
                TagConnectionResponse.class);
    }
}
