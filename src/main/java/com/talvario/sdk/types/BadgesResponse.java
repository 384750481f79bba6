/*
 * Server response carrying the user's badges as a list of Badge.
 */
package com.talvario.sdk.types;

import java.util.List;

public class BadgesResponse extends AppServerResponse {
    public List<Badge> badges;
}
