package com.talvario.sdk.internal.types;

/**
 * A registered tag connection: the request sent and the backend's answer.
 */
public class RegisterTagConnection {
    public final TagConnectionRequest request;
    public final TagConnectionResponse response;

    public RegisterTagConnection(TagConnectionRequest request, TagConnectionResponse response) {
        this.request = request;
        this.response = response;
    }
}
