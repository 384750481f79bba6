/*
 * Holds an invitation to join a group: the Relationship behind it plus the group name, the
 * inviter's display name and the inviter's photo URL, and it can be passed between Android
 * components as a Parcelable. accept marks the relationship MEMBER and sends it through
 * GroupManager.putObject. reject deletes the relationship by id from the USER_GROUPS endpoint.
 * Both report back through the supplied Observer. Equality and hashing are built on toString,
 * which covers all four fields.
 */
package com.talvario.ixviria.groups;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.ixviria.types.groups.Group;
import com.talvario.ixviria.types.groups.MemberProfile;
import com.talvario.ixviria.types.groups.Relationship;

import io.reactivex.Observer;

/**
 * Class encapsulation a relationship and additional ui/display
 * related text fields for rendering a notification inform a user
 * of an invitation from another to join group
 */

public class Invitation implements android.os.Parcelable {
    /**
     * The inviting {@link Relationship}
     */
    public Relationship mRelation;

    /**
     * Group the user is invited to join
     */
    public String mGroup;

    /**
     * Display name of the inviting user
     */
    public String mDisplayName;

    /**
     * Photo Url for the Inviting User (if available)
     */
    public String mProfilePhotoUrl;

    /**
     * Android uses this creator to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };

    public Invitation(String group, String displayName, String profilePhotoUrl, Relationship relation){
        this.mRelation = relation;
        this.mGroup = group;
        this.mDisplayName = displayName;
        this.mProfilePhotoUrl = profilePhotoUrl;
    }

    private Invitation(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: relationship, group,
        // display name, photo URL.
        this.mRelation = (Relationship) in.readValue(null);
        this.mGroup = in.readString();
        this.mDisplayName = in.readString();
        this.mProfilePhotoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.mRelation);
        dest.writeString(this.mGroup);
        dest.writeString(this.mDisplayName);
        dest.writeString(this.mProfilePhotoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the classes match exactly and the formatted strings are identical, so
        // any difference in a field, including the Relationship's own toString, breaks equality.
        return o != null && o.getClass() == this.getClass() &&
            this.toString().equals(((Invitation) o).toString());
    }

    @Override
    public int hashCode() {
        // Uses the same string as equals, which keeps equal objects' hash codes equal.
        return toString().hashCode();
    }

    public void accept(Observer<Relationship> callback){
        // The held relationship is changed to MEMBER before the request is sent, so this object
        // shows MEMBER whatever the callback later reports.
        this.mRelation.membershipStatus = Relationship.MembershipStatus.MEMBER;
        GroupManager.get().putObject(this.mRelation, callback);
    }

    @Override
    public String toString(){
        return String.format("{group_joining:'%s', inviter:'%s', inviter_photo:'%s', invitation: %s}",
            this.mGroup, this.mDisplayName,this.mProfilePhotoUrl, this.mRelation);
    }

    public Group getGroupToJoin(){
        // The group comes from the relationship, not from the mGroup name string.
        return this.mRelation.getRelatedGroup();
    }

    public String getInviterName(){
        return this.mDisplayName;
    }

    /**
     * The inviter's profile is taken from the group creator's profile.
     */
    public MemberProfile getInviterProfile(){
        return getGroupToJoin().getCreatorsProfile();
    }

    public String getNameOfGroup(){
        return this.mGroup;
    }

    public String getPhotoUrl(){
        return this.mProfilePhotoUrl;
    }

    public void reject(Observer<Integer> callback){
        GroupManager.get().deleteObject(
            GroupManager.BaseDataEndpoint.USER_GROUPS, this.mRelation.getId(), callback
        );
    }
}
