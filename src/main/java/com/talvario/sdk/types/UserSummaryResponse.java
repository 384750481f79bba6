package com.talvario.sdk.types;

public class UserSummaryResponse extends AppServerResponse {
    public UserSummary userSummary;

    public UserSummaryResponse() {
    }
}
