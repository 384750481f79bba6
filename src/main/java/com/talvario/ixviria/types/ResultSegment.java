/*
 * Generic page of a list response, mapped by Gson from count, next, previous, results and _links;
 * T is the result type.
 */
package com.talvario.ixviria.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultSegment<T> {

    @SerializedName("count")
    public int count;

    @SerializedName("next")
    public String next;

    @SerializedName("previous")
    public String previous;

    @SerializedName("results")
    public List<T> results;

    @SerializedName("_links")
    public Link links;

    @Override
    public String toString() {
        // A null next or previous prints as 'null' inside the quotes, since %s formats null as
        // null.
        return String.format("{count = %d, next = '%s', previous = '%s', results = %s, _links = %s}",
                count, next, previous, results, links);
    }

    public static class Link {
        @SerializedName("self")
        public String self;

        @Override
        public String toString() {
            return String.format("{ self = '%s'}", self);
        }
    }
}
