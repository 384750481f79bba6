/*
 * Models a user's membership in a group, filled by Gson from JSON and passed between Android
 * components as a Parcelable. Besides the serialized fields it keeps transient state: the related
 * group and member profile, and the time they were last fetched. These are fetched through
 * GroupManager from the group and user link URLs. synch() refetches both only when that time is
 * older than the staleness window, and the observer overload does the same work on an I/O thread
 * and delivers on the main thread. Equality and hashing compare toString() text, so only
 * serialized fields count.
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
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Relationship implements Selectable, Parcelable {
    /**
     * Gson type tokens for deserializing a single Relationship or a ResultSegment page of them
     * without losing generic type information.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Relationship>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Relationship>>() {
    }.getType();

    @SerializedName("id")
    public Integer id;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("group_id")
    public Integer groupId;
    @SerializedName("membership_status")
    public MembershipStatus membershipStatus;
    @SerializedName("created_date")
    public Date createdDate;
    @SerializedName("last_modified_date")
    public Date lastModifiedDate;
    @SerializedName("invitation_code")
    public String invitationCode;

    /**
     * synch() reads the group and user URLs; getSelfUrl() reads detail and self.
     */
    @SerializedName("_links")
    public Link links;

    /**
     * Epoch milliseconds of the last completed synch(), where 0 means never synched. It is neither
     * serialized nor parceled, so a relationship rebuilt from JSON or a Parcel starts unsynched.
     */
    public transient long mLastSynchMilli = 0;
    public transient Group mRelatedGroup = null;
    public transient MemberProfile mRelatedProfile;
    public final TimeUnit mMaxStaleUnit = MemberProfile.mStaleUnit;
    /**
     * Staleness window as an amount of mMaxStaleUnit, taken from MemberProfile's default for
     * PROFILE_FIELDS. It is declared after mMaxStaleUnit, which shouldSynch() pairs with it.
     */
    public transient long mMaxStaleSeconds = getMaxStateTime();

    public Relationship() {
    }

    private long getMaxStateTime()
    {
        return MemberProfile.getDefaultMaxStaleMap().get(MemberProfile.SynchType.PROFILE_FIELDS);
    }

    public enum MembershipStatus {
        ADMIN, MEMBER, INVITE_PENDING, JOIN_PENDING
    }

    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("detail")
        public String detail;
        @SerializedName("group")
        public String group;
        @SerializedName("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', group = '%s', user = '%s'}",
                    detail, self, group, user);
        }

        /**
         * Reads the four keys that toBundle() writes; a key absent from the bundle leaves that URL
         * null.
         */
        public static Link fromBundle(Bundle bundle) {
            Link link = new Link();
            link.self = (String) bundle.get("self");
            link.detail = (String) bundle.get("detail");
            link.group = (String) bundle.get("group");
            link.user = (String) bundle.get("user");
            return link;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("self", self);
            bundle.putString("detail", detail);
            bundle.putString("group", group);
            bundle.putString("user", user);
            return bundle;
        }
    }

    @Override
    public String toString() {
        // Lists every serialized field. equals() and hashCode() depend on this exact text, so
        // editing the format changes equality.
        return String.format("{id = %d, user_id = %d, group_id = %d, membership_status = %s, " +
                        "created_date = %s, last_modified_date = %s, invitation_code = %s, _links = %s}",
                id, userId, groupId, membershipStatus, createdDate, lastModifiedDate,
                invitationCode, links);
    }

    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }

    /**
     * True when the last sync lies inside the window ending now. For example, MINUTES and 5 mean
     * synched within the last 300000 ms.
     */
    public boolean hasSynched(TimeUnit unit, int timevalue) {
        return mLastSynchMilli > System.currentTimeMillis() - unit.toMillis(timevalue);
    }

    public long getLastSynchTime() {
        return mLastSynchMilli;
    }

    public MemberProfile getRelatedProfile() {
        return mRelatedProfile;
    }

    public Group getRelatedGroup() {
        return mRelatedGroup;
    }

    private boolean shouldSynch() {
        // Stale once the last sync is older than the window. With a window of 300 seconds, a sync
        // at time T is redone once now passes T + 300000 ms. A never-synched value of 0 counts as
        // stale.
        return (System.currentTimeMillis() - this.mMaxStaleUnit.toMillis(this.mMaxStaleSeconds)) > mLastSynchMilli;
    }

    public Relationship synch() throws Exception {
        // The profile is fetched before the group. If either fetch throws, the timestamp stays
        // unchanged so the next call retries, though a profile fetched first may already have been
        // replaced.
        if (shouldSynch()) {
            updateRelatedProfile();
            updateRelatedGroup();
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Runs synch() on the RxJava io scheduler and delivers the one result, or the error, to the
     * observer on the Android main thread. Nothing is returned, so cancelling works only through
     * the Disposable handed to the observer's onSubscribe.
     */
    public void synch(Observer<Relationship> observer) {
        Observable<Relationship> observable = Observable.create (
            new ObservableOnSubscribe<Relationship>() {
                @Override
                public void subscribe(ObservableEmitter<Relationship> emitter) {
                    Relationship result = null;
                    try {
                        result = Relationship.this.synch();
                        if (!emitter.isDisposed()) {
                            emitter.onNext(result);
                            emitter.onComplete();
                        }
                    } catch (Exception e)
                    {
                        // Errors arriving after disposal are dropped. RxJavaPlugins receives the
                        // error only when tryOnError refuses it.
                        if (!emitter.isDisposed() && !emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    }
                }
            }
        );
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void updateRelatedGroup() throws Exception {
        // Requires links to be non-null; otherwise this throws NullPointerException, which synch()
        // passes on to its caller.
        mRelatedGroup = (Group)GroupManager.get().safeGetLinkedGroupObject(this.links.group, Group.SERIALIZABLE_TYPE);
    }

    private void updateRelatedProfile() throws Exception {
        this.mRelatedProfile = (MemberProfile)GroupManager.get().safeGetLinkedGroupObject(this.links.user, MemberProfile.SERIALIZABLE_TYPE);
    }

    @Override
    public String getSelfUrl() {
        // Prefers the detail URL and falls back to self. Returns null when both are missing or
        // links itself is null.
        if (this.links != null) {
            if (this.links.detail != null) {
                return this.links.detail;
            } else if (this.links.self != null) {
                return this.links.self;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getId() {
        // Unboxes id, so calling this before id is set throws NullPointerException.
        return this.id;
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Relationship(Parcel). writeValue keeps
        // nulls; the enum travels as its name and the dates as epoch milliseconds. Transient sync
        // state is not written.
        dest.writeValue(id);
        dest.writeValue(userId);
        dest.writeValue(groupId);
        dest.writeValue(membershipStatus != null ? membershipStatus.name() : null);
        dest.writeValue(createdDate != null ? createdDate.getTime() : null);
        dest.writeValue(lastModifiedDate != null ? lastModifiedDate.getTime() : null);
        dest.writeString(invitationCode);
        dest.writeBundle(links != null ? links.toBundle() : null);
    }

    @Override
    public int hashCode() {
        // Hashes the toString() text, which keeps it consistent with equals(); the transient
        // related group, profile and sync time do not take part.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Requires an exact class match, so a subclass instance never equals a plain Relationship.
        boolean isEqual = object != null && object.getClass() == this.getClass();
        if (isEqual) {
            Relationship other = (Relationship)object;
            isEqual = toString().equals(other.toString());
        }
        return isEqual;
    }

    @Override
    public String toJSONString() {
        // Serializes by runtime class, so a subclass's extra fields are included. Gson by default
        // skips transient fields.
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    /**
     * Reads values back in the order writeToParcel wrote them. Field initializers still run here,
     * so mMaxStaleSeconds is recomputed and mLastSynchMilli starts at 0.
     */
    private Relationship(Parcel in) {
        ClassLoader integerClassLoader = Integer.class.getClassLoader();
        ClassLoader longClassLoader = Long.class.getClassLoader();
        id = (Integer)in.readValue(integerClassLoader);
        userId = (Integer)in.readValue(integerClassLoader);
        groupId = (Integer)in.readValue(integerClassLoader);
        String statusName = (String)in.readValue(integerClassLoader);
        // valueOf throws IllegalArgumentException for a name that is not a MembershipStatus
        // constant.
        membershipStatus = statusName == null ? null : MembershipStatus.valueOf(statusName);
        Long createdLong = (Long)in.readValue(longClassLoader);
        createdDate = createdLong == null ? null : new Date(createdLong);
        Long modifiedLong = (Long)in.readValue(longClassLoader);
        lastModifiedDate = modifiedLong == null ? null : new Date(modifiedLong);
        invitationCode = in.readString();
        Bundle linkBundle = in.readBundle();
        if (linkBundle != null) {
            links = Link.fromBundle(linkBundle);
        } else {
            links = null;
        }
    }

    /**
     * Parcelable requires this; Android uses it to rebuild single instances and typed arrays.
     */
    public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>() {
        @Override
        public Relationship createFromParcel(Parcel source) {
            return new Relationship(source);
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
}
