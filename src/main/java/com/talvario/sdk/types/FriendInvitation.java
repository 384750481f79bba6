/*
 * Identifies an invitation either by numeric id or by secret string; each constructor sets one
 * field and leaves the other null.
 */
package com.talvario.sdk.types;

@SuppressWarnings("deprecation")
public class FriendInvitation {

    public Integer inviteId;
    public String inviteSecret;

    /**
     * The int is boxed into an Integer field, so null can mark an id that was not given.
     */
    public FriendInvitation(int inviteId) {
        this.inviteId = inviteId;
        this.inviteSecret = null;
    }

    public FriendInvitation(String inviteSecret) {
        this.inviteId = null;
        this.inviteSecret = inviteSecret;
    }


    @Override
    public String toString() {
        return "FriendInvitation [inviteId=" + inviteId + ", inviteSecret="
                + inviteSecret + "]";
    }

}
