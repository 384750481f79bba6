/*
 * Holds six mutable string fields, all set by one constructor, with toString listing each by name
 * and printing null fields as null.
 */
package com.talvario.sdk.types;

@SuppressWarnings("DeserializeAllFields")
public class FriendFacebookText {
    public String to;
    public String name;
    public String description;
    public String picture;
    public String caption;
    public String link;

    /**
     * Each argument goes into the field of the same name with no checks, so a null argument leaves
     * that field null.
     */
    public FriendFacebookText(String to, String name, String description, String picture,
                              String caption, String link) {
        this.to = to;
        this.name = name;
        this.description = description;
        this.picture = picture;
        this.caption = caption;
        this.link = link;
    }

    @Override
    public String toString() {
        return "FriendFacebookText [to=" + to + ", name=" + name
                + ", description=" + description + ", picture=" + picture
                + ", caption=" + caption + ", link=" + link + "]";
    }
}
