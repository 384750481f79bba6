/*
 * Request that lists one or more friends to remove, each wrapped in a Removal holding the friend's
 * id.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class RemoveFriendRequest {
    public List<Removal> friends;

    /**
     * Keeps the caller's list as given, so later changes to that list show up in this request.
     */
    public RemoveFriendRequest(List<Removal> friends) {
        this.friends = friends;
    }

    @Override
    public String toString() {
        return "RemoveFriendRequest [friends=" + friends + "]";
    }

    /**
     * Removal is a non-static inner class, so each instance needs an enclosing
     * RemoveFriendRequest, as the int constructor below provides.
     */
    public class Removal {
        public int friendId;

        public Removal(int friendId) {
            this.friendId = friendId;
        }

        @Override
        public String toString() {
            return "Removal [friendId=" + friendId + "]";
        }
    }

    /**
     * Convenience form that builds a one-element list, e.g. friendId 42 gives friends = [Removal
     * 42].
     */
    public RemoveFriendRequest(int friendId) {
        this.friends = new ArrayList<>();
        this.friends.add(new Removal(friendId));
    }
}
