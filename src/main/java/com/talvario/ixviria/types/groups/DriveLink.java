package com.talvario.ixviria.types.groups;

import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * One entry of the drives list (/api/v1/drives/): the links to a drive, which GroupManager then
 * fetches as a Drive.
 */
public class DriveLink implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();

    @SerializedName("_links")
    public Link links;

    public static class Link {
        @SerializedName("detail")
        public String detail;
        @SerializedName("self")
        public String self;
    }

    /**
     * The drive's URL, preferring the detail link over self as the other group types do. Null
     * when no links were received.
     */
    public String getLinkedDriveUrl() {
        return links != null ? (links.detail != null ? links.detail : links.self) : null;
    }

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
}
