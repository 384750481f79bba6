/*
 * Pairs a user id with that user's StreakSet and the self and user link URLs, as Gson deserializes
 * them. toString() nests the StreakSet and Link text for logging.
 */
package com.talvario.ixviria.types.groups;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UserStreaks {
    public static Type SERIALIZABLE_TYPE = new TypeToken<UserStreaks>() {
    }.getType();

    public Integer user_id;
    /**
     * May be null when the response omits it; toString() then prints null.
     */
    public StreakSet streaks;

    @SerializedName("_links")
    public Link links;

    @Override
    public String toString() {
        return String.format("{user_id = %s, streaks = %s, links = %s}", user_id, streaks, links);
    }

    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ self = '%s', user = '%s'}",
                    self, user);
        }
    }

}
