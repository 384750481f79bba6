/*
 * Represents a group that Gson fills from JSON, including links to its detail, creator and
 * membership resources. synch() fetches the member relationships and the creator profile through
 * GroupManager when the stored sync stamp is older than the staleness window. The Observer
 * overload runs that fetch on the io scheduler and delivers the result on the Android main thread.
 * Parceling carries only the ids, the name, the type, both dates as epoch millis and the links as
 * a Bundle. Invitation fields and the transient sync state are not carried through a parcel.
 */
package com.talvario.ixviria.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Group implements Selectable, Parcelable {

    /**
     * The TypeToken subclasses keep the generic types, including ResultSegment<Group>, available
     * at runtime for Gson parsing.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Group>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Group>>(){}.getType();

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

    @Override
    public String toString() {
        return String.format("{id = %d, group_name = '%s', group_type = %s, create_user_id = %d, created_date = '%s', last_modified_date = '%s', invitation_code='%s', invitation_code_usage_count_left = %s, invitation_code_expiration_date = %s, _links = %s}",
                id, groupName, group_type, creatorUserId, createdDate, lastModifiedDate, invitationCode, invitationCodeUsageCount, invitationCodeExpiration, links);
    }

    @Override
    public String getSelfUrl() {
        // Prefers the detail link over self; returns null when links is absent, and self when
        // detail is null.
        return links != null ? (links.detail != null ? links.detail : links.self) : null;
    }

    public enum GroupType {
        FAMILY
    }

    @SerializedName("make_invitation_code")
    public Boolean makeInvitationCode;

    @SerializedName ("id")
    public Integer id;
    @SerializedName ("create_user_id")
    public Integer creatorUserId;
    @SerializedName ("group_name")
    public String groupName;
    @SerializedName ("group_type")
    public String group_type;
    @SerializedName ("created_date")
    public Date createdDate;
    @SerializedName ("last_modified_date")
    public Date lastModifiedDate;
    public static class Link {
        @SerializedName ("detail")
        public String detail;
        @SerializedName ("self")
        public String self;
        @SerializedName ("create_user")
        public String creator_user;
        @SerializedName ("memberships")
        public String memberships;

        /**
         * Reads the same four keys that toBundle writes; any key that is missing gives a null
         * field. The key "creator_user" differs from the JSON name "create_user".
         */
        public static Link fromBundle(Bundle bundle) {
            Link l=new Link();
            l.self=(String) bundle.get("self");
            l.detail=(String) bundle.get("detail");
            l.creator_user=(String) bundle.get("creator_user");
            l.memberships=(String) bundle.get("memberships");
            return l;
        }
        public Bundle toBundle() {
            Bundle b=new Bundle();
            b.putString("self",self);
            b.putString("detail",detail);
            b.putString("creator_user",creator_user);
            b.putString("memberships",memberships);
            return b;
        }
        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', create_user = '%s', memberships = '%s'}",detail,self,creator_user,memberships);
        }
    }

    @SerializedName ("_links")
    public Link links;
    @SerializedName ("invitation_code_usage_count_left")
    public Integer invitationCodeUsageCount;
    @SerializedName ("invitation_code_expiration_date")
    public Date invitationCodeExpiration;
    @SerializedName ("invitation_code")
    public String invitationCode;

    @Override
    public int getId() {
        return id;
    }
    /**
     * Transient state is filled only by the update methods and synch; Gson ignores it and it is
     * not written to a parcel.
     */
    public transient MemberProfile mCreatorProfile;
    public transient ArrayList<Relationship> memberRelationships;


    /**
     * Epoch millis of the last completed synch(); 0 means the group has never synched.
     */
    public transient long mLastSynchMilli = 0;

    public MemberProfile getCreatorsProfile() {
        return mCreatorProfile;
    }

    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }
    /**
     * Checks that the stored epoch-millis stamp lies within the amount, converted to millis, before
     * now. For example, MINUTES with 5 gives 300000.
     */
    public boolean hasSynched(TimeUnit u,int amount) {
        long staleness=u.toMillis(amount);
        return mLastSynchMilli > System.currentTimeMillis() - staleness;
    }

    /**
     * Returns null unless the code, the expiration and the usage count are all present. Otherwise
     * it returns true when the expiration has passed or fewer than 1 use is left; for example, a
     * count of 0 gives true even with a future expiration.
     */
    public Boolean isInvitationCodeExpired() {
        return ((invitationCode==null) || invitationCodeExpiration == null || invitationCodeUsageCount == null) ?
                null : (invitationCodeExpiration.getTime() < System.currentTimeMillis() || invitationCodeUsageCount < 1);
    }

    public void updateCreatorProfile() throws Exception {
        // links must be non-null, or this throws before any request is made; the profile is
        // replaced only when the call returns.
        mCreatorProfile = (MemberProfile) GroupManager.get().safeGetLinkedGroupObject(links.creator_user, MemberProfile.SERIALIZABLE_TYPE);
    }

    public ArrayList<Relationship> getMemberRelationships() {
        return memberRelationships;
    }

    public void updateMemberRelationships() throws Exception {
        // Also needs a non-null links, and it replaces the whole list with the data gathered from
        // every segment of the memberships link.
        memberRelationships = GroupManager.get().safeGetAllSegmentData(Relationship.RESULTSEGMENT_TYPE, links.memberships);
    }


    public Group synch() throws  Exception {

        // Refreshes only when the last stamp is older than 1200 units of MemberProfile.mStaleUnit;
        // with a unit of seconds, that is 1200000 ms, or 20 minutes. The stamp is set only after
        // both updates succeed, so if either one throws, the next call tries again.
        if (System.currentTimeMillis() - MemberProfile.mStaleUnit.toMillis(1200L) > mLastSynchMilli) {
            updateMemberRelationships();
            updateCreatorProfile();
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Runs the blocking synch() inside an Observable. The isDisposed checks stop it from emitting
     * a value, completion or an error to a subscriber that has already been disposed.
     */
    public void synch(Observer<Group> observer) {
        Observable  o=Observable.create(new ObservableOnSubscribe<Group>() {
            @Override
            public void subscribe(ObservableEmitter<Group> e) {
                try {
                    Group group = synch();
                    if (!e.isDisposed()) {
                        e.onNext(group);
                        e.onComplete();
                    }
                } catch (Exception e2) {
                    if (!e.isDisposed()) {
                        e.onError(e2);
                    }
                }
            }
        });
        // subscribeOn moves the fetch onto an io thread, and observeOn delivers onNext, onComplete
        // and onError on the main thread.
        o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }


    /**
     * Gson uses this no-arg constructor when parsing a group.
     */
    public Group() {

    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {

        // The fields are written in a fixed order that the Parcel constructor must read back in
        // exactly the same order.
        out.writeValue(id);
        out.writeValue(creatorUserId);
        out.writeValue(groupName);
        out.writeValue(group_type);
        // Dates go out as boxed Long millis or null, and writeValue records the null itself.
        out.writeValue(createdDate!=null?createdDate.getTime():null);
        out.writeValue(lastModifiedDate!=null?lastModifiedDate.getTime():null);

        Bundle b=null;
        if(links!=null)
        b=links.toBundle();
        // A null bundle is written when there are no links, and readBundle then returns null on
        // the other side.
        out.writeBundle(b);
    }

    /**
     * Android uses this CREATOR to rebuild groups and arrays of groups from a parcel.
     */
    public static final Creator<Group> CREATOR
            = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    private Group(Parcel in) {

        // Only boxed numbers, Strings and Longs are read, and these are all platform types.
        ClassLoader cl=Integer.class.getClassLoader();


            id=(Integer) in.readValue(cl);
            creatorUserId =(Integer) in.readValue(cl);
            groupName=(String) in.readValue(cl);
            group_type=(String) in.readValue(cl);
            Long created=(Long) in.readValue(cl);
            if(created==null)
                createdDate=null;
            else
                createdDate=new Date(created);
            // The created variable is reused to read the last-modified millis, which come second
            // in the write order.
            created=(Long)in.readValue(cl);
            if(created==null) {
                lastModifiedDate = null;
            } else {
                lastModifiedDate = new Date(created);
            }
            // A missing bundle leaves links null, so getSelfUrl returns null and the update
            // methods throw on the rebuilt group.
            Bundle b=in.readBundle();
            if(b!=null) {
                links = Link.fromBundle(b);
            } else {
                links=null;
            }
    }
}
