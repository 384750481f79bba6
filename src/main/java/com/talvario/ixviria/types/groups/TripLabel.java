/*
 * Describes the label a user puts on a trip: the transport mode, whether the trip was for
 * business, and a note. Gson serializes it singly or inside a ResultSegment, and its four-argument
 * constructor builds one locally.
 */
package com.talvario.ixviria.types.groups;

import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class TripLabel implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabel>() {
    }.getType();

    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabel>>() {
    }.getType();

    /**
     * Comes only from server data; neither constructor sets it or links.
     */
    public Integer version;

    /**
     * A String, unlike the Integer ids on Relationship and Score.
     */
    public String id;

    public UserTransportationMode userTransportationMode;
    public Boolean business;
    public String businessNote;

    /**
     * This Link carries only the self and detail URLs, unlike Relationship.Link.
     */
    @SerializedName("_links")
    public Link links;

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    /**
     * Leaves every field null, for Gson to fill.
     */
    public TripLabel() {
    }

    /**
     * Sets the user-editable fields and leaves version and links null, as for a label not yet
     * returned by the server.
     */
    public TripLabel(String id, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.id = id;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        // Prints every field for debugging; links prints through Link.toString(), or as null.
        return new StringBuilder()
                .append("TripLabel [version = ")
                .append(version)
                .append(", id=")
                .append(id)
                .append(", userTransportationMode=")
                .append(userTransportationMode)
                .append(", business=")
                .append(business)
                .append(", businessNote=")
                .append(businessNote)
                .append(", links = ")
                .append(links)
                .append("]")
                .toString();
    }

    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("detail")
        public String detail;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}",
                    detail, self);
        }
    }
}
