/*
 * Serializes telematics records of many kinds to JSON with Gson and hands them to the filter
 * engine that DataPusher provides. Each typed entry point applies its own null check and logging
 * flags, then calls push (adds a list entry) or pushSingle (sets a single value). Both go through
 * enqueueOrWrite. If the engine does not exist yet, the JSON is parked in the shared pendingWrites
 * list. The next successful write, or an explicit flush, drains that list in arrival order before
 * anything newer. Locations and the config block skip this buffer entirely.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.internal.types.WiFiScanList;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.WiFiInfoTuple;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes telematics tuples as JSON to the filter engine. Tuples written before the engine
 * is available are buffered and flushed with the next write.
 */
public class TupleWriter {

    /**
     * Last battery tuple seen by write(BatteryTuple), kept so an identical reading can be
     * suppressed; it is updated even while telematics logging is off.
     */
    private static BatteryTuple lastBattery;

    /**
     * Records serialized before the engine existed, kept in arrival order; every read and write of
     * the list is guarded by synchronizing on the list itself.
     */
    private static final List<PendingWrite> pendingWrites = new ArrayList<>();

    /**
     * After this, the next battery tuple is written even if it equals the previous one.
     */
    public static void clearLastBattery() {
        lastBattery = null;
    }

    /**
     * Goes straight to DataPusher.get(context), so the config block is neither buffered nor gated
     * by the logging flags.
     */
    public static void pushConfig(Context context) {
        ConfigTuple tuple = buildConfigTuple(context);
        Type suiteToken = new TypeToken<ConfigTuple>(){}.getType();
        String json = GsonHelper.getGson().toJson(tuple, suiteToken);

        DataPusher.get(context)
                .pushJSON("config_block", json);
    }

    /**
     * Appends obj as one entry of the list stored under key.
     */
    public static <T> void push(String key, T obj, Type type) {
        enqueueOrWrite(false, key, obj, type);
    }

    /**
     * Stores obj as the single value for key rather than as a list entry.
     */
    public static <T> void pushSingle(String key, T obj, Type type) {
        enqueueOrWrite(true, key, obj, type);
    }

    /**
     * Written under the key "fraud" without checking any logging flag.
     */
    public static void pushDeviceEvent(DeviceEventTuple deviceEvent) {
        if (deviceEvent == null) {
            return;
        }
        Type suiteToken = new TypeToken<DeviceEventTuple>() {}.getType();
        TupleWriter.push("fraud", deviceEvent, suiteToken);
    }

    public static void pushUi(UITuple tuple) {
        if (tuple == null) {
            return;
        }
        Type suiteToken = new TypeToken<UITuple>(){}.getType();
        TupleWriter.push("ui", tuple, suiteToken);
    }

    public static void pushDockedState(DockedStateTuple tuple) {
        if (tuple == null) {
            return;
        }
        Type suiteToken = new TypeToken<DockedStateTuple>(){}.getType();
        TupleWriter.push("docked_state", tuple, suiteToken);
    }

    public static void write(BatteryTuple battery) {
        if (battery == null) {
            return;
        }
        // Relies on BatteryTuple.equals, so only a reading equal to the last one is dropped; an
        // unchanged level with another differing field is still written.
        if ((lastBattery != null) && lastBattery.equals(battery)) {
            // suppress the same as last
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            Type suiteToken = new TypeToken<BatteryTuple>(){}.getType();
            push("battery", battery, suiteToken);
        }
        // Updated outside the flag check, so a reading first seen while logging was off is still
        // suppressed if it repeats after logging is turned on.
        lastBattery = battery;
    }

    public static void write(UserActivity activity) {
        if (activity == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            Type suiteToken = new TypeToken<UserActivity>(){}.getType();
            push("user_activity", activity, suiteToken);
        }
    }

    public static void write(UserActivityTransition transition) {
        if (transition == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            Type suiteToken = new TypeToken<UserActivityTransition>(){}.getType();
            push("user_activity_transition", transition, suiteToken);
        }
    }

    public static void write(NetworkActivityTuple network) {
        if (network == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            Type suiteToken = new TypeToken<NetworkActivityTuple>(){}.getType();
            push("network_activity", network, suiteToken);
        }
    }

    /**
     * Written only when both phone telematics logging and Wi-Fi logging are enabled.
     */
    public static void pushWiFiScan(WiFiScanList wiFiScanList) {
        if (wiFiScanList == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()
                && AppConfiguration.isWiFiLoggingEnabled()) {
            Type suiteToken = new TypeToken<WiFiScanList>(){}.getType();
            push("wifiscan", wiFiScanList, suiteToken);
        }
    }

    public static void pushWiFiInfo(WiFiInfoTuple wiFiInfo) {
        if (wiFiInfo == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()
                && AppConfiguration.isWiFiLoggingEnabled()) {
            Type suiteToken = new TypeToken<WiFiInfoTuple>(){}.getType();
            push("wifiInfo", wiFiInfo, suiteToken);
        }
    }

    /**
     * Unlike most writers here, not gated by any logging flag.
     */
    public static void pushNetworkEnvironment(NetworkEnvironment environment) {
        if (environment == null) {
            return;
        }
        Type suiteToken = new TypeToken<NetworkEnvironment>(){}.getType();
        push("net_env", environment, suiteToken);
    }

