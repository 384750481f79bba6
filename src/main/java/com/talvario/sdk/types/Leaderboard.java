/*
 * Serializable leaderboard response: a list of categories, each with display flags, its top users
 * and the current user's rank. TopUser extends UserRank, adding fields for whether the entry is
 * you, a friend id, a photo and badges.
 */
package com.talvario.sdk.types;


import java.util.List;

public class Leaderboard extends AppServerResponse implements java.io.Serializable
{
    public List<Category> categories;

    /**
     * Non-static inner classes carry a hidden reference to their Leaderboard, so serializing a
     * Category also writes the enclosing Leaderboard.
     */
    public class Category implements java.io.Serializable
    {
        public String title;
        public String navLabel;
        public String description;
        /**
         * Boxed Booleans stay null when unset, so unboxing them directly can throw.
         */
        public Boolean displayStateColumn;
        public Boolean displayInviteFriends;
        public Boolean hideUserExpansion;
        public List<TopUser> topUsers;
        public UserRank userRank;
        /**
         * The number of people ranked in this category, shown when displayCount is true.
         */
        public Integer count;
        public Boolean displayCount;
    }

    public class UserRank implements java.io.Serializable
    {
        /**
         * Rank and score are kept as strings, not numbers.
         */
        public String rank;
        public String name;
        public String score;
        public String state;
        public Float distance;
        public String description;

        @Override
        public String toString()
        {
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Inherits UserRank's toString, so isYou, friendId, photoUrl and badges do not appear in it.
     */
    public class TopUser extends UserRank
    {
        public Boolean isYou;
        /**
         * Set for the user's friends (the id to remove them by); 0 for everyone else.
         */
        public int friendId;
        public String photoUrl;
        public List<Badge> badges;
    }
}
