/*
 * Builds a request whose to list starts with exactly one Invitee flagged facebook true; the list
 * reference is final but its contents can still change.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FriendFacebookTextRequest {

    public final List<Invitee> to = new ArrayList<>();

    public FriendFacebookTextRequest() {
        to.add(new Invitee());
    }

    public static class Invitee {
        public final boolean facebook;
        
        public Invitee() { 
            facebook = true;
        } 

    }
}
