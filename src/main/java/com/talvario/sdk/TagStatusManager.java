/*
 * Keeps the extra state kept for tags behind one shared instance: the connected tag's status, held
 * in memory and mirrored to TagDb; a whitelist of lower-cased MAC addresses and its on/off flag,
 * both in shared preferences; company-id checks against the configured list; and per-vehicle
 * connection delays. Connection requests saved in TagDb are sent to the server by registerTags,
 * and each success is pushed to subscribers through a PublishSubject. A subscription to the user
 * manager wipes tag, vehicle, whitelist-cache and connected-tag state whenever the user id drops
 * to zero or below. The connected-tag summary is read from TagDb lazily, once.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.TagScanTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagStatusSummary;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleConnectionStatus;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import io.reactivex.Observer;
import io.reactivex.Scheduler;

import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Controller around store of the additional state we keep for the tag.
 * <p>
 * We keep current connection status and also the server response when we connect to a tag.
 */
public class TagStatusManager {
    private static final String TAG = "TagStatusManager";

    private final TagDb tagDb;
    private final VehicleDb vehicleDb;

    private static TagStatusManager instance;
    /**
     * tagStatus and connectedTagSummary are guarded by this instance's lock and are always set or
     * cleared together.
     */
    private TagStatus tagStatus;
    private TagStatusSummary connectedTagSummary;
    /**
     * Set before the database read in loadSummary, so TagDb is read at most once;
     * clearConnectedTag does not reset it, so a cleared summary is not reloaded later.
     */
    private boolean summaryLoaded = false;
    /**
     * Cache of the stored whitelist; null means isInWhiteList reads it from preferences on its
     * next call, which is why resetState sets it back to null.
     */
    private Set<String> whitelist = null;
    /**
     * Only decides whether isInWhiteList logs a MAC; it has no effect on the result.
     */
    private final Set<String> checkedWhitelistMacs = new HashSet<String>();
    private final CoreEnv coreEnv;
    /**
     * A PublishSubject keeps no history, so a subscriber only receives connections registered
     * after it subscribed.
     */
    private final PublishSubject<RegisterTagConnection> registerConnectionSubject = PublishSubject.create();
    /**
     * Shared by all tags; shouldDelayConnection logs elapsed only when it differs from this value
     * by more than ten seconds.
     */
    private long lastLoggedElapsed = 0;
    /**
     * Keyed by the MAC exactly as passed, not lower-cased; each value is the elapsedRealtime in
     * milliseconds at which that tag's current delay started.
     */
    private Map<String, Long> lastSeenTimes = new HashMap<String, Long>();

    /** @see #get(CoreEnv) */
    @Deprecated
    public static synchronized TagStatusManager get(Context context) {
        // Created lazily under the class lock; both get overloads share the one instance, so the
        // first caller's context or CoreEnv is the one used from then on.
        if (instance == null) {
            setInstance(new TagStatusManager(new DefaultCoreEnv(context),
                    TagDb.get(context), VehicleDb.get(context)));
        }
        return instance;
    }

    public static synchronized TagStatusManager get(CoreEnv coreEnv) {
        if (instance == null) {
            setInstance(new TagStatusManager(coreEnv,
                    TagDb.get(coreEnv.getContext()), VehicleDb.get(coreEnv.getContext())));
        }
        return instance;
    }

    /**
     * Replaces the shared instance; later get calls return the given manager without building a
     * new one.
     */
    public static synchronized void setInstance(TagStatusManager manager) {
        instance = manager;
    }

