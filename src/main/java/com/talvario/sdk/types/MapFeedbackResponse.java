/*
 * The server's answer to map feedback, with no fields beyond AppServerResponse.
 */
package com.talvario.sdk.types;

public class MapFeedbackResponse extends AppServerResponse {
}
