/*
 * Builds a location-only panic alert event message that the SDK's event message machinery
 * serializes to JSON with Gson and hands to its adapter. The constructor flattens an optional tag
 * summary into a MAC, a connection count and a trip count. It also copies a deque of SDK locations
 * into compact AlertLocation entries with second-resolution timestamps and float coordinates. The
 * counter, alert id and last-message flag are exposed through the EventMessage accessors. toString
 * gives a log-friendly view that shortens the alert id and counts the locations instead of
 * printing them.
 */
package com.talvario.ixviria.util.new_panic_flow;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.internal.types.EventMessage;
import com.talvario.sdk.internal.types.EventMessageAdapter;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PanicAlertLocationOnly implements EventMessage {
    @SuppressWarnings("unused")
    private static final String TAG = "PanicAlertLocationOnly";

    /**
     * Null, not an empty list, when no locations were given; otherwise it holds one entry per
     * deque element, in the deque's iteration order.
     */
    public final List<AlertLocation> locations;
    public final long phoneTs;
    public final String phoneAlertId;
    public final String tagMacAddress;
    public final int tagConnectionNumber;
    public final int tripNumber;
    public final TagConnectionStatus tagConnectionState;
    public final int counter;
    public final boolean isLastMessage;
    public final UserAction userAction;

    public enum UserAction { suppress, confirm }

    public PanicAlertLocationOnly(long phoneTs, String phoneAlertId,
                                  TagSummary tagSummary, TagConnectionStatus tagConnectionState,
                                  Deque<Location> locations, int counter, UserAction userAction, boolean isLast) {
        this.phoneTs = phoneTs;
        this.phoneAlertId = phoneAlertId;
        // Without a tag summary the MAC is null and both counts use -1 as the marker for unknown,
        // which toString then prints as is.
        if (tagSummary != null) {
            this.tagMacAddress = tagSummary.mac;
            this.tagConnectionNumber = tagSummary.tagConnectionCount;
            this.tripNumber = tagSummary.tripCount;
        } else {
            this.tagMacAddress = null;
            this.tagConnectionNumber = -1;
            this.tripNumber = -1;
        }
        this.tagConnectionState = tagConnectionState;
        this.counter = counter;
        this.isLastMessage = isLast;
        this.userAction = userAction;

        // A null deque and an empty deque both end up as a null list, which toString reports as -1
        // locations.
        if (locations == null || locations.size() == 0) {
            this.locations = null;
        } else {
            this.locations = new ArrayList<>();
            for(Location l : locations)
                this.locations.add(new AlertLocation(l));
        }
    }

    @Override
    public EventMessageAdapter getAdapter() {
        return new PanicAlertLocationOnlyAdapter();
    }

    @Override
    public int getCounter() {
        return counter;
    }

    @Override
    public String getId() {
        return phoneAlertId;
    }

    @Override
    public boolean isLast() {
        return isLastMessage;
    }

    @Override
    public String toJson() {
        Gson gson = GsonHelper.getGson();
        // Passing an explicit type token for this class makes Gson serialize the object using the
        // fields declared here.
        Type type = new TypeToken<PanicAlertLocationOnly>(){}.getType();
        return gson.toJson(this, type);
    }

    @Override
    public String toString() {
        // Locations appear only as a count, or -1 when the list is null. The alert id goes through
        // StringUtils.getShortenedString, so neither raw value reaches the log line.
        return new StringBuilder("PanicAlert{")
                .append("phoneTs=").append(phoneTs)
                .append(", tagMacAddress='").append(tagMacAddress).append('\'')
                .append(", tagConnectionNumber=").append(tagConnectionNumber)
                .append(", tripNumber=").append(tripNumber)
                .append(", userAction=").append(userAction)
                .append(", locations=").append(locations==null?"-1":locations.size())
                .append(", phoneAlertId=").append(StringUtils.getShortenedString(phoneAlertId))
                .append(", counter=").append(counter)
                .append(", isLastMessage=").append(isLastMessage)
                .append('}')
                .toString();
    }

    public static class AlertLocation {
        public final long ts;
        public final float lat;
        public final float lon;
        public final float acc;
        public final float sp;

        public AlertLocation(Location location) {
            // Integer division by 1000 drops the remainder, so an epoch of 12345678 gives ts
            // 12345. The coordinates below are cast to float, which keeps only about seven
            // significant digits.
            this.ts  = location.epoch/1000;
            this.lat = (float)location.lat;
            this.lon = (float)location.lon;
            this.acc = location.acc;
            this.sp  = location.sp;
        }

        @Override
        public String toString() {
            // Latitude and longitude print as X unless AppConfiguration reports location logging
            // enabled, while speed and accuracy are always printed.
            return new StringBuilder("AlertLocation{")
                    .append("ts=").append(ts)
                    .append(", lat=").append(AppConfiguration.isLocationLoggingEnabled()?lat:"X")
                    .append(", lon=").append(AppConfiguration.isLocationLoggingEnabled()?lon:"X")
                    .append(", sp=").append(sp)
                    .append(", acc=").append(acc)
                    .append('}')
                    .toString();
        }
    }
}
