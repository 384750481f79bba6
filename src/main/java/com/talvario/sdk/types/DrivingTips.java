package com.talvario.sdk.types;

public class DrivingTips extends AppServerResponse {
}