    public TagStatusManager(CoreEnv coreEnv,
                            TagDb tagDb,
                            VehicleDb vehicleDb) {
        this.coreEnv = coreEnv;
        this.tagDb = tagDb;
        this.vehicleDb = vehicleDb;
        // Only a warning is logged; construction continues with the empty list.
        if (isWhiteListEnabled() && getTagWhitelist().size() == 0) {
            CLog.w(TAG, "Whitelist is enabled but empty");
        }
        // The subscription lasts as long as the user manager emits and is never disposed here.
        coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {

            @Override
            public void onNext(Long value) {
                // a user id of 0 or less means no user is logged in
                if (value <= 0)
                    resetState();
            }
        });
    }

    /**
     * Subscribes to the tag connections registered with the server.
     */
    public void subscribeToRegisterTagConnections(
            Observer<RegisterTagConnection> subscriber, Scheduler
            subscribeOn) {
        // Events are delivered on the given scheduler through observeOn, not subscribeOn.
        registerConnectionSubject.observeOn(subscribeOn).subscribe(subscriber);
    }

    public TagSummary getTagSummary(String tagMac) {
        return tagDb.getTagSummary(tagMac);
    }

    public TagSummary getConnectedTagSummary() {
        return tagDb.getConnectedTagSummary();
    }

    public List<TagSummary> getTagSummaryList() {
        return tagDb.getTagSummaryList();
    }

    /**
     * Not synchronized as a whole; only clearConnectedTag takes the lock, and the two databases
     * are cleared after the in-memory state.
     */
    private void resetState() {
        whitelist = null;
        checkedWhitelistMacs.clear();
        clearConnectedTag();
        tagDb.clear();
        vehicleDb.clearVehicles();
    }

    /**
     * After this, the next shouldDelayConnection call for any tag treats it as unseen and starts a
     * new delay.
     */
    public void clearLastSeenTimes() {
        lastSeenTimes.clear();
    }

    /**
     * Clears the connected tag details. Leaves the whitelist intact.
     */
    public void clearConnectedTag() {
        // The fields are cleared under the lock, but the database write happens outside it.
        synchronized (this) {
            connectedTagSummary = null;
            tagStatus = null;
        }
        tagDb.clearConnectedTag();
    }

    /**
     * Sets the connected tag details.
     */
    public void setTagStatus(TagStatus status) {
        synchronized (this) {
            // The summary is derived from the status, then the status is saved with the current
            // time and a TagStateChange with the tag's MAC is posted on the bus.
            connectedTagSummary = new TagStatusSummary(status);
            tagStatus = status;
        }
        tagDb.saveTagStatus(status, Clock.now());
        BusProvider.getInstance().post(new TagStateChange(status.getTagMacAddress()));
    }

    /***
     * @return whether the stored company id of the tag is one we may connect to
     */
    public boolean isConnectable(String macAddress) {
        // Example: a stored 0 or -1 returns true; 7 with configured ids [3, 7] returns true; 7
        // with [3] returns false; any id with a null list returns true.
        short
                companyId = tagDb.getTagCompanyId(macAddress);
        // unknown company ids (-1 or 0) are always connectable
        if (companyId != -1 && companyId != 0) {
            List<Short> companyIds = coreEnv.getConfiguration().getTagCompanyIds();
            if (companyIds != null) {
                for (short validCompanyId : companyIds) {
                    if (companyId == validCompanyId) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Queries the server for the company id of the tag and stores it.
     *
     * @return false if the company id is known and not one we may connect to
     */
    public boolean queryIfConnectable(String macAddress) {
        // Without a network the tag is allowed and no company id is stored.
        if (!coreEnv.getConnectionManager().isNetworkAvailable()) {
            return true;
        }
        AppServerTask<Void, TagCompanyIdResponse> task = new AppServerGetTagCompanyIdTask(coreEnv, macAddress);

        // On success the server's company id is stored before it is checked, so isConnectable and
        // canResumeConnection see it later without the network.
        if (task.makeRequest() == NetworkResultStatus.SUCCESS) {
            TagCompanyIdResponse response = task.getResponse();
            short companyId = response.tagCompanyId;
            tagDb.setTagCompanyId(macAddress, companyId);

            List<Short> companyIds = coreEnv.getConfiguration().getTagCompanyIds();
            if (companyIds != null) {
                for (short validCompanyId : companyIds) {
                    if (companyId == validCompanyId) {
                        CLog.i(TAG, "queryIfConnectable match=" + companyId);
                        return true;
                    }
                }

                CLog.i(TAG, "queryIfConnectable: no match, companyId=" + companyId + " mac=" + macAddress);
                DebugUtils.toast(coreEnv.getContext(), TAG, "Not connecting to tag " + macAddress + " (" + companyId + ")" + ", not in " + companyIds.toString(), false);
                return false;
            }
            // A null configured list accepts every company id.
            return true;
        } else {
            // On failure a negative stored id is replaced with 0, which isConnectable also treats
            // as unknown; an existing positive id is kept. Example: -1 becomes 0.
            if (tagDb.getTagCompanyId(macAddress) < 0) {
                CLog.w(TAG, "queryIfConnectable returnCode=" + task.getCode() + " mac=" + macAddress);
                tagDb.setTagCompanyId(macAddress, (short) 0);
            }
        }
        return true;
    }

    /**
     * If we are currently registered with a tag.
     *
     * @return null if we have not (or are not) connected
     */
    public synchronized TagStatusSummary getConnectedTag() {
        // Does not call loadSummary, so it returns null until isConnected,
        // getConnectedTagMacAddress or setTagStatus has filled the summary.
        return connectedTagSummary;
    }

    /**
     * @return whether we are connected to a tag
     */
    public synchronized boolean isConnected() {
        loadSummary();
        return connectedTagSummary != null;
    }

    public synchronized String
    getConnectedTagMacAddress() {
        loadSummary();
        return connectedTagSummary != null ? connectedTagSummary.tagMacAddress : null;
    }

    /**
     * Called from other synchronized methods; the lock is reentrant, so the nested call does not
     * block.
     */
    private synchronized void loadSummary() {
        if (summaryLoaded) return;
        summaryLoaded = true;
        TagSummary tag = tagDb.getConnectedTagSummary();
        if (tag != null) {
            connectedTagSummary = new TagStatusSummary(tag);
        }
    }

    /**
     * @return the status of the connected tag
     */
    public synchronized TagStatus getTagStatus() {
        return tagStatus;
    }

    /**
     * @return {@literal true} if the specified device is in our whitelist; {@literal false} if not.
     * If the list of whitelisted devices is empty, {@literal false} will also be returned.
     */
    public synchronized boolean isInWhiteList(String tagMacAddress) {
        // A null MAC throws instead of returning false.
        if (tagMacAddress == null) {
            throw new CmtRuntimeException("isInWhiteList: tagMacAddress cannot be null");
        }
        if (whitelist == null)
            whitelist = coreEnv.getSp().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
        // Lower-cased to match how setTagWhitelist stores the entries, so "AA:BB" and "aa:bb" give
        // the same answer.
        String key = tagMacAddress.toLowerCase(Locale.US);
        // each mac address is logged only once
        boolean log = false;
        if (!checkedWhitelistMacs.contains(key)) {
            log = true;
            checkedWhitelistMacs.add(key);
        }
        // An empty whitelist returns false whether or not the whitelist is enabled; this method
        // never reads the enabled flag.
        if (whitelist.size() == 0) {
            return false;
        }
        boolean match = whitelist.contains(key);
        if (log) CLog.i(TAG, "isInWhiteList " + match + " mac=" + key);
        return match;
    }

    /**
     * @return The whitelist of devices that we are allowed to connect to.
     */
    public synchronized Set<String> getTagWhitelist() {
        // Read from preferences on every call, not from the cached whitelist field.
        return Sp.get().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
    }

    /**
     * @return {@literal true} if the whitelist is enabled; {@literal false} otherwise.
     * Defaults to false.
     */
    public synchronized boolean isWhiteListEnabled() {
        return coreEnv.getSp().getBoolean("IS_TAG_WHITELIST_ENABLED_KEY", false);
    }

    /**
     * Sets the whitelist.
     */
    public synchronized void setTagWhitelist(Set<String> newWhitelist) {
        if (newWhitelist == null) {
            throw new CmtRuntimeException("setTagWhitelist: whitelist cannot be null");
        }
        // mac addresses are stored in lower case
        Set<String> insensitiveWhitelist = new HashSet<String>();
        for (String s : newWhitelist)
            insensitiveWhitelist.add(s.toLowerCase(Locale.US));
        // An unchanged list writes nothing and leaves the cache as it is.
        if (insensitiveWhitelist.equals(getTagWhitelist())) {
            return;
        }

        boolean enabled = isWhiteListEnabled();
        CLog.i(TAG, "setTagWhitelist " + insensitiveWhitelist + " isEnabled=" + enabled);

        // The cache is updated at once; apply() writes the preferences asynchronously.
        whitelist = insensitiveWhitelist;
        Sp.get().edit().putStringSet("TAG_WHITELIST_KEY", whitelist).apply();

    }

    /**
     * Enable or disable the white list set through {@link #setTagWhitelist(Set)}.
     */
    public synchronized void setWhiteListEnabled(boolean enable) {
        boolean current = isWhiteListEnabled();

        if (current == enable) {
            return;
        }
        CLog.i(TAG, "setWhiteListEnabled: change " + current + "->" + enable);

        // apply() writes asynchronously; isWhiteListEnabled reads the new value right away from
        // the same preferences object.
        coreEnv.getSp().edit().putBoolean("IS_TAG_WHITELIST_ENABLED_KEY", enable).apply();
    }

    /**
     * @return true if some tags were neither registered nor rejected by the server
     */
    public
    boolean registerTags() {
        boolean missing = false;

        // A null list from TagDb counts as nothing missing.
        List<String> tagsToRegister = tagDb.getTagsToRegister();
        if (tagsToRegister == null) {
            return false;
        }

        int code = 0;
        int total = tagsToRegister.size();
        int registered = 0;
        int failed = 0;
        // Requests are sent one by one on the calling thread, each call blocking until its
        // response arrives.
        for (String name : tagsToRegister) {

            TagConnectionRequest request = tagDb.loadConnectionRequest(name);

            TagConnectionResponse response;

            AppServerTask<TagConnectionRequest, TagConnectionResponse> task =
                    new AppServerTagConnectionTask(coreEnv, request);
            NetworkResultStatus status = task.makeRequest();
            // Holds only the last task's code and is used only in the summary log.
            code = task.getCode();
            // A success stores the response, marks it, and emits the request and response pair to
            // subscribers.
            if (status == NetworkResultStatus.SUCCESS) {
                response = task.getResponse();
                tagDb.saveServerResponse(name, true, response);
                registerConnectionSubject.onNext(new RegisterTagConnection(request, response));
                // Any other failure, such as a 5xx or network error, leaves the request in TagDb
                // for a later call and counts as missing.
                ++registered;
            } else if (task.getCode() >= 400 && task.getCode() < 500) {
                /* rejected by the server; the request is dropped */
                CLog.w(TAG, "registerTags: server rejected request " + name);
                tagDb.removeConnectionRequest(name);
                ++failed;
            }

        }
        if (total > 0) {
            CLog.i(TAG, "registerTags " + registered + "/" + failed + "/" + total + " " + code);
        }
        // Example: 5 requests, 3 registered, 1 rejected with 4xx, 1 timed out: 4 < 5, so true is
        // returned.
        if ((registered + failed) < total) {
            missing = true;
        }
        return
                missing;
    }

    /**
     * Stores and emits a connection registered elsewhere, with no request to the server.
     */
    public void onTagConnected(String macAddress, RegisterTagConnection connection) {
        tagDb.saveServerResponse(macAddress, true, connection.response);
        registerConnectionSubject.onNext(connection);
    }

    public void saveConnectionRequest(TagConnectionRequest request) {
        tagDb.saveConnectionRequest(request);
    }

    public void setTagCompanyId(String name, short companyId) {
        tagDb.setTagCompanyId(name, companyId);
    }

    /**
     * Unlike isConnectable, a 0 or -1 id is not accepted here, and a null configured list falls
     * through to the vehicle check.
     */
    public boolean canResumeConnection(String name) {
        short
                companyId = tagDb.getTagCompanyId(name);

        List<Short> companyIds = coreEnv.getConfiguration().getTagCompanyIds();
        if (companyIds != null) {
            for (short validCompanyId : companyIds) {
                if (companyId == validCompanyId) {
                    CLog.di(TAG, "canResumeConnection", "mac= " + name + " companyId=" + companyId);
                    return true;
                }
            }
        }

        // The tag may also resume if the current user's vehicle for this MAC is within its dates,
        // as primary or secondary driver.
        VehicleConnectionStatus status = getVehicleConnectionStatus(name);
        if (status == VehicleConnectionStatus.PRIMARY_DRIVER || status == VehicleConnectionStatus.SECONDARY_DRIVER) {
            return true;
        }
        CLog.di(TAG, "canResumeConnection", "status=" + status);
        return false;

    }

    private VehicleConnectionStatus getVehicleConnectionStatus(String macAddress) {
        Vehicle vehicle = vehicleDb.getVehicle(macAddress);
        return getVehicleStatus(vehicle);
    }

    public void saveMissingChunk(String name, LogChunkDesc desc) {
        tagDb.saveMissingChunk(name, desc);
    }

    /**
     * @return the first missing log chunk of the tag, or null if there is none
     */
    public LogChunkDesc getNextMissingChunk(String macAddress) {
        // Returns the first entry without removing it, so the same chunk comes back until the
        // stored server response changes.
        TagConnectionResponse response = tagDb.loadServerResponse(macAddress);
        if (response != null) {
            if (response.missingLogChunks == null || response.missingLogChunks.size() == 0) {
                CLog.di(TAG, "getNextMissingChunk", "no missing chunks");
                return null;
            }
            LogChunkDesc logChunkDesc = response.missingLogChunks.get(0);
            CLog.di(TAG, "getNextMissingChunk", "found missing chunk");
            return logChunkDesc;
        }
        CLog.di(TAG, "getNextMissingChunk", "no existing server response");
        return null;
    }

    public TagConnectionResponse getServerResponse(String macAddress) {
        return tagDb.loadServerResponse(macAddress);
    }

    /**
     * @return 0 to connect now,
     * 1 to delay this connection,
     * -1 if the vehicle's dates do not allow a connection
     */
    public int
    shouldDelayConnection(String macAddress, int reconnectRequestCount) {
        // Stays 0 for a tag with no entry in lastSeenTimes.
        long
                lastConnectionTime = 0;
        long
                tagConnectionDelayResetMillis = coreEnv.getInternalConfiguration().getTagConnectionDelayResetMillis();
        VehicleConnectionStatus status;
        Vehicle vehicle = vehicleDb.getVehicle(macAddress);
        status = getVehicleStatus(vehicle);
        long
                delayMillis;
        // Driver statuses take their configured delays; statuses not listed fall to the
        // secondary-driver delay.
        switch (status) {
            case PRIMARY_DRIVER:
                delayMillis = coreEnv.getInternalConfiguration().getTagConnectionDelayPrimaryDriver();
                break;

            case SECONDARY_DRIVER:
                delayMillis = coreEnv.getInternalConfiguration().getTagConnectionDelaySecondaryDriver();
                break;

            case UNKNOWN_VEHICLE:
                delayMillis = coreEnv.getInternalConfiguration().getTagConnectionDelayNotOnPolicy();
                break;

            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                // A negative delay marks a vehicle outside its recording dates and makes the
                // method return -1.
                delayMillis = -1;
                break;

            default:
                delayMillis = coreEnv.getInternalConfiguration().getTagConnectionDelaySecondaryDriver();
        }

        StringBuilder
                debugString = new StringBuilder();
        debugString.append(macAddress).append(" ").append(status)
                .append(" shortVehicleId=").append(vehicle != null ? vehicle.shortVehicleId : "-1").append(" ");

        // Low battery, location off, standby or power save raise the delay to at least the
        // low-battery value. Example: primary delay 0 and low-battery value 60000 give 60000, so
        // the connection then waits.
        if (delayMillis >= 0) {
            boolean
                    batteryOK = BatteryMonitor.get(coreEnv.getContext()).hasSufficientBattery(true);
            boolean
                    locationEnabled = PermissionUtils.isLocationEnabled(coreEnv.getContext());
            boolean
                    standbyMode = StandbyModeManager.get(coreEnv.getContext()).isInStandby();
            boolean
                    powerSaveMode = BatteryOptimizationUtils.isInPowerSave(coreEnv.getContext());

            if (!batteryOK || !locationEnabled || standbyMode || powerSaveMode) {
                delayMillis = Math.max(coreEnv.getInternalConfiguration().getTagConnectionDelayLowBatteryOrNoLocation(), delayMillis);
            }
            debugString.append("issues=[");
            if (!batteryOK) {
                debugString.append(" BATTERY ");
            }
            if (!locationEnabled) {
                debugString.append(" LOCATION ");
            }
            if (standbyMode) {
                debugString.append(" STANDBY ");
            }
            if (powerSaveMode) {
                debugString.append(" POWERSAVE ");
            }
            debugString.append("] ");
        }
        // The tuple is pushed to the filter engine under "tag_scan" on every call, before the
        // delay is checked.
        TagScanTuple
                tuple = new TagScanTuple(macAddress, delayMillis, reconnectRequestCount);

        String
                json = GsonHelper.getGson().toJson(tuple, new com.google.gson.reflect.TypeToken<TagScanTuple>() {
        }.getType());

        coreEnv.getFilterEngine().pushJSONListEntry("tag_scan", json);

        int result = 0;
        // A delay of exactly 0 skips this block and returns 0 with no timing kept.
        if (delayMillis > 0) {
            long
                    now = Clock.elapsedRealtime();
            // An unseen tag keeps lastConnectionTime at 0, so elapsed equals the time since boot;
            // such a tag always starts a new delay.
            if (lastSeenTimes.containsKey(macAddress)) {
                lastConnectionTime = lastSeenTimes.get(macAddress);
            }
            long
                    elapsed = now - lastConnectionTime;
            result = 1;
            /*
             * restart the delay if the tag was last seen longer ago than the reset interval
             */
            if (!lastSeenTimes.containsKey(macAddress) || elapsed > tagConnectionDelayResetMillis) {
                lastSeenTimes.put(macAddress, now);
                debugString.append("SettingLastSeenTime ");
            } else if (elapsed >= delayMillis) {
                debugString.append("FinishedDelay ");
                result = 0;
            } else {
                debugString.append("ContinuingDelay ");
            }

            // lastLoggedElapsed is shared across tags, so one tag's logged value can suppress
            // another's.
            if (Math.abs(elapsed - lastLoggedElapsed) > TimeUnit.SECONDS.toMillis(10)) {
                lastLoggedElapsed = elapsed;
                debugString.append("elapsed=").append(elapsed).append(" ");
            }
        } else if (delayMillis < 0) {
            // Dates rule out a connection; no timing is kept for this tag.
            result = -1;
        }
        CLog.di(TAG, "shouldDelayConnection", debugString.toString() + "delay=" + delayMillis);
        return
                result;
    }

    /**
     * Dates are checked before drivers: a vehicle before its start date or past its expiry gets
     * that status even for the primary driver; a null date skips its check, and any user other
     * than the primary driver counts as secondary.
     */
    private VehicleConnectionStatus getVehicleStatus(Vehicle vehicle) {
        VehicleConnectionStatus status;
        if (vehicle == null) {
            status = VehicleConnectionStatus.UNKNOWN_VEHICLE;
        } else {
            Date now = new Date();
            if (vehicle.startRecordingDate != null && now.getTime() < vehicle.startRecordingDate.getTime()) {
                status = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && now.getTime() > vehicle.expirationDate.getTime()) {
                status = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else if (vehicle.primaryDriverShortUserId == coreEnv.getUserManager().getUserID()) {
                status = VehicleConnectionStatus.PRIMARY_DRIVER;
            } else {
                status = VehicleConnectionStatus.SECONDARY_DRIVER;
            }
        }
        return
                status;
    }
}
