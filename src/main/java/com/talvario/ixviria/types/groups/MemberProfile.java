/*
 * Represents one group member as returned by the service: id, username and a block of links, plus
 * data fetched on demand (profile fields, scores, drive links, the last drive and streaks). That
 * fetched data sits in transient fields, so Gson does not write it and parceling does not carry
 * it. The synch overloads hand each requested SynchType to a private update method. Each update
 * method asks shouldResynch, fetches through GroupManager and records the current time in
 * mLastSynchMap. mLastSynchMap holds last fetch times in milliseconds, and mMaxStaleMap holds
 * allowed ages in seconds. The Observer overloads run the same work on an IO thread and deliver
 * the result on the Android main thread.
 */
package com.talvario.ixviria.types.groups;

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

import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MemberProfile implements Selectable, Parcelable {
    /**
     * Keyed by field_name and null until PROFILE_FIELDS is synched; setProfileField reads it
     * without a null check, so profile fields must be synched before any field is set.
     */
    public transient HashMap<String,ProfileField> mFields;
    public transient ArrayList<Score> mScoreHistory;
    public transient Score mCurrentScore;
    /**
     * Only the LAST_DRIVE synch fills this, placing the latest drive at index 0; the DRIVES synch
     * fills mDriveLinks instead.
     */
    public transient ArrayList<Drive> mDrives; 
    public transient ArrayList<DriveLink> mDriveLinks = null;
    public transient UserStreaks mStreaks;
    /**
     * Type tokens returned through Selectable so Gson can deserialize a single profile or a
     * ResultSegment page of profiles.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<MemberProfile>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<MemberProfile>>() {}.getType();
    
    /**
     * Zero timestamps make every type count as stale on its first check, since any max-stale age
     * is far shorter than the time since the epoch.
     */
    public final static HashMap<SynchType, Long> INITIAL_SYNC_MAP = new HashMap<SynchType, Long>(){{
      put(SynchType.ALL, 0l);
      put(SynchType.DRIVES, 0l);
      put(SynchType.LAST_DRIVE, 0l);
      put(SynchType.SCORE_HISTORY, 0l);
      put(SynchType.PROFILE_FIELDS, 0l);
      put(SynchType.CURRENT_SCORE, 0l);  
      put(SynchType.STREAKS, 0l);    
    }};
    
    /**
     * Copied per instance so recording a fetch never alters the shared INITIAL_SYNC_MAP.
     */
    public transient HashMap<SynchType, Long> mLastSynchMap = new HashMap<SynchType, Long>(INITIAL_SYNC_MAP);
    public transient HashMap<SynchType, Long> mMaxStaleMap;
    public static final TimeUnit mStaleUnit = TimeUnit.SECONDS;
    /**
     * ALL is never fetched itself; synch expands it into every other constant.
     */
    public static enum SynchType { ALL, DRIVES, SCORE_HISTORY, PROFILE_FIELDS, CURRENT_SCORE, STREAKS, LAST_DRIVE};
    

    /**
     * Holds the URLs from the profile's "_links" object; toBundle and fromBundle use the same
     * keys, so a Link survives the parcel round trip even though two bundle keys differ from their
     * JSON names.
     */
    public static class Link {
        /* link to member profile */
        @SerializedName("detail")
        public  String detail;
        @SerializedName("self")
        public  String self;
        /* link to member's user groups */
        @SerializedName("usergroups")
        public  String usergroups;
        /* link to member's current score */
        @SerializedName("current_score")
        public  String currentScore;
        @SerializedName("score_history")
        public  String scoreHistory;
        @SerializedName("drives")
        public  String drives;
        @SerializedName("profile_fields")
        public  String profile_fields;
        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', usergroups = '%s', current_score = '%s', score_history = '%s', drives = '%s', profile_fields = '%s'}",
                    detail, self, usergroups, currentScore, scoreHistory, drives, profile_fields);
        }

        public android.os.Bundle toBundle() {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("self", self);
            bundle.putString("detail", detail);
            bundle.putString("usergroups", usergroups);  
            bundle.putString("currentScore", currentScore);
            bundle.putString("scoreHistory", scoreHistory);
            bundle.putString("drives", drives);
            bundle.putString("profile_fields", profile_fields);
            return bundle;
        }

        /**
         * Keys missing from the bundle leave the matching field null.
         */
        public static Link fromBundle(android.os.Bundle bundle) {
            Link link = new Link();
            link.self = (String) bundle.get("self");
            link.detail = (String) bundle.get("detail");
            link.usergroups = (String) bundle.get("usergroups"); 
            link.currentScore = (String) bundle.get("currentScore");
            link.scoreHistory = (String) bundle.get("scoreHistory");
            link.drives = (String) bundle.get("drives");
            link.profile_fields = (String) bundle.get("profile_fields");
            return link;
        }
    }
    
    /**
     * Builds a fresh map on each call, so changes one profile makes to its own map (as
     * setProfileField does) cannot reach other profiles. For example, 30 * 60 gives 1800 seconds,
     * which is 30 minutes once mStaleUnit converts it. ALL gets 10 seconds, but synch never looks
     * it up because it expands ALL first.
     */
    public static HashMap<SynchType, Long> getDefaultMaxStaleMap(){
    	return new HashMap<SynchType, Long>(){{
    	  put(SynchType.ALL, 10l);
    	  put(SynchType.DRIVES, 30 * 60l);//specifically long - 30 minutes
    	  put(SynchType.SCORE_HISTORY, 30 * 60l);    	  
          put(SynchType.PROFILE_FIELDS, 30 * 60l);
          put(SynchType.CURRENT_SCORE, 30 * 60l);
          put(SynchType.STREAKS, 30 * 60l);
          put(SynchType.LAST_DRIVE, 30 * 60l);
        }};
    }
    
    /* The 'id' of the member profile is the id of the user. Not the 'profileid' or whatnot */
    @SerializedName("id") public Integer id;
    
    @SerializedName("username") public String username;
    
    @SerializedName("_links") public Link links;
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads values in the same order writeToParcel writes them: id, username, then the link
     * bundle. init then resets the transient state, so a profile rebuilt from a parcel has nothing
     * cached and every type counts as stale.
     */
    private MemberProfile(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.username = in.readString();
        android.os.Bundle bundle = in.readBundle();
        if(bundle != null){
            this.links = Link.fromBundle(bundle);
        }else{
            this.links = null;
        }
        init();
    }
    
    private void init(){
      this.mMaxStaleMap = getDefaultMaxStaleMap();
      this.mLastSynchMap = new HashMap<SynchType, Long>(INITIAL_SYNC_MAP);
    }
    
    /**
     * Refreshes only profile fields, since getProfileSynchSet contains just PROFILE_FIELDS; it
     * returns this so calls can be chained.
     */
    public MemberProfile synch() throws Exception{
      synch(getProfileSynchSet());
      return this;
    }

    /**
     * When ALL is present a new set is built, leaving the caller's set unchanged. Types run in
     * HashSet iteration order. An exception stops the loop, but types already fetched keep their
     * new timestamps.
     */
    public MemberProfile synch(HashSet<SynchType> synchTypes) throws Exception {
      
      if(synchTypes.contains(SynchType.ALL)){
        synchTypes = new HashSet<MemberProfile.SynchType>();
        for(SynchType type: SynchType.values()){
          if(type != SynchType.ALL)
            synchTypes.add(type);
        }
      }
      
      for(SynchType medthod : synchTypes){
        switch(medthod){
          case DRIVES:
            updateDrives();
            break;
          case SCORE_HISTORY:
            updateScoreHistory();
            break;
          case PROFILE_FIELDS:
            updateProfileFields();
            break;
          case CURRENT_SCORE:
            updateCurrentScore();
            break;
          case STREAKS:
            updateStreaks();
            break;
          case LAST_DRIVE:
            getLastDrive();
            break;
        }
      }
          
      return this;
    }
    
    /**
     * Converts the seconds limit to milliseconds and compares it with the last fetch time. For
     * example, with a 1800-second limit, a fetch at time T is refetched once T < now − 1,800,000,
     * that is, after more than 30 minutes. A type with no max-stale entry is always refetched.
     */
    public boolean shouldResynch(SynchType aType){
      Long maxStale = mMaxStaleMap.get(aType);
      return maxStale == null || mLastSynchMap.get(aType).longValue() < System.currentTimeMillis() - mStaleUnit.toMillis(maxStale);
    }
    
    /**
     * Returns just {ALL}; synch(HashSet) expands it into every concrete type.
     */
    public static HashSet<SynchType> getAllSynchSet(){
      HashSet<SynchType> all = new HashSet<SynchType>();
      all.add(SynchType.ALL);
      return all;
    }

    public static HashSet<SynchType> getProfileSynchSet(){
      HashSet<SynchType> all = new HashSet<SynchType>();
      all.add(SynchType.PROFILE_FIELDS);
      return all;
    }

    /**
     * Prefers the detail link and falls back to self; returns null when there are no links.
     */
    @Override
    public String getSelfUrl() {
        if (links == null)
            return null;
        String result;
        result = links.detail;
        if (result != null)
            return result;
        result = links.self;
        return result;
    }

    @Override
    public String toString() {
        return String.format("{id = %d, username = '%s',  _links = %s} transients: [profile_fields = '%s', current_score = '%s', score_history = '%s', drives = '%s']",
                id, username, links, mFields, mCurrentScore, mScoreHistory, mDrives);
    }

    // Selectable implementation

    @Override
    public String toJSONString() {
        // Gson skips transient fields, so the JSON holds only id, username and _links.
        return GsonHelper.getGson().toJson(this, this.getClass());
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
    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the stored list when there is one; otherwise a new empty list that is not stored, so
     * adding to it changes nothing here.
     */
    public ArrayList<Drive> getDrives() {
      return mDrives == null ? new ArrayList<Drive>() : mDrives;
    }

    public ArrayList<DriveLink> getDriveLinks() {
        return mDriveLinks == null ? new ArrayList<DriveLink>() : mDriveLinks;
    }
    
    /**
     * Stores DriveLink objects in mDriveLinks and leaves mDrives untouched.
     */
    private void updateDrives()throws Exception {
      if(shouldResynch(SynchType.DRIVES)){
    	mDriveLinks = GroupManager.get().getAllDriveLinks(this);
    	mLastSynchMap.put(SynchType.DRIVES, System.currentTimeMillis());
      }
    }

    /**
     * When no drive comes back, mDrives is left as it was but the timestamp is still recorded, so
     * the next request waits until LAST_DRIVE is stale again.
     */
    private void getLastDrive() throws Exception {
      if(shouldResynch(SynchType.LAST_DRIVE)){
        Drive lastDrive = GroupManager.get().getLastDrive(this);
        if(lastDrive != null){          
          if(mDrives == null){
            mDrives = new ArrayList<Drive>();
            mDrives.add(lastDrive);
          }else{
            mDrives.set(0, lastDrive);
          }          
        }
        mLastSynchMap.put(SynchType.LAST_DRIVE, System.currentTimeMillis());
      }
    }

    /**
     * Replaces the whole map on each fetch; if the service returns two fields with the same
     * field_name, the later one wins. This needs links and its profile_fields URL.
     */
    private void updateProfileFields() throws Exception {
        if(shouldResynch(SynchType.PROFILE_FIELDS)){
          ArrayList<ProfileField> fields = GroupManager.get().safeGetAllSegmentData(ProfileField.RESULTSEGMENT_TYPE, links.profile_fields);
          mFields = new HashMap<String, ProfileField>();
          for(ProfileField pf : fields){
            mFields.put(pf.field_name, pf);
          }
          mLastSynchMap.put(SynchType.PROFILE_FIELDS, System.currentTimeMillis());
        }
    }

    private void updateStreaks() throws Exception {
      if(shouldResynch(SynchType.STREAKS)){
        // Builds the URL from the user id, appending the id and "streaks" to the APP_USERS
        // endpoint, rather than reading a URL from links.
        String streaksLink = GroupManager.BaseDataEndpoint.APP_USERS.buildUrl().appendPathSegment(getId()+"").appendPathSegment("streaks").build();
        mStreaks = (UserStreaks)  GroupManager.get().safeGetLinkedGroupObject(streaksLink, UserStreaks.SERIALIZABLE_TYPE);
        mLastSynchMap.put(SynchType.STREAKS, System.currentTimeMillis());
      }
    }

    private void updateScoreHistory() throws Exception {
        if(shouldResynch(SynchType.SCORE_HISTORY)){
          mScoreHistory = GroupManager.get().safeGetAllSegmentData(Score.RESULTSEGMENT_TYPE, links.scoreHistory);
          mLastSynchMap.put(SynchType.SCORE_HISTORY, System.currentTimeMillis());
        }
    }

    private void updateCurrentScore() throws Exception {
        if(shouldResynch(SynchType.CURRENT_SCORE)){
          // The single object found at the currentScore link is cast to Score.
          mCurrentScore = (Score) GroupManager.get().safeGetLinkedGroupObject(links.currentScore, Score.SERIALIZABLE_TYPE);
          mLastSynchMap.put(SynchType.CURRENT_SCORE, System.currentTimeMillis());
        }
    }

    /**
     * Looks up the field by the enum constant's name(), so the constant's spelling is the map key.
     */
    public String getField(ProfileField.DEFAULT_FIELDS_NAMES field_names) {
        return getField(field_names.name());
    }
 
    /**
     * An existing field is changed in place and sent with a PUT. A missing field is created on the
     * PROFILE_FIELDS endpoint with this user's id. Either way the object the server returns
     * replaces the map entry. If the PUT throws, the in-memory field keeps its new value and the
     * map entry is not replaced.
     */
    public MemberProfile setProfileField(ProfileField.ACCESS_TYPE  access_type, String field_name, String field_value)throws Exception{
        ProfileField modifiedProfileField = mFields.get(field_name);
        
        // If the field doesn't exist yet, create it..
        if(modifiedProfileField == null){
          ProfileField newProfileField = new ProfileField();
          newProfileField.field_value = field_value;
          newProfileField.access_type = access_type.name();
          newProfileField.field_name = field_name;
          newProfileField.user_id = id;
          ProfileField updatedField = GroupManager.get().safeCreateObject(GroupManager.BaseDataEndpoint.PROFILE_FIELDS, newProfileField);       
          mFields.put(field_name, updatedField);
         
        }else{
          modifiedProfileField.field_value = field_value;
          ProfileField updatedField = GroupManager.get().safePutObject(modifiedProfileField);
          mFields.put(field_name, updatedField);
        }
        // be sure to update profile fields regardless of their staleness
        mMaxStaleMap.put(SynchType.PROFILE_FIELDS, 0l);
        return this;
    }
    
    public MemberProfile setProfileField(ProfileField.ACCESS_TYPE  access_type, ProfileField.DEFAULT_FIELDS_NAMES field_name, String field_value) throws Exception{
      return setProfileField(access_type, field_name.name(), field_value);
    }

    public Score getCurrentScore() {
        return mCurrentScore;
    }

    public ArrayList<Score> getScoreHistory() {
        return mScoreHistory == null ? new ArrayList<Score>() : mScoreHistory;
    }

    public UserStreaks getStreaks() {
      return mStreaks;
    }
    
    public HashMap<String, ProfileField> getProfileFields(){
        return mFields;
    }

    // Parcelable Implementation
    public static final Parcelable.Creator<MemberProfile> CREATOR
            = new Parcelable.Creator<MemberProfile>() {
        @Override
        public MemberProfile createFromParcel(Parcel in) {
            return new MemberProfile(in);
        }

        @Override
        public MemberProfile[] newArray(int size) {
            return new MemberProfile[size];
        }
    };

    /**
     * Gson uses this no-argument constructor when it is present, so deserialized profiles also get
     * fresh staleness maps; the transient fields keep these initial values because Gson does not
     * write them.
     */
    public MemberProfile() {
    	init();
    }
 
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(id);
        out.writeString(username);

        android.os.Bundle bundle = null;
        if(links != null){
            bundle = links.toBundle();
        }

        out.writeBundle(bundle);
    }

    public String getFirstName() {
          return getField(ProfileField.DEFAULT_FIELDS_NAMES.first_name);
    }
    
    public String getLastName() {
      return getField(ProfileField.DEFAULT_FIELDS_NAMES.last_name);
    }

    /**
     * Makes a blocking request for user-group records that match this user's id and the family
     * group's id, and returns the first match or null when there is none.
     */
    public Relationship getMemberRelationship() throws Exception {
        Relationship result = null;
        String url = GroupManager.BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter("user_id", getId()+"").appendQueryParameter("group_id", GroupManager.get().getFamilyGroup().getId()+"").build();
        ArrayList<Relationship> relObjs =GroupManager.get().getAllSegmentData(Relationship.RESULTSEGMENT_TYPE, url);
        if(relObjs != null && relObjs.size() > 0) {
            result = relObjs.get(0);
        }
        return result;
    }
    
    public String getPhotoUrl(){
      return getField(ProfileField.DEFAULT_FIELDS_NAMES.photo_url);
    }
    
    /**
     * Asynchronously call synch on member profile
     * Results will be delivered to the observer
     * @param observer - the observer which will receive the result
     */
    public void synch(Observer<MemberProfile> observer){
      // Runs the no-argument synch, which refreshes only profile fields.
      ObservableOnSubscribe<MemberProfile> rx = new ObservableOnSubscribe<MemberProfile>() {     
        @Override
        public void subscribe(ObservableEmitter<MemberProfile> observableEmitter) {
          try {
            MemberProfile profile = synch();
            // Skips emitting when the subscriber has already disposed.
            if(!observableEmitter.isDisposed()){
              observableEmitter.onNext(profile);
              observableEmitter.onComplete();
            }
          } catch (Exception e) {
            // tryOnError returns false if the emitter was disposed in the meantime; the error then
            // goes to the global RxJava handler instead of being dropped.
            if(!observableEmitter.isDisposed())
              if(!observableEmitter.tryOnError(e))
                RxJavaPlugins.onError(e);
          }
        }
      };
      
      // The network work runs on the IO scheduler, and the observer's callbacks arrive on the
      // Android main thread.
      Observable.create(rx)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer);
    }
    
    /**
     * Asynchronously call synch on member profile with selected synch types
     * Results will be delivered to the observer
     * @param synchTypes - a set of SynchTypes to selectively update
     * @param observer - the observer which will receive the result
     */
    public void synch(final HashSet<SynchType> synchTypes, Observer<MemberProfile> observer){
      ObservableOnSubscribe<MemberProfile> rx = new ObservableOnSubscribe<MemberProfile>(){
        @Override
        public void subscribe(ObservableEmitter<MemberProfile> observableEmitter)  {
          try {
            // synchTypes is read later on the IO thread, so the caller should not change that set
            // after this call.
            MemberProfile profile = synch(synchTypes);
            if(!observableEmitter.isDisposed()){
              observableEmitter.onNext(profile);
              observableEmitter.onComplete();
            }
          } catch (Exception e) {
            if(!observableEmitter.isDisposed())
              if(!observableEmitter.tryOnError(e))
                RxJavaPlugins.onError(e);
          }
        }
      };
      
      Observable.create(rx)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer);
    }
    
    /**
     * Returns null both when fields have never been synched and when the named field is absent.
     */
    public String getField(String field_name) {
      if (mFields == null)
          return null;
      ProfileField profileField = mFields.get(field_name);
      if (profileField == null)
          return null;
      return profileField.field_value;
    }
}
