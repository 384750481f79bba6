/*
 * Manages the signed-in user's family group against a REST service, and keeps what it fetches in
 * memory. Synchronous methods block while PassThruRequester talks to the service, and Gson decodes
 * each reply. The async overloads run those same methods in RxJava on the io scheduler and deliver
 * results on the Android main thread. The methods whose names start with safe run them on a new
 * thread and block on an ObserverFuture. The shared state includes me, myFamilyGroup, mFamily,
 * mInvitations, the trip label versions and a URL-keyed object cache. A synch call must run first,
 * because it loads me and the labels that many other methods dereference. Paged results are walked
 * by following each ResultSegment's next URL until it is null.
 */
package com.talvario.ixviria.groups;

import android.content.Context;
import android.location.Geocoder;
import android.os.Looper;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppPrefs;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.types.ResultSegment;
import com.talvario.ixviria.types.groups.Drive;
import com.talvario.ixviria.types.groups.DriveLink;
import com.talvario.ixviria.types.groups.Group;
import com.talvario.ixviria.types.groups.MemberProfile;
import com.talvario.ixviria.types.groups.ProfileField;
import com.talvario.ixviria.types.groups.Relationship;
import com.talvario.ixviria.types.groups.Selectable;
import com.talvario.ixviria.types.groups.SerializableToJSON;
import com.talvario.ixviria.types.groups.TripLabel;
import com.talvario.ixviria.util.FrontendUtilities;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This manager encapsulates the interactions with the family and groups service. CRUD style operations
 * can be directly accessed from this manager, and the retrieved objects are cached here.
 */
public class GroupManager {

    public static final String PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY = "PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY";
    /**
     * Key under which the trip label versions are stored as one JSON string in Sp preferences.
     * loadTripLabels reads it, and synchDriveLabels rewrites it only when a label actually
     * changed.
     */
    public static final String PREF_TRIP_LABELS_KEY = "PREF_TRIP_LABELS";
    public static final String TAG = "GroupManager";

    public static final boolean FORCE_TRAILING_SLASH = true;

    // object does not exist
    public static final int OBJECT_NOT_EXISTS_ERROR = 404;

    // Query parameters that ask the service for a fresh result instead of a cached one
    public static final HashMap<String, String> NO_CACHE_PARAMS = new HashMap<String, String>() {{
        // searchDataSegment merges this map into a spec's own parameter map when the spec asks for
        // fresh data, and testGroupExists sends it as its query map directly. The map is a shared
        // static instance, so entries added to it would reach every later request that uses it.
        put("cache-control", "max-age=1");
    }};

    /**
     * Performs every HTTP call made here. Its synchronous responses expose httpCode, the body text
     * in response, and an isCached flag that the cache logic below relies on.
     */
    public PassThruRequester mPassRequestor;
    public Model mModel;

    /**
     * When false, create hands back the existing instance. When true, each create call builds a
     * new manager, and that new manager is what get returns from then on.
     */
    public static boolean ALLOW_MULTI_INSTANCE = false;

    // Clear the HTTP cache entirely on creation
    public static boolean CLEAR_HTTP_CACHE_ON_CREATION = false;

    /**
     * The singleton that create assigns and get returns.
     */
    private static GroupManager mManager;
    public Context mAppContext;

    /**
     * Built once by getGson in the constructor. Every response body this manager decodes goes
     * through it.
     */
    public Gson mGson;

    /**
     * The signed-in user's profile. It is null until the first synch fetches appusers/me, and
     * clearGroupFamilyData sets it back to null. Many methods dereference it directly, so they
     * need a completed synch first.
     */
    public MemberProfile me;
    /**
     * Null means the user has no family group, and isAdministratorP then returns false.
     * synchAllInvitations, synchFamily, createAFamily, joinGroupByInvitation and getInvitationCode
     * each replace it.
     */
    public Group myFamilyGroup;        // GroupType.FAMILY

    // When true, every selectable item of a result segment is pulled again from its own url
    public boolean mPullEachResultSegmentItemP = true;

    /**
     * Wall-clock milliseconds at which the last synch finished without throwing. It stays 0 until
     * then.
     */
    public long mLastSynchMilli = 0;
    /**
     * synchFamily replaces this with a new list, so a reference obtained earlier from getFamily
     * stops tracking later synchs. leaveCurrentGroup and clearGroupFamilyData clear it in place.
     */
    public ArrayList<MemberProfile> mFamily = new ArrayList<>();
    /**
     * Decoded objects keyed by the exact URL string used to fetch or store them.
     * getLinkedGroupObject and getObject hand back the stored instance when the HTTP layer reports
     * a cached response, so callers can receive the same object repeatedly.
     */
    public HashMap<String, Object> mResultObjectCache = new HashMap<>();
    /**
     * Null until the first INVITATIONS synch. After that it holds the pending family invitations
     * in ascending group id order.
     */
    public ArrayList<Invitation> mInvitations;
    /**
     * Set by notifyGroupStatusChanged. The next invitations or family synch passes it as
     * forceFresh, which adds the no-cache parameter, and then resets it while still holding
     * mStatusSynch.
     */
    public boolean mFamilyStatusChangedP = false;
    /**
     * Retention window for drives, read from preferences in the constructor. The cutoff used by
     * getAllDrives, getLastDrive and isOutsideTripPeriod is now minus 24 times this many hours;
     * for 30 that is 720 hours back.
     */
    public int mNumDaysToKeepDrives = 30;
    /**
     * Set true by createAFamily, and by synchAllInvitations when the user created the family.
     * isAdministratorP does not read this flag; it compares ids itself.
     */
    public boolean mIsAdministratorOfFamilyP = false;
    /**
     * When true, synchFamily also lists members whose invitation is still pending. Those members
     * get only their profile fields synched.
     */
    public boolean mIncludeInvitedMembersP = false;

    // guards the family status flags
    public Object mStatusSynch = new Object();
    /**
     * Created with the default locale. It is exposed only through getGeocode.
     */
    public Geocoder mGeocoder;
    /**
     * Null until synch calls loadCachedDriveLabelsIfNecessary, and reset to null on deregistration
     * so the next synch reloads it. getAllDriveLinks, getMemberDriveEffectiveLabel and
     * synchDriveLabels dereference it, so they need a synch first.
     */
    public TripLabelVersion mTripLabelVersions = null;

    /**
     * Five core threads. postWork submits to it, and tasks beyond five wait in the executor's
     * queue.
     */
    public ThreadPoolExecutor mWorkExecutor = new ScheduledThreadPoolExecutor(5);

    public GroupManager(Model model, Context appContext) {
        mModel = model;
        mAppContext = appContext.getApplicationContext();
        mGson = getGson();
        mPassRequestor = new PassThruRequester(mAppContext);

        if (CLEAR_HTTP_CACHE_ON_CREATION) {
            try {
                mPassRequestor.clearHttpCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reads the retention days from the number_days_to_keep_trip preference, falling back to
        // 30.
        mNumDaysToKeepDrives = Sp.getPreferenceAsPositiveInteger(Sp.get(mAppContext), 30, "number_days_to_keep_trip", "30");
        mGeocoder = new Geocoder(mAppContext, Locale.getDefault());
        // A second instance created while ALLOW_MULTI_INSTANCE is set registers too, so every
        // instance built receives bus events.
        BusProvider.getInstance().register(this);
    }

    /**
     * The expected success code comes from the request method itself. Any other code raises
     * GroupException carrying the code and body. On success the same response is returned, so
     * callers can wrap synchronousRequest inline.
     */
    private PassThruRequester.SynchronousResponse checkRequestResponse(PassThruRequester.REQUEST_METHOD expectResponse,
                                                                       PassThruRequester.SynchronousResponse response)
            throws GroupException {
        if (response.httpCode != expectResponse.getSuccessHttpResponseCode()) {
            // unpack the error
            throw new GroupException(response.httpCode, response.response);
        } else {
            return response;
        }
    }

    /**
     * Resets all family state and sets the create-family card flag back to true. Unlike
     * leaveCurrentGroup it also nulls me, so the next synch fetches the profile again. The object
     * cache is cleared only when clearCache is true.
     */
    private void clearGroupFamilyData(boolean clearCache) {
        setShouldShowFamilyCard(true);

        if (clearCache) {
            clearAllCache();
        }

        myFamilyGroup = null;
        mIsAdministratorOfFamilyP = false;
        mFamily.clear();
        me = null;
    }

    /**
     * When an instance already exists and multiple instances are not allowed, the given model and
     * context are ignored and the existing manager is returned after a warning.
     */
    public static GroupManager create(Model model, Context context) {
        if (mManager != null && !ALLOW_MULTI_INSTANCE) {
            CLog.w(TAG, "Trying to instantiate duplicate GroupManagers");
            return mManager;
        }
        mManager = new GroupManager(model, context);
        return mManager;
    }

    /**
     * Throws IllegalStateException until create has run at least once.
     */
    public static GroupManager get() {
        if (mManager == null) {
            throw new IllegalStateException("Cannot retrieve GroupManager before it is created");
        }
        return mManager;
    }

    /**
     * Builds a new Gson on every call. Date and TimeZone get both a serializer and a deserializer.
     * The underscore naming policy maps unannotated Java fields to snake_case keys, so groupName
     * is read from group_name.
     */
    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // Turns the server's mode text into an enum constant. Matching is case-insensitive against
        // constant names, because the text is upper-cased first. iscar in any case becomes DRIVER,
        // and text naming no constant becomes OTHER rather than failing the whole parse.
        gsonBuilder.registerTypeAdapter(UserTransportationMode.class, new JsonDeserializer<UserTransportationMode>() {
            @Override
            public UserTransportationMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // An explicit JSON null element maps to DRIVER, the same default used for an
                // unlabelled drive in getMemberDriveEffectiveLabel.
                if (Objects.requireNonNull(json) instanceof JsonNull) {
                    return UserTransportationMode.DRIVER;
                }
                // getAsJsonPrimitive throws if the value is an object or array. toUpperCase uses
                // the default locale.
                String value = json.getAsJsonPrimitive().getAsString().toUpperCase();
                // handle the de-facto reason label
                if ("ISCAR".equals(value)) {
                    return UserTransportationMode.DRIVER;
                }

                // by default, just use the server id
                UserTransportationMode[] modes = UserTransportationMode.values();
                for (UserTransportationMode mode : modes) {
                    if (mode.name().equals(value)) {
                        return mode;
                    }
                }
                return UserTransportationMode.OTHER;
            }
        });

        return gsonBuilder.create();
    }

