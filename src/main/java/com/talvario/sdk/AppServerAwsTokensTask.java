/*
 * Runs as a body-less GET through AppServerTask, whose makeRequest hands the parsed answer here.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.AwsTokens;

/**
 * Fetches fresh AWS upload tokens and keeps them (AwsTokens.set).
 */
public class AppServerAwsTokensTask extends AppServerTask<Void, AwsTokens> {

    public AppServerAwsTokensTask(Context context) {
        super(context, PassThruRequester.REQUEST_METHOD.GET, "/mobile/v3/get_aws_tokens", null, AwsTokens.class);
    }

    @Override
    protected void onSuccess(AwsTokens response) {
        // Reached only after a 2xx answer has parsed, so a failed fetch never calls set.
        AwsTokens.set(response);
    }
}
