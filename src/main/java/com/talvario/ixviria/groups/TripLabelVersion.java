/*
 * Keeps two linked indexes of trip labels: for each drive id, the current label and the short user
 * id that set it, and for each short user id, the set of drive ids that user has labelled.
 * updateDriveLabelVersion writes both indexes, updateLabels applies it to a list, and the query
 * methods read from them. The object serializes to JSON through GsonHelper, declaring
 * SERIALIZABLE_TYPE for itself and RESULTSEGMENT_TYPE for the ResultSegment wrapping it.
 */
package com.talvario.ixviria.groups;

import com.talvario.ixviria.types.ResultSegment;
import com.talvario.ixviria.types.groups.SerializableToJSON;
import com.talvario.ixviria.types.groups.TripLabel;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Tracks the current trip label version of each drive, and which drives each user has labelled.
 *
 */
public class TripLabelVersion implements SerializableToJSON {

    /**
     * The label of one drive together with the short id of the user who set it.
     *
     */
    public static class VersionSpec {
        public int shortUserId;
        public TripLabel label;

        public VersionSpec(){
        }

        @Override
        public String toString(){
            return "[short_user_id: "+this.shortUserId+", label: "+this.label+"]";
        }

        public static VersionSpec make(int shortUserId, TripLabel label) {
            VersionSpec v = new VersionSpec();
            v.shortUserId = shortUserId;
            v.label = label;
            return v;
        }
    }

    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabelVersion>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabelVersion>>(){}.getType();

    /**
     * Maps a drive id to the spec of its most recent label.
     */
    public HashMap<String, VersionSpec> mVersionMap;
    /**
     * Entries are only ever added, so after another user relabels a drive, it stays in the earlier
     * user's set as well.
     */
    public HashMap<Integer, HashSet<String>> mUserLabelledDrives;

    public TripLabelVersion() {
        mVersionMap = new HashMap<String, VersionSpec>();
        mUserLabelledDrives = new HashMap<Integer, HashSet<String>>();
    }

    public VersionSpec getDriveCurrentLabelVersion(String driveId) {
        return mVersionMap.get(driveId);
    }

    /**
     * Takes the largest label version across the user's drives; versions 3, 7 and 5 give 7. It
     * reads each drive's current label, which another user may have set since. Returns null when
     * the user has no entry.
     */
    public Integer getNewestTripLabelVersion(int shortUserId) {
        Integer v = null;
        if (this.hasDriveLabels(shortUserId)) {
            for ( String driveId : mUserLabelledDrives.get(shortUserId)) {
                if (v == null || mVersionMap.get(driveId).label.version > v) {
                    v = mVersionMap.get(driveId).label.version;
                }
            }
            return v;
        }
        return null;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    public boolean hasDriveLabelVersion(String driveId) {
        return mVersionMap.containsKey(driveId);
    }

    public boolean hasDriveLabels(int shortUserId) {
        return mUserLabelledDrives.containsKey(shortUserId);
    }

    public boolean isEmpty() {
        // Emptiness is judged by the version map alone.
        return mVersionMap.isEmpty();
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    @Override
    public String toString(){
        return this.toJSONString();
    }

    public TripLabelVersion updateDriveLabelVersion(int forUserId, TripLabel withLabel) {
        // The drive id is taken from the label's own id.
        return this.updateDriveLabelVersion(withLabel.id, forUserId, withLabel);
    }

    public TripLabelVersion updateLabels(List<TripLabel> labels, int forUserId) {
        for( TripLabel _label : labels ){
            this.updateDriveLabelVersion(_label.id, forUserId, _label);
        }
        return this;
    }

    public TripLabelVersion updateDriveLabelVersion(String driveId, int fromUserId, TripLabel withLabel) {
        // update and pack this into the version map
        VersionSpec v = mVersionMap.get(driveId);
        // An existing spec is changed in place, so a VersionSpec returned earlier by
        // getDriveCurrentLabelVersion shows the new label.
        if (v == null) {
            mVersionMap.put(driveId, VersionSpec.make(fromUserId, withLabel));
        } else {
            v.shortUserId = fromUserId;
            v.label = withLabel;
        }

        // record the drive in the user map, creating the user's drive set if necessary
        HashSet<String> _driveSet = mUserLabelledDrives.get(fromUserId);
        // The user's drive set is created on first use and holds each drive id only once.
        if (_driveSet == null) {
            HashSet<String> h = new HashSet<String>();
            h.add(driveId);
            mUserLabelledDrives.put(fromUserId, h);
        } else {
            _driveSet.add(driveId);
        }

        //and finally retun this to chain
        return this;
    }

}