    public static void pushStartStop(Context context, StartStopTuple tuple) {
        if (tuple == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            // A HIGH recording level first pushes the config block and a "start" Wi-Fi status; any
            // other level pushes a "stop" status. Both happen before the start_stop value itself
            // is written.
            if (tuple.level == RecordingLevel.HIGH) {
                pushConfig(context);
                pushWifiStatus(context, "start");
            } else {
                pushWifiStatus(context, "stop");
            }
            Type suiteToken = new TypeToken<StartStopTuple>(){}.getType();
            pushSingle("start_stop", tuple, suiteToken);
        }
    }

    public static void pushRawMode(RawModeTuple tuple) {
        if (tuple == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            Type suiteToken = new TypeToken<RawModeTuple>() {
            }.getType();
            push("raw_mode_calculation", tuple, suiteToken);
        }
    }

    /**
     * enabled stays null unless ACCESS_WIFI_STATE is granted, so the Wi-Fi info tuple can carry an
     * unknown enabled state.
     */
    public static void pushWifiStatus(Context context, String label) {
        boolean connected = ConnectionManager.get(context).isWiFiConnected();
        Boolean enabled = null;
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            enabled = wm.isWifiEnabled();

            // A scan list is built only with location permission as well. Its size comes from the
            // "wifi_max_logger_ap_num" preference, with 5 supplied as the default.
            if (PermissionUtils.hasMinimalNetLocPermission(context)) {
                int numAp = Sp.getPreferenceAsPositiveInteger(Sp.get()
                        , 5
                        , "wifi_max_logger_ap_num"
                        , "5");
                // A configured count of 0 or less skips the scan tuple but still writes the Wi-Fi
                // info tuple below.
                if (numAp > 0) {
                    WiFiScanList list = new WiFiScanList(wm.getScanResults(), wm.getConnectionInfo(), numAp);
                    TupleWriter.pushWiFiScan(list);
                }
            }
        }

        WiFiInfoTuple wiFiInfo = new WiFiInfoTuple(label, connected, enabled);
        TupleWriter.pushWiFiInfo(wiFiInfo);
    }

    private static ConfigTuple buildConfigTuple(Context context) {
        SharedPreferences single = Sp.get(context);
        return new ConfigTuple(context, single);
    }

    private static <T> void enqueueOrWrite(boolean single, String key, T obj, Type type) {
        // Serializing before queuing captures the object's state now, so later changes to obj do
        // not affect what is written.
        String json = GsonHelper.getGson().toJson(obj, type);
        FilterEngineIF dp = DataPusher.getFilterEngine();
        if (dp != null) {
            int n = 0;
            // Drains the backlog before the new record so the engine receives records in the order
            // they were produced. For example, if three tuples were queued before the engine
            // existed, they are written first, the log reports "Wrote 3 early tuples", and the
            // current tuple follows.
            synchronized (pendingWrites) {
                if (pendingWrites.size() > 0) {
                    n = pendingWrites.size();
                    for(PendingWrite pw : pendingWrites) {
                        if (pw.single) {
                            dp.pushJSON(pw.key, pw.json);
                        } else {
                            dp.pushJSONListEntry(pw.key, pw.json);
                        }
                    }
                }
                // Clearing inside the same lock means no queued record can be written twice or
                // added between the drain and the clear.
                pendingWrites.clear();
            }
            if (n > 0) {
                CLog.i("TupleWriter", "Wrote " + n + " early tuples");
            }
            if (single) {
                dp.pushJSON(key, json);
            } else {
                dp.pushJSONListEntry(key, json);
            }
        } else {
            // Without an engine the record waits here until the next write with an engine present,
            // or a call to flush.
            synchronized (pendingWrites) {
                pendingWrites.add(new PendingWrite(single, key, json));
            }
        }
    }

    /**
     * Locations are never buffered: with no engine the record is logged as dropped and lost.
     */
    public static void write(com.talvario.sdk.tuple.Location loc) {
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            FilterEngineIF dp = DataPusher.getFilterEngine();
            if (dp != null) {
                // Passes the fields individually; altitude is narrowed to float, and the last
                // argument is true only when the source is GPS.
                dp.pushLoc(loc.lat, loc.lon, loc.sp, loc.b, (float) loc.alt, loc.acc, loc.epoch, loc.source == LocationSource.GPS);
            } else {
                CLog.i("TupleWriter", "Dropping Location record");
            }
        }
    }

    /**
     * Written under "service_state" regardless of the logging flags.
     */
    public static void pushServiceState(ServiceStateTuple tuple) {
        if (tuple == null) {
            return;
        }
        Type suiteToken = new TypeToken<ServiceStateTuple>() {}.getType();
        TupleWriter.push("service_state", tuple, suiteToken);
    }

    // Buffered tuples for callers that need them sent on (SDK background).

    /**
     * Hands buffered tuples to the engine once it is there (started here if need be).
     */
    public static void flush(Context context) {
        // Initializes DataPusher first so the engine exists before the backlog is drained. The
        // drain then writes each queued record with the same single/list choice it was queued
        // with.
        DataPusher.init(context);
        FilterEngineIF dp = DataPusher.getFilterEngine();
        synchronized (pendingWrites) {
            for (PendingWrite pw : pendingWrites) {
                if (pw.single) {
                    dp.pushJSON(pw.key, pw.json);
                } else {
                    dp.pushJSONListEntry(pw.key, pw.json);
                }
            }
            pendingWrites.clear();
        }
    }

    /**
     * One deferred write: the already-serialized JSON, its key, and whether it is a single value
     * or a list entry.
     */
    public static class PendingWrite {
        public final boolean single;
        public final String key;
        public final String json;

        public PendingWrite(boolean single, String key, String json) {
            this.single = single;
            this.key = key;
            this.json = json;
        }
    }

}