    /**
     * Get the display name of the given member
     */
    public static String getInvitingUserDisplayName(MemberProfile member) throws Exception {
        // Returns the username unchanged. A null member throws NullPointerException.
        return member.username;
    }

    /**
     * Returns one upper-case letter for an avatar: first the initial of the synched profile's
     * first name, then the initial of the original member's username, and otherwise D. A first
     * name starting with m yields M. Any failure, including an empty username, is logged and
     * rethrown as CmtRuntimeException.
     */
    public static String getMemberAbv(MemberProfile member) {
        try {
            MemberProfile synchMemberProfile = member.synch();
            String firstName = synchMemberProfile.getFirstName();

            if (firstName != null && firstName.length() > 0) {
                return firstName.substring(0, 1).toUpperCase();
            }

            String username = member.username;
            if (username != null) {
                return username.substring(0, 1).toUpperCase();
            }
        } catch (Exception e) {
            CLog.e(TAG, e.toString());
            throw new CmtRuntimeException(e.toString());
        }

        return "D";
    }


    /**
     * Start with an empty set of labels.
     *
     * @see #mTripLabelVersions
     */
    private void initializeTripLabels() {
        mTripLabelVersions = new TripLabelVersion();
    }

    /**
     * Acts only while the labels are unset. Authenticated users load them from preferences;
     * everyone else starts with an empty set. Returns true only when it initialized them; synch
     * ignores the result.
     */
    private boolean loadCachedDriveLabelsIfNecessary() {
        if (mTripLabelVersions == null) {
            if (mModel.isAuthenticated()) {
                loadTripLabels();
            } else {
                initializeTripLabels();
            }
            return true;
        }
        return false;
    }

    /**
     * A missing key starts an empty label set. A malformed stored string makes Gson throw, and
     * that exception propagates out of synch.
     */
    private void loadTripLabels() {
        String json = Sp.get().getString(PREF_TRIP_LABELS_KEY, null);
        if (json != null) {
            mTripLabelVersions = mGson.fromJson(json, TripLabelVersion.SERIALIZABLE_TYPE);
        } else {
            initializeTripLabels();
        }
    }

