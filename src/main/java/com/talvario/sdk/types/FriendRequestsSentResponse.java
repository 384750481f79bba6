/*
 * Server response listing sent friend requests; the list starts empty, so it can be iterated
 * without a null check unless reassigned to null.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestsSentResponse extends AppServerResponse {
    public List<FriendRequestSent> requestsSent = new ArrayList<>();


    @Override
    public String toString() {
        return "FriendRequestsSentResponse [requestsSent=" + requestsSent
                + "]";
    }

}
