/*
 * Server response listing received friend requests; the list starts empty rather than null, so it
 * can be iterated without a null check unless reassigned.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FriendRequestsResponse extends AppServerResponse {
    public List<FriendRequest> requestsReceived = new ArrayList<>();


    @Override
    public String toString() {
        return "FriendRequestsResponse [requestsReceived=" + requestsReceived
                + "]";
    }

}
