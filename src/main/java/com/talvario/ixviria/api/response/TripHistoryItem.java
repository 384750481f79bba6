/*
 * One recorded trip: start and end times and locations, distance, identifiers and its event
 * history. Address is a non-static inner class, so Java serializes it together with its enclosing
 * TripHistoryItem, which also implements Serializable.
 */
package com.talvario.ixviria.api.response;

import java.io.Serializable;
import java.util.List;

public class TripHistoryItem implements Serializable {

    public Address endLocation;
    public String endTime;
    public List<EventHistoryItem> eventHistory;
    public Address startLocation;
    public String startTime;
    public int tripCd;
    public double tripDistance;
    public String tripId;
    public String tripNo;

    public class Address implements Serializable {
        public String addressLine1;
        public String addressLine2;
        public String locationDescr;
        public double locationLat;
        public double locationLong;
        public String postalCode;
        public String suburb;
    }
}