    /**
     * Runs the blocking removal on the io scheduler and delivers its boolean on the main thread.
     * subscribeOn applies to the source wherever it sits in the chain, so the observeOn-first
     * order here has the same effect as in the other wrappers.
     */
    private void removeNonAdmin(MemberProfile toBeRemoved, Observer<Boolean> observer) {
        ObservableOnSubscribe<Boolean> subscriber = new ObservableOnSubscribe<Boolean>() {
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    Boolean value = removeNonAdmin(toBeRemoved);
                    // A disposed emitter drops the result silently. tryOnError returns false only
                    // when the stream already ended, and the error then goes to the global RxJava
                    // handler.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(value);
                        emitter.onComplete();
                    }
                } catch (Exception failure) {
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(failure)) {
                            RxJavaPlugins.onError(failure);
                        }
                    }
                }
            }
        };

        Observable<Boolean> observableUI = RxJavaPlugins
                .onAssembly(new ObservableCreate<Boolean>(subscriber))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        observableUI.subscribe(observer);
    }

    /**
     * Rebuilds the pending invitations and the active family from every relationship listed for
     * me. Each relationship and its group are resolved one at a time. ADMIN or MEMBER memberships
     * set the family, and pending invitations become Invitation entries.
     */
    private void synchAllInvitations(HashSet<MemberProfile.SynchType> synchTypes) throws Exception {
        // The list is replaced before any request, so a failure part way leaves getInvitations
        // returning an empty or partial list.
        mInvitations = new ArrayList<>();

        me.synch(synchTypes);

        String url = BaseDataEndpoint.USER_GROUPS.buildUrl()
                .appendQueryParameter("user_id", "" + me.getId())
                .build();

        ArrayList<Relationship> relationships = new ArrayList<>();

        // Holding the lock for the whole paged fetch makes a concurrent notifyGroupStatusChanged
        // wait. Its true flag is therefore written after the reset below, and survives for the
        // next synch.
        synchronized (mStatusSynch) {
            // No per-item refetch. Fresh data is requested only when the status-changed flag is
            // set.
            searchSegmentedData(Relationship.RESULTSEGMENT_TYPE, url, new QuerySpec<Relationship>(false, mFamilyStatusChangedP, false) {
                @Override
                public boolean processItem(Relationship obj, int index) {
                    relationships.add(obj);
                    return true;
                }
            });
            mFamilyStatusChangedP = false;
        }

        // Orders invitations by the id of the group they join, smallest first. For ids 7, 3 and 5,
        // polling the queue yields 3, 5, 7.
        PriorityQueue<Invitation> invitations = new PriorityQueue<>(10, new Comparator<Invitation>() {
            @Override
            public int compare(Invitation invitation, Invitation t1) {
                return invitation.getGroupToJoin().getId() < t1.getGroupToJoin().getId() ? -1 :
                        invitation.getGroupToJoin().getId() == t1.getGroupToJoin().getId() ? 0 : 1;
            }
        });

        Group family = null;
        for (Relationship relation : relationships) {
            // Only FAMILY groups matter. The group_type string is compared with the enum
            // constant's name.
            Group sharedGroup = relation.synch().getRelatedGroup();

            if (Group.GroupType.FAMILY.name().equals(sharedGroup.group_type)) {

                Relationship.MembershipStatus usersStatusOfGroup = relation.membershipStatus;

                // If several ADMIN or MEMBER family relationships appear, the last one in server
                // order wins both the family and the admin flag.
                if (usersStatusOfGroup == Relationship.MembershipStatus.ADMIN ||
                        usersStatusOfGroup == Relationship.MembershipStatus.MEMBER) {
                    mIsAdministratorOfFamilyP = sharedGroup.creatorUserId == me.getId();
                    MemberProfile profile = relation.getRelatedProfile();
                    profile.synch(synchTypes);
                    family = sharedGroup;
                }
                // The creator's profile is synched to supply the invitation's display name and
                // photo. Loading it needs the detailed group, hence the extra synch of
                // sharedGroup.
                if (usersStatusOfGroup == Relationship.MembershipStatus.INVITE_PENDING) {
                    Group detailedGroupData = sharedGroup.synch();

                    MemberProfile invitingUser = detailedGroupData.getCreatorsProfile();
                    invitingUser.synch(synchTypes);

                    Invitation invite = new Invitation(sharedGroup.groupName, getInvitingUserDisplayName(invitingUser), invitingUser.getPhotoUrl(), relation);
                    invitations.add(invite);
                }
            }
        }

        // add all invites in ascending order
        while (invitations.size() > 0) {
            mInvitations.add(invitations.poll());
        }

        // Assigned only after the loop, so a user with no active family relationship ends with
        // myFamilyGroup null.
        myFamilyGroup = family;
    }

    /**
     * Rebuilds mFamily from the relationship listing. When the family is known, the listing is
     * filtered by its group id. Each entry resolves to a profile and group; only FAMILY members
     * with an accepted status (plus pending ones if enabled) are kept. The entry for me also sets
     * myFamilyGroup.
     */
    private void synchFamily(HashSet<MemberProfile.SynchType> synchSpec) throws Exception {
        mFamily = new ArrayList<>();


        me.synch(synchSpec);

        String syncUrl;

        // With no known family, the request carries no group filter, and the service decides which
        // relationships it lists.
        if (myFamilyGroup == null) {
            syncUrl = BaseDataEndpoint.USER_GROUPS.buildUrl().build();
        } else {
            syncUrl = BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter("group_id", "" + myFamilyGroup.getId()).build();
        }

        synchronized (mStatusSynch) {
            searchSegmentedData(Relationship.RESULTSEGMENT_TYPE, syncUrl, new QuerySpec<Relationship>(false, mFamilyStatusChangedP, false) {
                @Override
                public boolean processItem(Relationship family, int index) {

                    try {
                        MemberProfile familyProfile = family.synch().getRelatedProfile();
                        Group group = family.getRelatedGroup();

                        if (Group.GroupType.FAMILY.name().equals(group.group_type)) {
                            Relationship.MembershipStatus status_of_profile = family.membershipStatus;
                            if (status_of_profile == Relationship.MembershipStatus.ADMIN ||
                                    status_of_profile == Relationship.MembershipStatus.MEMBER ||
                                    (mIncludeInvitedMembersP &&
                                            status_of_profile == Relationship.MembershipStatus.INVITE_PENDING)) {
                                // Pending members are synched with profile fields only, whatever
                                // the caller's synchSpec asks for.
                                if (status_of_profile == Relationship.MembershipStatus.INVITE_PENDING) {
                                    // Pending members only get their profile fields
                                    familyProfile.synch(new HashSet<MemberProfile.SynchType>() {{
                                        add(MemberProfile.SynchType.PROFILE_FIELDS);
                                    }});
                                } else {
                                    familyProfile.synch(synchSpec);
                                }
                                // get the current family group
                                if (familyProfile.getId() == me.getId()) {
                                    myFamilyGroup = group;
                                }

                                mFamily.add(familyProfile);
                            }
                        }
                    } catch (Exception e) {
                        CLog.e(TAG, "Errors receiving data for: " + syncUrl);
                    }
                    return true;
                }
            });
            mFamilyStatusChangedP = false;
        }
    }

    /**
     * Empties only the in-memory object cache. The requester's HTTP cache is separate and is
     * cleared through clearHttpCache.
     */
    public void clearAllCache() {
        mResultObjectCache.clear();
    }

    /**
     * The key must match the stored URL string exactly, including the trailing slash that
     * PathBuilder adds.
     */
    public void clearObjectCache(String url) {
        mResultObjectCache.remove(url);
    }

    /**
     * Leaves the current group first: an admin deletes the group, while a member deletes only
     * their own membership. It then posts a new FAMILY group with the localized default name and
     * marks the user as admin. A failure while leaving propagates and nothing is created. mFamily
     * is not refilled here.
     */
    public Group createAFamily() throws Exception {
        String information = "none";

        if (myFamilyGroup != null) {
            information = myFamilyGroup.toString();
        }

        if (leaveCurrentGroup()) {
            CLog.d(TAG, "Left prior group: " + information);
        }

        Group group = new Group();
        group.group_type = Group.GroupType.FAMILY.name();
        group.groupName = mAppContext.getString(R.string.default_new_family_name);

        myFamilyGroup = createObject(BaseDataEndpoint.GROUPS, group);

        CLog.d(TAG, "Created new group: " + myFamilyGroup);

        mIsAdministratorOfFamilyP = true;

        setShouldShowFamilyCard(true);

        return myFamilyGroup;
    }

    /**
     * Create a family object on the server
     *
     * @param <T>          The endpoint type
     * @param endpointType The endpoint to create the object type on
     * @param item         The item to create
     * @return The created item
     */
    public <T extends Selectable> T createObject(BaseDataEndpoint endpointType, T item) throws Exception {
        // Posts the item's JSON to the endpoint's base URL and decodes the reply with the
        // endpoint's item type. The result is cached under its own self URL, so later lookups by
        // that URL can reuse it.
        String jsonString = item.toJSONString();
        String endpoint = endpointType.getBaseUrl();
        PassThruRequester.SynchronousResponse resp =
                checkRequestResponse(PassThruRequester.REQUEST_METHOD.POST, mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.POST, endpoint, null, null, jsonString));

        T requestedItem = (T) mGson.fromJson(resp.response, endpointType.getItemType());
        mResultObjectCache.put(requestedItem.getSelfUrl(), requestedItem);
        return requestedItem;
    }

    public void deleteObject(BaseDataEndpoint dataEndpoint, int id) throws Exception {
        // For GROUPS and id 42 this builds /api/v1/groups/42/. The cache entry is dropped before
        // the request, so it is gone even when the delete fails.
        String endpoint = dataEndpoint.getUrlWithResource(id);
        clearObjectCache(endpoint);
        checkRequestResponse(PassThruRequester.REQUEST_METHOD.DELETE, mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.DELETE, endpoint, null, null, null));
    }

    /**
     * Linear scan for the member whose id equals the family creator's id. It returns null when the
     * list is empty or no member matches. A non-empty list with a null family group throws
     * NullPointerException.
     */
    public MemberProfile getAdministratorProfile() {
        if (mFamily != null && mFamily.size() > 0) {
            for (MemberProfile candProfile : mFamily) {
                if (candProfile.getId() == myFamilyGroup.creatorUserId) {
                    return candProfile;
                }
            }
        }
        return null;
    }

    /**
     * Get all drive links associated with this user.
     */
    public ArrayList<DriveLink> getAllDriveLinks(MemberProfile user) throws Exception {
        // Lists the user's visible drive links in server order, newest start first as requested.
        // The trip labels are refreshed from the newest version already known before the drives
        // are read. Each page is fetched with the no-cache parameter.
        final ArrayList<DriveLink> listOfDrives = new ArrayList<>();

        // For user 17 this builds /api/v1/drives/?user_id=17&ordering=-drive_start&hide=false.
        String endpoint =
                BaseDataEndpoint.DRIVES.buildUrl()
                        .appendQueryParameter("user_id", "" + user.getId())
                        .appendQueryParameter("ordering", "-drive_start")
                        .appendQueryParameter("hide", "false")
                        .build();
        // ensure labels are set
        final Integer oldestVersion = mTripLabelVersions.getNewestTripLabelVersion(user.getId());
        // labels must be synched before trips for group member
        get().synchDriveLabels(oldestVersion, user.getId());

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, endpoint, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink _driveLink, int index) {
                try {
                    listOfDrives.add(_driveLink);
                    return true;
                } catch (Exception _e) {
                    throw new RuntimeException(_e);
                }
            }
        });

        return listOfDrives;
    }

    /**
     * Get all drives associated with this user within the kept period
     */
    public ArrayList<Drive> getAllDrives(final MemberProfile givenUser) throws Exception {
        // Resolves every drive link to its Drive with a blocking fetch. It skips hidden drives and
        // drives without a start, fills in missing geo data, and keeps drives that began after the
        // cutoff. All pages are walked, and any failure ends the walk and propagates as a
        // RuntimeException.
        final ArrayList<Drive> listOfDrives = new ArrayList<>();
        // The start time cutoff
        final Calendar cal = GregorianCalendar.getInstance();
        // Subtracts whole 24-hour blocks rather than calendar days. With 30 days kept, the cutoff
        // is exactly 720 hours before now.
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date startTimeCutoff = cal.getTime();
        FrontendUtilities.getFormattedDate(startTimeCutoff);

        String listOfDrivesUrl = BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", "" + givenUser.getId())
                .appendQueryParameter("ordering", "-drive_start")
                .build();

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, listOfDrivesUrl, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink _link, int index) {
                try {
                    // Blocks this thread while a new thread fetches the drive, which may return
                    // the cached instance.
                    Drive _drive = (Drive) get().safeGetLinkedGroupObject(_link.getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);

                    // There may be a case where the server has given a null date
                    if (_drive.hide || _drive.start == null) {
                        return true;
                    }

                    if (!_drive.hasGeoSynched()) {
                        _drive.updateGeoLocation();
                    }

                    // A drive starting exactly at the cutoff is excluded, because the comparison
                    // is strictly greater.
                    if (_drive.start.ts.getTime() > startTimeCutoff.getTime()) {
                        listOfDrives.add(_drive);
                    }
                } catch (Exception _e) {
                    throw new RuntimeException(_e);
                }

                return true;
            }
        });

        return listOfDrives;
    }

    /**
     * Get all of the data from an endpoint. If this data is splittable, this will retrieve
     * all information
     *
     * @see #getGroupItems(BaseDataEndpoint, Observer, boolean)
     */
    @Deprecated
    public <T extends SerializableToJSON> ArrayList<T> getAllSegmentData(Type segmentType, String uri) throws Exception {
        // Follows next links until one is null, collecting every item. Selectable items are also
        // cached. With mPullEachResultSegmentItemP set, that costs one extra GET per item, and the
        // refetched copy goes into the cache while the returned list keeps the item from the page.
        ArrayList<T> returnedTypes = new ArrayList<>();

        String nextUrl = uri;

        while (nextUrl != null) {
            ResultSegment<T> resultSegment = getDataSegment(segmentType, nextUrl);

            for (T item : resultSegment.results) {
                if (item instanceof Selectable) {
                    // Ensure that this always has the latest copy of all selectable items
                    Selectable selectable = (Selectable) item;
                    if (mPullEachResultSegmentItemP) {
                        // provide the linked version
                        mResultObjectCache.put(selectable.getSelfUrl(), getLinkedGroupObject(selectable.getSelfUrl(), selectable.getSerializableType()));
                    } else {
                        // provide the stored version
                        mResultObjectCache.put(selectable.getSelfUrl(), selectable);
                    }
                }
                returnedTypes.add(item);
            }
            nextUrl = resultSegment.next;
        }

        return returnedTypes;
    }

    public String getCurrentInvitationCode() {
        // Returns the stored code without contacting the service, and only for the admin.
        // getInvitationCode is the variant that refreshes or regenerates it.
        if (myFamilyGroup != null && isAdministratorP()) {
            return myFamilyGroup.invitationCode;
        }
        return null;
    }

    /**
     * The simple server response. For end point elements, the next url will be set to null
     *
     * @return All data for this segment
     * @throws Exception
     */
    public <T extends SerializableToJSON> ResultSegment<T> getDataSegment(Type type, String url) throws Exception {
        // One GET with no extra query parameters. A non-success code throws a plain Exception
        // naming the URL, not a GroupException.
        PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null);

        if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to " + url + ": " + resp);
        }

        return mGson.fromJson(resp.response, type);
    }

    public ArrayList<MemberProfile> getFamily() {
        // Returns the live list, not a copy, and synchFamily replaces it with a new one.
        return mFamily;
    }

    public Group getFamilyGroup() {
        return myFamilyGroup;
    }

    public Geocoder getGeocode() {
        return mGeocoder;
    }

    /**
     * Get the group items for the associated get. The items will be provided
     * in order, if there is more than one result.
     *
     * @param endpoint         The endpoint location
     * @param observer         The callback receiving the items
     * @param updateOnResponse true if there should be a callback on each response
     * @param <T>              The type of items to grab
     */
    public <T extends SerializableToJSON> void getGroupItems(BaseDataEndpoint endpoint,
                                                             Observer<ArrayList<T>> observer,
                                                             boolean updateOnResponse) {
        // Lists everything the service returns at the endpoint's base URL, with no filter
        // parameters.
        getAllSegmentData(endpoint.getResultSegmentType(), endpoint.getBaseUrl(), observer, updateOnResponse);
    }

    /**
     * Get the invitation code for a created group. This is a synchronous call.
     *
     * @param forcedRefresh Refresh the invitation code when it has expired
     * @return the invite code for this group
     */
    public String getInvitationCode(boolean forcedRefresh) {
        // The family is refetched first, so a cached HTTP reply can hand back the cached Group
        // instance. A new code is requested when the expiry is unknown, or when forcedRefresh is
        // true and the code has expired. With forcedRefresh false, an expired code is returned as
        // it stands.
        if (!isAdministratorP()) {
            throw new IllegalStateException("Only the admin of a group can create an invitation code");
        }
        String inviteCode = null;
        Group refreshedGroup;

        try {
            // Do an API refresh on whether the invitation code is expired
            refreshedGroup = getLinkedGroupObject(myFamilyGroup.getSelfUrl(), Group.SERIALIZABLE_TYPE);
            myFamilyGroup = refreshedGroup;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        inviteCode = refreshedGroup.invitationCode;
        Boolean invitationCodeExpired = refreshedGroup.isInvitationCodeExpired();

        // Expired null means regenerate. Expired true with forced true means regenerate. Expired
        // true with forced false, or expired false, keeps the current code.
        if (invitationCodeExpired == null || forcedRefresh && invitationCodeExpired) {
            // Get the power to generate new codes
            myFamilyGroup.makeInvitationCode = true;

            // Generate a new invite code
            try {
                refreshedGroup = putObject(myFamilyGroup);
                myFamilyGroup = refreshedGroup;
            } catch (Exception e) {
                // Before the PUT fails, myFamilyGroup still points at the refreshed instance,
                // which can be the cached object, so the flag is cleared on that same object.
                myFamilyGroup.makeInvitationCode = null;
                throw new RuntimeException(e);
            }

            inviteCode = refreshedGroup.invitationCode;
        }

        return inviteCode;
    }

    /**
     * Get all current invitations, including the inviting user
     *
     * @return ArrayList<Invitation> - all pending invitations
     */
    public ArrayList<Invitation> getInvitations() {
        // Null until the first INVITATIONS synch has run.
        return mInvitations;
    }

    public Drive getLastDrive(final MemberProfile givenUser) throws Exception {
        // Same listing as getAllDrives but filtered server-side with hide=false. The search stops
        // at the first visible drive that starts after the cutoff, which under newest-first
        // ordering is the latest one. Per-item failures are logged and skipped rather than thrown.
        final ArrayList<Drive> listOfDrives = new ArrayList<>();
        // The start time cutoff
        final Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date startTimeCutoff = cal.getTime();
        FrontendUtilities.getFormattedDate(startTimeCutoff);

        String listOfDrivesUrl = BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", "" + givenUser.getId())
                .appendQueryParameter("ordering", "-drive_start")
                .appendQueryParameter("hide", "false")
                .build();
        // return just one
        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, listOfDrivesUrl, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink item, int index) {
                try {
                    Drive _drive = (Drive) get().safeGetLinkedGroupObject(item.getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);

                    // There may be a case where the server has given a null date
                    if (_drive.hide || _drive.start == null) {
                        return true;
                    }

                    if (!_drive.hasGeoSynched()) {
                        _drive.updateGeoLocation();
                    }

                    if (_drive.start.ts.getTime() > startTimeCutoff.getTime()) {
                        listOfDrives.add(_drive);
                        // Returning false ends searchSegmentedData at once, so no further links
                        // are resolved.
                        return false;
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "Errors retrieving drive: " + item.getLinkedDriveUrl());
                }
                return true;
            }
        });

        return (listOfDrives.size() > 0) ? listOfDrives.get(0) : null;
    }

    /**
     * Import the item at the given URI and attempt to construct it with the given type. The item
     * should be SerializableToJSON
     *
     * @param endpoint            The endpoint location
     * @param serializableRequest The JSON representation of the type
     * @param <T>                 The type which caller owns
     * @return The typed JSON representation of the object
     * @throws Exception Thrown when the request fails
     */
    public <T> T getLinkedGroupObject(String endpoint, Type serializableRequest)
            throws Exception {
        // The cached instance is reused only when one exists and the response came from the HTTP
        // cache. A fresh response is decoded again and replaces the entry, so holders of the older
        // instance keep the stale object.
        PassThruRequester.SynchronousResponse resp = checkRequestResponse(PassThruRequester.REQUEST_METHOD.GET,
                mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, endpoint, null, null, null));

        // reuse the cached object only when the response came from the cache
        T requestedObject = (T) mResultObjectCache.get(endpoint);
        if (requestedObject == null || !resp.isCached) {
            requestedObject = mGson.fromJson(resp.response, serializableRequest);
            mResultObjectCache.put(endpoint, requestedObject);
        }
        return requestedObject;
    }

    /**
     * Get the member's effective label; a derived function of label and drive_labels. Drive labels are overrides to the
     * parent drive labels
     *
     * @param memberDrive The drive
     * @return The label, according to the drive label objects
     */
    public UserTransportationMode getMemberDriveEffectiveLabel(Drive memberDrive) {
        // Starts from the drive's own classification: null or ISCAR gives DRIVER, and NOTCAR or
        // any other text gives null. A stored trip label for the drive id then overrides it. For
        // example, NOTCAR with a stored label of mode X yields X, and with no stored label yields
        // null.
        UserTransportationMode vehicleClassification = null;
        if (memberDrive.classificationLabel == null) {
            // Default to car
            vehicleClassification = UserTransportationMode.DRIVER;
        } else if (memberDrive.classificationLabel.equals("ISCAR")) {
            // Always override to car
            vehicleClassification = UserTransportationMode.DRIVER;
        } else if (memberDrive.classificationLabel.equals("NOTCAR")) {
            // no classification for drives labeled as not a car
        }

        // query for the most recent label.
        TripLabelVersion labels = getTripLabels();
        TripLabel latestVersion;
        if (labels.hasDriveLabelVersion(memberDrive.id)) {
            latestVersion = labels.getDriveCurrentLabelVersion(memberDrive.id).label;
            vehicleClassification = latestVersion.userTransportationMode;
        }

        return vehicleClassification;
    }

    /**
     * Get the object with the given id from the server, reusing the cached copy when the response was cached.
     */
    public <T extends SerializableToJSON> T getObject(BaseDataEndpoint endpoint, int id) throws Exception {
        // Builds the resource URL from the id and decodes with the endpoint's item type. The cache
        // rule is the same as in getLinkedGroupObject. The cast to T is unchecked, so a mismatched
        // caller type fails where the result is used.
        T item = null;
        String objUrl = endpoint.getUrlWithResource(id);

        PassThruRequester.SynchronousResponse resp =
                checkRequestResponse(PassThruRequester.REQUEST_METHOD.GET, mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, objUrl, null, null, null));

        item = (T) mResultObjectCache.get(objUrl);

        if (item == null || !resp.isCached) {
            item = mGson.fromJson(resp.response, endpoint.getItemType());
            mResultObjectCache.put(objUrl, item);
        }

        return item;
    }

    /**
     * Order: me first, then members with an overall score from highest to lowest, then members
     * without a score. With me and scores 80, none and 92, the result is me, 92, 80, none. Needs
     * me non-null. Because the list is drained from a heap, members that compare equal come out in
     * no fixed order.
     */
    public ArrayList<MemberProfile> getScoreSortedFamilyMemberList() throws Exception {
        if (mFamily == null) {
            return null;
        } else {
            ArrayList<MemberProfile> sortedFriends = new ArrayList<>();
            Comparator<MemberProfile> memberProfileComparator = new Comparator<MemberProfile>() {
                @Override
                public int compare(MemberProfile leftProfile, MemberProfile rightProfile) {
                    // The signed-in user always comes first
                    if (leftProfile.getId() == me.id) {
                        return -1;
                    } else if (rightProfile.getId() == me.id) {
                        return 1;
                    }

                    // Both overall values must be present to compare them. Equality is tested with
                    // their float values, so two scores equal as floats sort as a tie.
                    if (leftProfile.getCurrentScore() != null && leftProfile.getCurrentScore().overall != null && rightProfile.getCurrentScore() != null &&
                            rightProfile.getCurrentScore().overall != null) {
                        if (leftProfile.getCurrentScore().overall > rightProfile.getCurrentScore().overall) {
                            return -1;
                        } else if (leftProfile.getCurrentScore().overall.floatValue() == rightProfile.getCurrentScore().overall.floatValue()) {
                            return 0;
                        } else {
                            return 1;
                        }

                    } else if (leftProfile.getCurrentScore() != null && leftProfile.getCurrentScore().overall != null && (rightProfile.getCurrentScore() == null || rightProfile.getCurrentScore().overall == null)) {
                        return -1;
                    } else if (!(leftProfile.getCurrentScore() != null && leftProfile.getCurrentScore().overall != null) && rightProfile.getCurrentScore() != null && rightProfile.getCurrentScore().overall != null) {
                        return 1;
                    }

                    return 0;

                }
            };


            PriorityQueue<MemberProfile> queue = new PriorityQueue<>(10, memberProfileComparator);
            for (MemberProfile profile : mFamily) {
                queue.add(profile);
            }

            while (queue.size() > 0) {
                sortedFriends.add(queue.poll());
            }

            return sortedFriends;
        }
    }

    /**
     * @see #me()
     */
    public MemberProfile getSelfProfile() {
        return me;
    }

    /**
     * Order: me first, then the family creator, then everyone else. Members that compare equal
     * come out of the heap in no fixed order, so the tail is not kept in list order.
     */
    public ArrayList<MemberProfile> getSortedFamilyMemberList() throws Exception {
        if (mFamily == null) {
            return null;
        } else {
            ArrayList<MemberProfile> sortedFriends = new ArrayList<>();
            Comparator<MemberProfile> memberProfileComparator = new Comparator<MemberProfile>() {
                @Override
                public int compare(MemberProfile possibleFriend, MemberProfile possibleFriend1) {
                    // The signed-in user always comes first
                    if (possibleFriend.getId() == me.id) {
                        return -1;
                    } else if (possibleFriend1.getId() == me.id) {
                        return 1;
                    }

                    // now everyone else
                    boolean possibleFriendCreator = isAdministratorP(possibleFriend);
                    boolean possibleFriend1Creator = isAdministratorP(possibleFriend1);

                    // The creator of the group comes next
                    if (possibleFriendCreator) {
                        return -1;
                    } else if (possibleFriend1Creator) {
                        return 1;
                    }
                    return 0;
                }
            };


            PriorityQueue<MemberProfile> queue = new PriorityQueue<>(10, memberProfileComparator);
            for (MemberProfile profile : mFamily) {
                queue.add(profile);
            }

            while (queue.size() > 0) {
                sortedFriends.add(queue.poll());
            }

            return sortedFriends;
        }
    }

    public TripLabelVersion getTripLabels() {
        // Null until synch has loaded or initialized the labels.
        return mTripLabelVersions;
    }

    /**
     * Invite a user asynchronously
     *
     * @param username username of the invitee
     * @param observer observer to post invitation result to
     */
    public void inviteUser(final String username, Observer<String> observer) {
        // Runs on io. It looks up users by the exact username and invites the first match into
        // myFamilyGroup as pending. A lookup with no matches emits the invalid-username text
        // through onNext rather than as an error. So observers receive both success and some
        // failure texts as values and tell them apart by content.
        ObservableOnSubscribe<String> subscriber = new ObservableOnSubscribe<String>() {
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    // Default reply, kept when creating the relationship returns null.
                    String ret = mAppContext.getResources().getString(R.string.family_management_send_invitation_invitee_error, username);

                    try {
                        String invite_success = mAppContext.getResources().getString(R.string.family_management_send_invitation_success);
                        String u = BaseDataEndpoint.APP_USERS.buildUrl().appendQueryParameter("username", username).build();
                        // A failed lookup raises a plain Exception from getDataSegment, which the
                        // outer catch forwards. GroupException here comes from createObject or
                        // from the per-item refetch.
                        ArrayList<MemberProfile> inviteeProfileCandidates = get().getAllSegmentData(MemberProfile.RESULTSEGMENT_TYPE, u);

                        if (inviteeProfileCandidates.size() == 0) {
                            ret = mAppContext.getResources().getString(R.string.family_management_invalid_username_error);
                        } else {
                            // Issue the invite relationships if the above routine does not throw a bad 400
                            MemberProfile inviteeProfile = inviteeProfileCandidates.get(0);

                            Relationship createdRelation = null;
                            Relationship relation = new Relationship();
                            // Needs a non-null myFamilyGroup; a user with no family throws
                            // NullPointerException, which reaches the observer as an error.
                            relation.groupId = myFamilyGroup.id;
                            relation.userId = inviteeProfile.getId();
                            relation.membershipStatus = Relationship.MembershipStatus.INVITE_PENDING;
                            createdRelation = get().createObject(BaseDataEndpoint.USER_GROUPS, relation);

                            if (createdRelation != null) {
                                ret = invite_success;
                            }
                        }
                    } catch (GroupException _ge) {
                        // Every failure reaches the observer. Only a 400 gets the invitee message.
                        if (!emitter.isDisposed()) {
                            if (_ge.getResponseCode() == 400) {
                                _ge.setUserMessage(mAppContext.getResources().getString(R.string.family_management_send_invitation_invitee_error, username));
                            }
                            if (!emitter.tryOnError(_ge)) {
                                RxJavaPlugins.onError(_ge);
                            }
                        }
                        CLog.e(TAG, _ge.toString(), _ge);
                        // Returning here skips the onNext below, so the observer gets only the
                        // error.
                        return;
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onNext(ret);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "Failed to send invitation " + username, e);
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    }
                }
            }
        };

        RxJavaPlugins
                .onAssembly(new ObservableCreate<String>(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * If this user is the creator of the group, that user should be the admin.
     *
     * @return true when the given user is the admin of this group
     */
    public boolean isAdministratorP(MemberProfile user) {
        // Judges admin status against the current family group only.
        return isAdministratorP(user, myFamilyGroup);
    }


    /**
     * If this user is the creator of the group, that user should be the admin.
     *
     * @param user  The user to test for administrative status
     * @param group The group to check for
     * @return boolean artifact of the administrator status of this group
     */
    public boolean isAdministratorP(MemberProfile user, Group group) {
        // Short-circuits on a null group before touching the user, so a null user with no family
        // returns false, while a null user with a family throws.
        return group != null && user.getId() == group.creatorUserId;
    }

    /**
     * Whether group sharing is enabled in the client configuration.
     */
    public boolean isFamilySharingEnabled() {
        // Reads the flag from the application's client configuration, using a key taken from
        // string resources.
        return DwApplication.mClientConfigManager.getBoolean(mAppContext.getString(R.string.mobile_config_key_group_sharing));
    }

    /**
     * Tells the caller if this trip started before the period of kept drives.
     *
     * @param trip  -- the trip in question
     * @return true when the trip starts before the cutoff, false otherwise
     */
    public boolean isOutsideTripPeriod (Drive trip) {
        // The cutoff is the same 24-hour-block window used for drives. A null start counts as
        // inside the period. The comparison is strictly less, so a trip starting exactly at the
        // cutoff is inside.
        final Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date startTimeCutoff = cal.getTime();

        DateTimePosition dp = trip.start;
        return (dp != null && dp.ts.getTime() < startTimeCutoff.getTime());
    }

    /**
     * Attempt to join the given group via an invitation code
     *
     * @param invitationCode The invite code that the user got
     * @return The possibly joined group
     * @throws Exception if joining the group fails
     */
    public Group joinGroupByInvitation(String invitationCode) throws Exception {
        // Posts a relationship carrying the user id and the code, and the service decides whether
        // the user joins. The group is read from the created relationship. The status-changed flag
        // makes the next synch bypass the HTTP cache. The admin flag and mFamily are not updated
        // here.
        Relationship checkConnextion = new Relationship();
        checkConnextion.userId = me().id;
        checkConnextion.invitationCode = invitationCode;

        checkConnextion = createObject(BaseDataEndpoint.USER_GROUPS, checkConnextion);

        myFamilyGroup = checkConnextion.synch().getRelatedGroup();
        notifyGroupStatusChanged();
        return myFamilyGroup;
    }

    /**
     * Leave the current group, removing any relationships associated with this
     *
     * @return true if the given group has been left
     */
    public boolean leaveCurrentGroup() throws Exception {
        // An admin deletes the whole group, while any other member deletes only their own
        // relationship. It returns false when there is no group, or no relationship to delete.
        // State is reset only after success, and me is kept.
        boolean leftGroup = false;
        if (myFamilyGroup != null) {
            if (isAdministratorP()) {
                deleteObject(BaseDataEndpoint.GROUPS, myFamilyGroup.getId());
                leftGroup = true;
            } else {
                leftGroup = removeNonAdmin(me);
            }

            if (leftGroup) {
                setShouldShowFamilyCard(true);
                clearAllCache();
                myFamilyGroup = null;
                mIsAdministratorOfFamilyP = false;
                mFamily.clear();
            }
        }
        return leftGroup;
    }

    /**
     * The profile of the signed-in user
     */
    public MemberProfile me() {
        return me;
    }

    /**
     * Notify all critical listeners that the family status has been changed.
     */
    public void notifyGroupStatusChanged() {
        // The flag is written under the lock shared with the synchs. The event is posted after the
        // lock is released.
        synchronized (mStatusSynch) {
            mFamilyStatusChangedP = true;
        }
        BusProvider.getInstance().post(new FamilyStatusChanged());
    }

    /**
     * Only deregistration is handled. Dropping the labels makes the next synch reload them: from
     * preferences when authenticated, otherwise as an empty set.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange item) {
        switch (item) {
            case DEREGISTERED:
                mTripLabelVersions = null;
                break;
        }
    }

    /**
     * Clears the family data and the HTTP cache.
     *
     * @param data
     */
    @Subscribe
    public void onFamilyDataCleared(FamilyClearData data) {
        // Clears both caches and all family state, including me, then posts FamilyStatusChanged.
        // mFamilyStatusChangedP is not set here; the HTTP cache is cleared instead.
        clearGroupFamilyData(true);

        try {
            mPassRequestor.clearHttpCache();
        } catch (IOException _e) {
            _e.printStackTrace();
        }

        CLog.i(TAG, "<><><><> Cleared family data from deregister <><><><><>");

        BusProvider.getInstance().post(new FamilyStatusChanged());
    }

    public void postWork(Runnable r) {
        // Fire-and-forget: the runnable's result and exceptions are not reported back here.
        mWorkExecutor.execute(r);
    }

    /**
     * Put an item to the given endpoint.
     *
     * @param item    The item to put
     * @param observer  The result
     * @param <T>     The type of item
     */
    public <T extends Selectable> void putObject(T item, Observer<T> observer) {
        // Async wrapper around the blocking putObject. Raw types are used, so the observer
        // receives whatever putObject decodes, without a compile-time check. Errors raised after
        // disposal are dropped.
        ObservableOnSubscribe subscriber = new ObservableOnSubscribe() {
            public void subscribe(ObservableEmitter emitter) throws Exception {
                try {
                    T result = putObject(item);
                    if (emitter == null) {
                        return;
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onNext(result);
                        emitter.onComplete();
                    }
                } catch (Exception attachError) {
                    if (emitter != null) {
                        if (!emitter.isDisposed()) {
                            if (!emitter.tryOnError(attachError)) {
                                RxJavaPlugins.onError(attachError);
                            }
                        }
                    }
                }
            }
        };

        RxJavaPlugins.onAssembly(new ObservableCreate(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Remove the given member from the family. If this is the signed-in user, this will leave
     * the current group
     *
     * @param member
     */
    public void removeMember(MemberProfile member, Observer<Boolean> observer) {
        // Removing yourself leaves the group, which deletes the whole group when you are its
        // admin. Removing another member deletes only their relationship and leaves mFamily
        // unchanged until the next family synch. Needs me non-null.
        if (member.getId() == me.getId()) {
            leaveCurrentGroup(observer);
        } else {
            removeNonAdmin(member, observer);
        }
    }

    public <T extends Selectable> T safeCreateObject(BaseDataEndpoint objType, T templateObject) throws Exception {
        // Runs createObject on a new thread while the caller blocks on the future. Any failure is
        // rethrown as CmtRuntimeException carrying only the exception's text.
        ObserverFuture future = new ObserverFuture<>();
        Observer resultObserver = future.getSimpleResultObserver();
        new Thread() {
            @Override
            public void run() {
                try {
                    Selectable created = createObject(objType, templateObject);
                    resultObserver.onNext(created);
                    resultObserver.onComplete();
                } catch (Exception e) {
                    resultObserver.onError(e);
                }
            }
        }.start();
        try {
            return (T) future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    public <T extends SerializableToJSON> ArrayList<T> safeGetAllSegmentData(Type resultSegmentType, String segmentUrl)
            throws Exception {
        // Same thread-and-wait pattern as safeCreateObject, but exceptions from the future
        // propagate unchanged.
        ObserverFuture future = new ObserverFuture<>();
        Observer resultObserver = future.getSimpleResultObserver();
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList allSegmentData = getAllSegmentData(resultSegmentType, segmentUrl);
                    resultObserver.onNext(allSegmentData);
                    resultObserver.onComplete();
                } catch (Exception e) {
                    resultObserver.onError(e);
                }
            }
        }.start();
        return (ArrayList<T>) future.get();
    }

    public <T> T safeGetLinkedGroupObject(String selfUrl, Type type) throws Exception {
        // Same thread-and-wait pattern, returning the decoded object, which may be the cached
        // instance.
        ObserverFuture future = new ObserverFuture<>();
        Observer resultObserver = future.getSimpleResultObserver();
        new Thread() {
            @Override
            public void run() {
                try {
                    Object linkedGroupObject = getLinkedGroupObject(selfUrl, type);
                    resultObserver.onNext(linkedGroupObject);
                    resultObserver.onComplete();
                } catch (Exception e) {
                    resultObserver.onError(e);
                }
            }
        }.start();
        return (T) future.get();
    }

    public boolean safeLeaveCurrentGroup() {
        // Moves the work to a new thread only when called on the main looper; on any other thread
        // it runs inline. Either way, a failure becomes a RuntimeException built from the
        // exception's text.
        try {
            // Leave the group on a worker thread when called from the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ObserverFuture future = new ObserverFuture<>();
                Observer resultObserver = future.getSimpleResultObserver();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Boolean leftGroup = leaveCurrentGroup();
                            resultObserver.onNext(leftGroup);
                            resultObserver.onComplete();
                        } catch (Exception e) {
                            resultObserver.onError(e);
                        }
                    }
                }.start();
                return (Boolean) future.get();
            }
            return leaveCurrentGroup();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public <T extends Selectable> T safePutObject(T item) throws Exception {
        // Same thread-and-wait pattern as safeCreateObject, with the same rethrow as
        // CmtRuntimeException.
        ObserverFuture future = new ObserverFuture<>();
        Observer resultObserver = future.getSimpleResultObserver();
        new Thread() {
            @Override
            public void run() {
                try {
                    Selectable result = putObject(item);
                    resultObserver.onNext(result);
                    resultObserver.onComplete();
                } catch (Exception e) {
                    resultObserver.onError(e);
                }
            }
        }.start();
        try {
            return (T) future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * Get a single result segment, using the query parameters of the given spec
     */
    public <T extends SerializableToJSON> ResultSegment<T> searchDataSegment(Type type, String url, QuerySpec spec)
            throws Exception {
        // The no-cache entry is added to the spec's own map, so it stays for every later page of
        // the same search. A non-success code throws a plain Exception naming the URL.
        HashMap<String, String> queryParams = spec.getQueryParams();
        if (spec.isForceFresh()) {
            queryParams.putAll(NO_CACHE_PARAMS);
        }
        PassThruRequester.SynchronousResponse resp = mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, queryParams, null);

        if (resp.httpCode != PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to " + url + ": " + resp);
        }

        return mGson.fromJson(resp.response, type);
    }

    /**
     * Walk all result segments starting at the given url, handing each item to the spec until it returns false
     */
    public <T extends SerializableToJSON> void searchSegmentedData(Type type, String url, QuerySpec<T> spec)
            throws Exception {
        // A null spec returns without any request. index keeps counting across pages: with three
        // items on the first page, the second page's items get 3 and 4. When processItem returns
        // false the search stops immediately, even mid-page, and later items are neither cached
        // nor processed.
        if (spec == null) {
            return;
        }
        int index = 0;
        String nextUrl = url;

        while (nextUrl != null) {
            ResultSegment<T> resultSegment = searchDataSegment(type, nextUrl, spec);

            for (T item : resultSegment.results) {
                if (item instanceof Selectable) {
                    Selectable selectable = (Selectable) item;
                    if (spec.shouldUpdateCachePerItem()) {
                        // provide the linked version
                        mResultObjectCache.put(selectable.getSelfUrl(), getLinkedGroupObject(selectable.getSelfUrl(), selectable.getSerializableType()));
                    } else {
                        // provide the stored version
                        mResultObjectCache.put(selectable.getSelfUrl(), selectable);
                    }
                }
                if (!spec.processItem(item, index)) {
                    return;
                }
                index++;
            }
            nextUrl = resultSegment.next;
        }
    }

    /**
     * Returns this for chaining. The setting takes effect on the next family synch, and the write
     * is guarded by the same lock the synch holds.
     */
    public GroupManager setShouldIncludeInviteesInFamily(boolean includeInvitedMembers) {
        synchronized (mStatusSynch) {
            mIncludeInvitedMembersP = includeInvitedMembers;
            return this;
        }
    }

    public boolean setShouldShowFamilyCard(boolean shouldShow) {
        // The preference is not written when the configured app version is mock. commit writes
        // synchronously, and the argument is returned unchanged.
        if (!mModel.getConfiguration().getAppVersion().equals("mock")) {
            AppPrefs.get().edit().putBoolean(PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY, shouldShow).commit();
        }
        return shouldShow;
    }

    public boolean shouldShowFamilyCard() {
        // Reads true when the key has never been stored.
        return AppPrefs.get().getBoolean(PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY, true);
    }

    public boolean isAdministratorP() {
        // With me null and no family this returns false. With me null and a family present it
        // throws NullPointerException.
        return isAdministratorP(me);
    }

    private boolean removeNonAdmin(MemberProfile toBeRemoved) throws Exception {
        boolean removedMember = false;
        // Deletes the member's usergroups relationship by id. It returns false, with no request,
        // when the profile has no relationship.
        Relationship relationship = toBeRemoved.getMemberRelationship();
        if (relationship != null) {
            get().deleteObject(BaseDataEndpoint.USER_GROUPS, relationship.getId());
            removedMember = true;
        }

        return removedMember;
    }

    public <T extends Selectable> T putObject(T item) throws Exception {
        // Puts the item's JSON to its own self URL. The reply is decoded with the item's
        // serializable type and replaces the cache entry for that URL.
        String jsonString = item.toJSONString();
        String endpoint = item.getSelfUrl();
        PassThruRequester.SynchronousResponse resp =
                checkRequestResponse(PassThruRequester.REQUEST_METHOD.PUT, mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.PUT, endpoint, null, null, jsonString));
        T requestedItem = (T) mGson.fromJson(resp.response, item.getSerializableType());

        mResultObjectCache.put(endpoint, requestedItem);
        return requestedItem;
    }

    /**
     * @param groupToBeDeleted The id of the object to delete
     */
    public void deleteObject(BaseDataEndpoint type, int groupToBeDeleted, Observer<Integer> observer) {
        // Async wrapper that emits the deleted id once the blocking delete succeeds.
        ObservableOnSubscribe subscriber = new ObservableOnSubscribe() {
            public void subscribe(ObservableEmitter emitter) throws Exception {
                try {
                    deleteObject(type, groupToBeDeleted);
                    if (emitter == null) {
                        return;
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onNext(groupToBeDeleted);
                        emitter.onComplete();
                    }
                } catch (Exception attachError) {
                    if (emitter != null) {
                        if (!emitter.isDisposed()) {
                            if (!emitter.tryOnError(attachError)) {
                                RxJavaPlugins.onError(attachError);
                            }
                        }
                    }
                }
            }
        };

        RxJavaPlugins.onAssembly(new ObservableCreate(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Get the object at the given linked location, passing the object
     * to the given callback.
     *
     * @param uri                 The object location
     * @param serializableRequest The expected type of this object
     * @param observer            The callback
     * @param <T>                 The type of the caller
     */
    public <T> void getLinkedGroupObject(String uri, Type serializableRequest, Observer<T> observer) {
        // Async wrapper around the blocking fetch. Errors are logged, and an error raised after
        // disposal is logged as uncaught instead of being delivered.
        ObservableOnSubscribe subscriber = new ObservableOnSubscribe<T>() {
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    T item = getLinkedGroupObject(uri, serializableRequest);
                    if (emitter == null) {
                        return;
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onNext(item);
                        emitter.onComplete();
                    }

                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        CLog.e(TAG, e.toString());
                        if (!emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    } else {
                        CLog.e(TAG, "Uncaught error: " + e.toString());
                    }
                }
            }
        };

        RxJavaPlugins.onAssembly(new ObservableCreate(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public <T extends SerializableToJSON> void getObject(BaseDataEndpoint baseEndpoint, int id, Observer<T> observer) {
        // Async wrapper around getObject. Errors raised after disposal are dropped.
        ObservableOnSubscribe subscriber = new ObservableOnSubscribe() {
            public void subscribe(ObservableEmitter emitter) throws Exception {
                try {
                    SerializableToJSON result = getObject(baseEndpoint, id);
                    if (emitter == null) {
                        return;
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onNext(result);
                        emitter.onComplete();
                    }
                } catch (Exception attachError) {
                    if (emitter == null) {
                        return;
                    }

                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(attachError)) {
                            RxJavaPlugins.onError(attachError);
                        }
                    }
                }
            }
        };

        RxJavaPlugins.onAssembly(new ObservableCreate(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Attempt to leave the current group, leaving leftGroup as true if successful, and false otherwise
     *
     * @param observer The observer of whether this event succeeded
     */
    public void leaveCurrentGroup(Observer<Boolean> observer) {
        // Async wrapper around the blocking leaveCurrentGroup, emitting false when there was no
        // group or no relationship to leave.
        ObservableOnSubscribe<Boolean> subscriber = new ObservableOnSubscribe<Boolean>() {
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    Boolean leftGroup = leaveCurrentGroup();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(leftGroup);
                        emitter.onComplete();
                    }
                } catch (Exception failure) {
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(failure)) {
                            RxJavaPlugins.onError(failure);
                        }
                    }
                }
            }
        };

        Observable<Boolean> observableUI = RxJavaPlugins
                .onAssembly(new ObservableCreate<Boolean>(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observableUI.subscribe(observer);
    }

    /**
     * Test if the give groupId exists.
     *
     * @param groupId The group endpoint
     * @param result  A callback providing the result of the tests
     */
    public void testGroupExists(final int groupId, Observer<Boolean> result) {
        // Asks for /api/v1/groups/id/ with the no-cache parameter. 404 yields false and success
        // yields true. Any other code becomes a GroupException delivered through onError.
        ObservableOnSubscribe subscriber = new ObservableOnSubscribe<Boolean>() {
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    PassThruRequester.SynchronousResponse resp =
                            mPassRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                                    BaseDataEndpoint.GROUPS.buildUrl().appendPathSegment(Integer.toString(groupId)).build(),
                                    null,
                                    NO_CACHE_PARAMS, null);

                    if (!emitter.isDisposed()) {
                        if (resp.httpCode == OBJECT_NOT_EXISTS_ERROR) {
                            CLog.i(TAG, "Attempt to join group: " + groupId + " but group no longer exists");
                            emitter.onNext(false);
                        } else if (resp.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                            emitter.onNext(true);
                        } else {
                            // Throwing inside the disposed check hands the error to the catch
                            // below, which forwards it to the observer.
                            throw new GroupException(resp.httpCode, resp.response);
                        }
                        emitter.onComplete();
                    }
                } catch (Exception attachError) {
                    CLog.e(TAG, "Failed to test that group: " + groupId + " exists.", attachError);
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(attachError)) {
                            RxJavaPlugins.onError(attachError);
                        }
                    }
                }
            }
        };

        RxJavaPlugins
                .onAssembly(new ObservableCreate<Boolean>(subscriber))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result);
    }

    /**
     * Get all segments of data starting at the given url
     *
     * @param resultSegmentType    The type of a result segment
     * @param baseUrl              The url of the first segment
     * @param observer             The callback
     * @param updateOnEachSegmentP true if the callback should get each segment's items separately
     * @param <T>                  The type of item to grab
     */
    public <T extends SerializableToJSON> void getAllSegmentData(final Type resultSegmentType,
                                                                 final String baseUrl,
                                                                 Observer<ArrayList<T>> observer,
                                                                 final boolean updateOnEachSegmentP) {
        // With updateOnEachSegmentP set, each page's items arrive as a separate list, then
        // onComplete. Otherwise one combined list arrives at the end. For pages of 20 and 5 items,
        // that gives onNext(20), onNext(5) in the first mode and onNext(25) in the second.
        ObservableOnSubscribe<ArrayList<T>> subscriber = new ObservableOnSubscribe<ArrayList<T>>() {
            public void subscribe(ObservableEmitter<ArrayList<T>> emitter) {
                try {
                    String nextUrl = baseUrl;
                    ArrayList<T> resultsToBeReturned = new ArrayList<>();

                    while (nextUrl != null) {
                        ResultSegment<T> resultSegment = getDataSegment(resultSegmentType, nextUrl);

                        for (T item : resultSegment.results) {
                            if (item instanceof Selectable) {
                                // Ensure that this always has the latest copy of all selectable items
                                Selectable selectable = (Selectable) item;
                                if (mPullEachResultSegmentItemP) {
                                    // provide the linked version
                                    mResultObjectCache.put(selectable.getSelfUrl(), getLinkedGroupObject(selectable.getSelfUrl(), selectable.getSerializableType()));
                                } else {
                                    // provide the stored version
                                    mResultObjectCache.put(selectable.getSelfUrl(), selectable);
                                }
                            }
                            resultsToBeReturned.add(item);
                        }

                        if (updateOnEachSegmentP) {
                            if (!emitter.isDisposed()) {
                                emitter.onNext(resultsToBeReturned);
                                // A new list is started after each emission, because the emitted
                                // one is read by the observer on the main thread. Adding to it
                                // would change data the observer is using.
                                resultsToBeReturned = new ArrayList<>();
                            }
                        }

                        nextUrl = resultSegment.next;
                    }

                    if (!emitter.isDisposed()) {
                        if (!updateOnEachSegmentP) {
                            emitter.onNext(resultsToBeReturned);
                        }

                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    } else {
                        CLog.e(TAG, "Uncaught exception", e);
                    }
                }
            }
        };

        RxJavaPlugins
                .onAssembly(new ObservableCreate<ArrayList<T>>(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Create a family group on the server in the background, delivering the result on the main thread
     *
     * @param result The family group result
     */
    public void createAFamily(Observer<Group> result) {
        // Async wrapper around the blocking createAFamily, so leaving the old group and creating
        // the new one both happen on io.
        ObservableOnSubscribe<Group> subscriber = new ObservableOnSubscribe<Group>() {
            public void subscribe(ObservableEmitter<Group> emitter) {
                try {
                    Group createdFamily = createAFamily();

                    if (!emitter.isDisposed()) {
                        emitter.onNext(createdFamily);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.toString());
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    }
                }
            }
        };

        RxJavaPlugins
                .onAssembly(new ObservableCreate<Group>(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result);
    }

    /**
     * Use these enumerations to ensure the synchronization of the user state
     */
    public enum SynchType {
        INVITATIONS,    // only synch this user (and yourself) and any outstanding invitations
        FAMILY,         // synch all family members
        ALL;
    }

    /**
     * Synchronize in the background, delivering the result on the main thread.
     *
     * @param synchType
     * @param profileSynchType
     * @param observer
     */
    public void synch(final SynchType synchType, final MemberProfile.SynchType[] profileSynchType, Observer<GroupManager> observer) {
        // Async wrapper. The blocking synch is synchronized on this manager, so overlapping async
        // synchs run one after another.
        ObservableOnSubscribe<GroupManager> subscriber = new ObservableOnSubscribe<GroupManager>() {
            public void subscribe(ObservableEmitter<GroupManager> emitter) {
                try {
                    GroupManager synchedFamily = synch(synchType, profileSynchType);
                    if (!emitter.isDisposed()) {
                        emitter.onNext(synchedFamily);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        if (!emitter.tryOnError(e)) {
                            RxJavaPlugins.onError(e);
                        }
                    }
                }
            }
        };

        RxJavaPlugins
                .onAssembly(new ObservableCreate<GroupManager>(subscriber))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void synch(SynchType synchType, Observer<GroupManager> observer) {
        // A null profile spec makes the blocking synch default to profile fields only.
        synch(synchType, null, observer);
    }

    /**
     * Synchronize with the default profile synch types
     */
    public GroupManager synch(SynchType synchType) throws Exception {
        // The cast selects the blocking array overload instead of the observer overload.
        return synch(synchType, (MemberProfile.SynchType[]) null);
    }

    /**
     * Synchronize with the server - update the user profile and pair with the known API
     *
     * @param synchType     The type of synchronization to do
     * @param synchPersonWithThese The associated synch parameters
     * @return this manager
     */
    public synchronized GroupManager synch(SynchType synchType, MemberProfile.SynchType[] synchPersonWithThese) throws Exception {

        // default to the profile fields
        if (synchPersonWithThese == null) {
            synchPersonWithThese = new MemberProfile.SynchType[]{MemberProfile.SynchType.PROFILE_FIELDS};
        }

        // Must run before any label use, and also restores labels dropped by a deregistration
        // event.
        loadCachedDriveLabelsIfNecessary();

        // hash the attributes for quick compare
        HashSet<MemberProfile.SynchType> synchSet = new HashSet<>();
        // Collected into a set, so duplicate profile synch types collapse to one.
        for (MemberProfile.SynchType type : synchPersonWithThese) {
            synchSet.add(type);
        }

        // fetch and cache the signed-in user's profile once
        if (me == null) {
            // Fetched once from /api/v1/appusers/me/ and kept until clearGroupFamilyData. The
            // profile is cached both under that request URL and under its own self URL.
            MemberProfile synchedMember = getLinkedGroupObject(BaseDataEndpoint.APP_USERS.getUrlWithResource("me"), MemberProfile.SERIALIZABLE_TYPE);
            me = synchedMember;
            mResultObjectCache.put(synchedMember.getSelfUrl(), synchedMember);
        }

        switch (synchType) {
            case INVITATIONS:
                synchAllInvitations(synchSet);
                break;

            case FAMILY:
                synchFamily(synchSet);
                break;
        }
        // Stamped only when every step succeeded, because an exception skips it.
        mLastSynchMilli = System.currentTimeMillis();
        return this;
    }

    /**
     * Retrieve all missing labels
     *
     * @param oldestTripLabelVersionNeededForUpdate The newest label version already known. If null, pull everything from the server.
     * @param shortUserId the paired user
     * @param updateTripId if set, only the label of this trip is updated
     * @return true if labels were updated
     */
    public boolean synchDriveLabels(Integer oldestTripLabelVersionNeededForUpdate, final Integer shortUserId, final String updateTripId) throws Exception {
        // Walks the user's label pages with the no-cache parameter. Without a trip id, labels are
        // applied until the first one whose version is at or below the known version. With known
        // version 12 and labels 15, 14, 12, 9, it applies 15 and 14 and stops. With a trip id, the
        // scan stops at that trip's label and stores it only when it is newer.
        String u = BaseDataEndpoint.TRIPLABELS.buildUrl().appendQueryParameter("user_id", "" + shortUserId).build();

        // A holder object is used because the anonymous QuerySpec can only capture effectively
        // final locals.
        final Result<Boolean> updatedLabels = new Result<>();
        updatedLabels.setResult(false);

        if (updateTripId == null) {
            searchSegmentedData(TripLabel.RESULTSEGMENT_TYPE, u, new QuerySpec<TripLabel>(false, true, false) {
                @Override
                public boolean processItem(TripLabel label, int index) {
                    if (oldestTripLabelVersionNeededForUpdate != null && oldestTripLabelVersionNeededForUpdate >= label.version) {
                        return false;
                    }

                    updatedLabels.setResult(true);
                    mTripLabelVersions.updateDriveLabelVersion(shortUserId, label);
                    return true;
                }
            });
        } else {
            searchSegmentedData(TripLabel.RESULTSEGMENT_TYPE, u, new QuerySpec<TripLabel>(false, true, false) {
                @Override
                public boolean processItem(TripLabel label, int index) {
                    // Search to the entry of interest, stopping once the known versions are reached
                    try {
                        // Before the wanted trip is reached, scanning continues only while labels
                        // are newer than the known version, or no version is known.
                        if (label.id.equals(updateTripId)) {
                            boolean updateLocalCacheNeeded = !mTripLabelVersions.hasDriveLabelVersion(updateTripId) ||
                                    mTripLabelVersions.getDriveCurrentLabelVersion(updateTripId).label.version < label.version;

                            if (updateLocalCacheNeeded) {
                                mTripLabelVersions.updateDriveLabelVersion(shortUserId, label);
                                updatedLabels.setResult(true);
                            }
                            return false;
                        }
                        if (oldestTripLabelVersionNeededForUpdate == null || oldestTripLabelVersionNeededForUpdate < label.version) {
                            return true;
                        }
                        return false;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        if (updatedLabels.getResult()) {
            // write the labels to disk only on updates to labels
            Sp.get().edit().putString(PREF_TRIP_LABELS_KEY, mTripLabelVersions.toJSONString()).apply();
        }

        return updatedLabels.getResult();
    }

    /**
     * Retrieve the labels newer than the given version from the server.
     *
     * @param oldestTripVersionNeedingUpdates the newest label version already known
     */
    public boolean synchDriveLabels(Integer oldestTripVersionNeedingUpdates, Integer reportingShortId) throws Exception {
        // Full refresh for the user, with no single trip targeted.
        return synchDriveLabels(oldestTripVersionNeedingUpdates, reportingShortId, null);
    }

    /**
     * Builds relative service urls. Paths without a query always end with a slash.
     */
    public static class PathBuilder {
        /**
         * Builds paths by plain concatenation, appending values as given. For example,
         * make("/api/v1/drives/").appendQueryParameter("user_id", "17").build() gives
         * /api/v1/drives/?user_id=17.
         */
        public StringBuilder builder = new StringBuilder();
        public boolean hasQueryP = false;

        public static PathBuilder make(String base) {
            PathBuilder pathBuilder = new PathBuilder();
            pathBuilder.builder.append(base);
            return pathBuilder;
        }

        public PathBuilder appendPathSegment(String segment) {
            // Each segment gets its own trailing slash: appending 42 to /api/v1/groups/ gives
            // /api/v1/groups/42/.
            builder.append(segment).append('/');
            return this;
        }

        public PathBuilder appendQueryParameter(String key, String value) {
            // The first parameter is introduced with a question mark and each later one with an
            // ampersand.
            if (!hasQueryP) {
                builder.append("?");
                hasQueryP = true;
            } else {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
            return this;
        }

        public String build() {
            String path = builder.toString();
            // A slash is added only when the path has no query and does not already end in one. A
            // path with a query is returned unchanged.
            return !hasQueryP && !path.endsWith("/") ? path + "/" : path;
        }
    }

    public static class DaoClearData {
    }

    /**
     * Handled by onFamilyDataCleared.
     */
    public static class FamilyClearData {
    }

    /**
     * Posted by notifyGroupStatusChanged and by onFamilyDataCleared.
     */
    public static class FamilyStatusChanged {
    }

    public static class GetStartedClearData {
    }

    public static class VehicleClearData {
    }

    /**
     * Use this handler to help refine the set of items to be added. Return false to break out of the loop
     *
     * @see #searchSegmentedData(Type, String, QuerySpec)
     */
    public static abstract class QuerySpec<S> {
        /**
         * A private copy of the caller's map, so searchDataSegment can add the no-cache entry
         * without touching the map the caller passed.
         */
        public HashMap<String, String> queryParams;
        public boolean forceCache = false;
        /**
         * When true, searchDataSegment adds the no-cache parameter to every page request of the
         * search.
         */
        public boolean forceFresh = false;
        /**
         * When true, searchSegmentedData fetches each selectable item again from its own URL
         * before caching it, costing one extra GET per item.
         */
        public boolean updateCachePerItem = false;

        public QuerySpec(boolean requestForcedCache, boolean doRefresh, boolean requestPerItemAsUpdateNeeded) {
            // Starts with no extra query parameters.
            this(requestForcedCache, doRefresh, requestPerItemAsUpdateNeeded, null);
        }

        public QuerySpec(boolean requestForcedCache, boolean doRefresh, boolean requestPerItemAsUpdateNeeded, HashMap<String, String> params) {
            forceCache = requestForcedCache;
            forceFresh = doRefresh;
            updateCachePerItem = requestPerItemAsUpdateNeeded;
            queryParams = new HashMap<>();
            if (params != null) {
                queryParams.putAll(params);
            }
        }

        /**
         * Definition of query parameters provided by this URL Get call
         */
        public HashMap<String, String> getQueryParams() {
            return queryParams;
        }

        /**
         * Should this get request the most recent server content?
         */
        public boolean isForceFresh() {
            return forceFresh;
        }

        public boolean shouldCache() {
            return forceCache;
        }

        /**
         * Should each selectable item be pulled again from its own url before it is cached?
         */
        public boolean shouldUpdateCachePerItem() {
            return updateCachePerItem;
        }

        /**
         * Process a single item; return false to stop the search
         */
        public abstract boolean processItem(S item, int index);
    }

    /**
     * The base enumeration for the main API data points
     */
    public enum BaseDataEndpoint {

        // Users
        APP_USERS("/api/v1/appusers/",
                new TypeToken<ResultSegment<MemberProfile>>() {
                }.getType(),
                new TypeToken<MemberProfile>() {
                }.getType()),

        // relationships between users and families
        USER_GROUPS("/api/v1/usergroups/",
                new TypeToken<ResultSegment<Relationship>>() {
                }.getType(),
                new TypeToken<Relationship>() {
                }.getType()),

        /**
         * Family group resources: creating, deleting and testing a group all address this path.
         */
        GROUPS("/api/v1/groups/",
                new TypeToken<ResultSegment<Group>>() {
                }.getType(),
                new TypeToken<Group>() {
                }.getType()),

        /**
         * Listing pages hold DriveLink entries, and each is resolved to a full Drive through its
         * linked URL.
         */
        DRIVES("/api/v1/drives/",
                new TypeToken<ResultSegment<DriveLink>>() {
                }.getType(),
                new TypeToken<DriveLink>() {
                }.getType()),

        /**
         * Reuses the type tokens that TripLabel declares for itself instead of building new ones.
         */
        TRIPLABELS("/api/v1/drive_labels/",
                TripLabel.RESULTSEGMENT_TYPE,
                TripLabel.SERIALIZABLE_TYPE),

        // profile info
        PROFILE_FIELDS("/api/v1/profilefields/",
                new TypeToken<ResultSegment<ProfileField>>() {
                }.getType(),
                new TypeToken<ProfileField>() {
                }.getType());

        /**
         * Always ends with a slash, so resource paths built from it have no doubled or missing
         * separators.
         */
        public String baseUrl;
        public Type resultType;
        public Type itemType;

        BaseDataEndpoint(String baseEndpoint, Type resultSegmentType, Type itemsType) {
            baseUrl = baseEndpoint;
            resultType = resultSegmentType;
            itemType = itemsType;
        }

        public PathBuilder buildUrl() {
            // Returns a fresh builder each time, so appended parameters never carry over between
            // requests.
            return PathBuilder.make(baseUrl);
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public Type getItemType() {
            return itemType;
        }

        public Type getResultSegmentType() {
            return resultType;
        }

        public String getUrlWithResource(int id) {
            // For USER_GROUPS and id 5 this builds /api/v1/usergroups/5/.
            return getUrlWithResource("" + id);
        }

        public String getUrlWithResource(String id) {
            // Also used with the literal me, giving /api/v1/appusers/me/ for the signed-in user.
            return buildUrl().appendPathSegment("" + id).build();
        }
    }

}
