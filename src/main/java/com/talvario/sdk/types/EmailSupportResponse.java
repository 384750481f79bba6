/*
 * The server's answer to an email support request, with no fields beyond AppServerResponse.
 */
package com.talvario.sdk.types;

public class EmailSupportResponse extends AppServerResponse {
}
