package com.talvario.sdk.types;

public class BadgesResponse extends AppServerResponse {
}
