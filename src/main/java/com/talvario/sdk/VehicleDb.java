/*
 * Keeps a local SQLite cache of the user's vehicles in a single table keyed by short_vehicle_id,
 * and relays vehicle and tag requests to the App Server through PassThruRequester. Responses from
 * fetching or saving vehicles replace the cached set through setVehicles. Search, tag-link and
 * location responses pass straight to the caller without touching the cache. Database access runs
 * in methods synchronized on this helper, including the emitter used for the asynchronous read.
 * That read runs on an IO thread and delivers its list on the Android main thread.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleType;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Maintains all Vehicle-related data, using {@link PassThruRequester} to fetch data from
 * the App Server and returning data stored locally in cache via
 * {@link VehicleDb#getCachedVehicles(Observer)}.
 */
public class VehicleDb extends SQLiteOpenHelper {

    private static final String TAG = "VehicleDb";
    /**
     * SQLite file name passed to SQLiteOpenHelper; renaming it starts a fresh, empty cache.
     */
    private static final String DATABASE_NAME = "vehicles.talvario.db";
    private static final String TABLE_VEHICLES = "vehicles";
    private static final String VEHICLE_SHORT_ID = "short_vehicle_id";
    private static final String VEHICLE_TAG_MAC_ADDRESS = "tag_mac_address";
    /**
     * onUpgrade only accepts a target version of 1, so raising this number also requires changing
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Lazily created shared instance returned by get; creation is guarded by the static
     * synchronized get.
     */
    private static VehicleDb instance;
    /**
     * The whole column list is one string element, so it lands in the SELECT clause as written.
     * Its order must match the indices read in vehicleFromCursor, from 0 for short_vehicle_id to
     * 19 for start_recording_date, and the order of the CREATE TABLE in onCreate.
     */
    private static final String[] VEHICLE_COLUMNS = {
            VEHICLE_SHORT_ID + "," +
                    "vehicle_id," +
                    "registration," +
                    "vin," +
                    "make," +
                    "model," +
                    "nickname," +
                    "power_ratio," +
                    "vehicle_type," +
                    "allow_all_drivers," +
                    "primary_driver_short_user_id," +
                    "icon_id," +
                    "policy_number," +
                    "group_id," +
                    "tag_mac_address," +
                    "tag_link_date," +
                    "tag_is_active," +
                    "effective_date," +
                    "expiration_date," +
                    "start_recording_date"};
    private static final String[] SHORT_ID_COLUMNS = {VEHICLE_SHORT_ID};
    private static final String[] TAG_MAC_COLUMNS = {VEHICLE_TAG_MAC_ADDRESS};
    /**
     * Client that carries every App Server call made by this class.
     */
    private final PassThruRequester passthru;

    public VehicleDb(Context context, PassThruRequester passthru) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.passthru = passthru;
    }

    /**
     * The first caller's context is kept for the lifetime of the instance; later contexts are
     * ignored.
     */
    public static synchronized VehicleDb get(Context ctxt) {
        if (instance == null) {
            VehicleDb.instance = new VehicleDb(ctxt, PassThruRequester.get(ctxt));
        }
        return instance;
    }

    /**
     * Holds the same monitor as the synchronized methods, so the emitted list cannot observe a
     * half-finished setVehicles. It emits exactly one list, possibly empty, then completes.
     */
    public void emitVehicles(ObservableEmitter<List<Vehicle>> emitter) {
        synchronized (this) {
            ArrayList<Vehicle> res = new ArrayList<Vehicle>();
            Cursor c = null;
            try {
                c = getDb().query(TABLE_VEHICLES, VEHICLE_COLUMNS, null, null, null, null, null);
                while (c.moveToNext()) {
                    Vehicle v = vehicleFromCursor(c);
                    res.add(v);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            emitter.onNext(res);
            emitter.onComplete();
        }
    }

    /**
     * prints out all vehicles from DB.
     */
    public void dump() {
        // Uses the synchronous read, so it blocks on any ongoing write.
        List<Vehicle> vehicles = getCachedVehicles();
        int i=0;
        for (Vehicle v : vehicles) {
            CLog.i(TAG, i++ + " " + v);
        }
        if (vehicles.size() == 0) {
            CLog.i(TAG, "Database is empty");
        }
    }

    /**
     * get all vehicles from the database.  The returned List<Vehicle> will never be null, but it might be empty.
     */
    public synchronized List<Vehicle> getCachedVehicles() {
        ArrayList<Vehicle> res = new ArrayList<Vehicle>();
        Cursor c = null;

        try {
            // With no selection, every stored vehicle is returned in whatever order SQLite yields.
            c = getDb().query(TABLE_VEHICLES, VEHICLE_COLUMNS, null, null, null, null, null);

            while (c.moveToNext()) {
                Vehicle v = vehicleFromCursor(c);
                res.add(v);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return res;
    }

    /**
     * Opens or creates the database on demand, which may run onCreate or onUpgrade on first use.
     */
    public SQLiteDatabase getDb() {
        return this.getWritableDatabase();
    }

    /**
     * get a list of short vehicle ids
     */
    public synchronized List<Long> getShortVehicleIds() {
        Cursor c = null;

        try {
            // Returns a fresh mutable ArrayList, which setVehicles relies on when it removes
            // matched ids from it.
            c = getDb().query(TABLE_VEHICLES, SHORT_ID_COLUMNS, null, null, null, null, null);
            List<Long> res = new ArrayList<Long>();
            while (c.moveToNext()) {
                res.add(c.getLong(0));
            }
            return res;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void getTagLinkState(TagsLinkStateRequest request, Observer<TagsLinkStateResponse> observer) {
        // Plain pass-through; the response is not cached.
        passthru.post("/mobile/v3/get_tags_link_state", request, TagsLinkStateRequest.class, TagsLinkStateResponse.class, observer);
    }

    /**
     * return a list of linked TagMacAddresses
     */
    public synchronized List<String> getTagMacAddresses() {
        Cursor c = null;
        try {
            // Rows without a tag MAC are skipped, so the result lists only vehicles with a linked
            // tag.
            c = getDb().query(TABLE_VEHICLES, TAG_MAC_COLUMNS, VEHICLE_TAG_MAC_ADDRESS + " is not null", null, null, null, null);
            List<String> res = new ArrayList<String>();
            while (c.moveToNext()) {
                res.add(c.getString(0));
            }
            return res;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * get a specific vehicle from the database, or null if there is no such vehicle in the database.
     */
    public synchronized Vehicle getVehicle(long short_vehicle_id) {
        Cursor c = null;

        try {
            // short_vehicle_id is the primary key, so at most one row matches; the limit of "1"
            // just makes that explicit.
            c = getDb().query(TABLE_VEHICLES, VEHICLE_COLUMNS, VEHICLE_SHORT_ID + "=?", new String[]{Long.toString(short_vehicle_id)}, null, null, null, "1");

            // getCount is checked before moving because moveToNext on an empty cursor would leave
            // no row to read.
            boolean hasOne = c.getCount() > 0;
            if (hasOne) {
                c.moveToNext();
                return vehicleFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void getVehicleLocations(Observer<VehicleLocations> observer) {
        // Locations come straight from the server and are not stored.
        passthru.get("/mobile/v3/get_tag_locations", VehicleLocations.class, observer);
    }

    /**
     * Fetches the vehicles from the server and stores them in the database.
     */
    public void getVehicles(Observer<Vehicles> observer) {
        // Wraps the caller's observer so the server's list is written into the cache before the
        // caller sees it.
        passthru.get("/mobile/v3/get_vehicles_v2", null, null, null,
                Vehicles.class,
                new AppServerResponseObserver<Vehicles>(observer) {

                    @Override
                    public void onNext(Vehicles vehicles) {
                        // Replaces the whole cache, deleting local vehicles the server no longer
                        // returns.
                        VehicleDb.this.setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    public void linkVehicleToTag(SetVehicleTagRequest request, Observer<SetVehicleTagResponse> observer) {
        // serializeNulls makes fields that are null in the request appear in the JSON as null
        // instead of being omitted.
        GsonBuilder builder = GsonHelper.getBuilder();
        builder.serializeNulls();
        passthru.post("/mobile/v3/set_vehicle_tag_v2",  builder.create(), request, SetVehicleTagRequest.class,
                null, null, SetVehicleTagResponse.class,
                new AppServerResponseObserver<SetVehicleTagResponse>(observer) {

                    @Override
                    public void onNext(SetVehicleTagResponse setVehicleTagResponse) {
                        // Tag linking only logs the outcome; it does not update the cached
                        // vehicle.
                        CLog.i(TAG, "Tag linking SUCCESS: " + request);
                        super.onNext(setVehicleTagResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.i(TAG, "Tag linking FAILED: " + request + " " + e);
                        super.onError(e);
                    }
                }, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here matches VEHICLE_COLUMNS and the indices read in vehicleFromCursor;
        // dates and booleans are stored as INTEGER.
        db.execSQL("CREATE TABLE " + TABLE_VEHICLES + "(" +
                VEHICLE_SHORT_ID + " INTEGER not null primary key," +
                "vehicle_id TEXT," +
                "registration TEXT," +
                "vin TEXT," +
                "make TEXT," +
                "model TEXT," +
                "nickname TEXT," +
                "power_ratio REAL," +
                "vehicle_type INTEGER," +
                "allow_all_drivers INTEGER," +
                "primary_driver_short_user_id INTEGER," +
                "icon_id INTEGER," +
                "policy_number TEXT," +
                "group_id TEXT," +
                "tag_mac_address TEXT," +
                "tag_link_date INTEGER," +
                "tag_is_active INTEGER," +
                "effective_date INTEGER," +
                "expiration_date INTEGER," +
                "start_recording_date INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading to version 1 discards all cached vehicles by dropping and recreating the
        // table, so they are reloaded only from the next server fetch.
        if (newVersion == 1) {
            CLog.i(TAG, "Upgrading database");
            // we are dropping the tables and recreating them.
            CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
            onCreate(db);

        } else {
            // Any other target version fails the open with an SQLiteException rather than running
            // on an unknown schema.
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
    }

    /**
     * A shortVehicleId of 0 selects the add endpoint; any other value selects the update endpoint.
     * The server's returned vehicle list then replaces the cache, as in getVehicles.
     */
    public void putVehicle(final Vehicle vehicle, Observer<Vehicles> observer) {
        // A vehicle without a short id is added, otherwise it is updated

        String apiPath = vehicle.shortVehicleId!=0 ? "/mobile/v3/update_vehicle_v2" : "/mobile/v3/add_vehicle_v2" ;
        passthru.post(
                apiPath, null,
                vehicle, Vehicle.class,
                null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(observer) {

                    @Override
                    public void onNext(Vehicles vehicles) {
                        VehicleDb.this.setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }


    /**
     * Uses the same endpoint as getVehicles but with query parameters, and deliberately leaves the
     * cache alone because results are a filtered subset.
     */
    public void searchVehicles(Map<String, String> params, Observer<Vehicles> observer){
        passthru.get("/mobile/v3/get_vehicles_v2", params, null, null,
                Vehicles.class,
                new AppServerResponseObserver<Vehicles>(observer) {

                    @Override
                    public void onNext(Vehicles vehicles) {
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Set the entire content of the vehicle database.
     * <p>
     * Any vehicles in the original set not found in the new set will be removed from the database.
     */
    public synchronized void setVehicles(List<Vehicle> vs) {
        setVehicles(vs, false);
    }

    /**
     * With keepNonexistent true, vehicles are only inserted or updated and nothing is deleted.
     * With false, the database ends up holding exactly the given list.
     */
    public synchronized void setVehicles(List<Vehicle> vs, boolean keepNonexistent) {
        // An empty or null list clears the table unless keepNonexistent is set, in which case
        // nothing changes.
        if ((vs == null) || vs.size() == 0) {
            if (!keepNonexistent) {
                clearVehicles();
            }
            return;
        }

        // Starts as every stored id; each incoming id is removed, so what remains at the end is
        // the rows to delete. For example, stored ids {1, 2, 3} and incoming {2, 4} leave {1, 3}:
        // 4 is inserted, 2 is updated if it differs, and 1 and 3 are deleted.
        List<Long> vidList = getShortVehicleIds();

        for (Vehicle v : vs) {
            vidList.remove(v.shortVehicleId);

            Vehicle existing = getVehicle(v.shortVehicleId);
            // Relies on Vehicle.equals against the stored copy to skip unchanged vehicles; a null
            // existing never matches.
            if (v.equals(existing)) {
                continue;
            }

            ContentValues values = new ContentValues();
            values.put("vehicle_id", v.vehicleId);
            values.put("registration", v.registration);
            values.put("vin", v.vin);
            values.put("make", v.make);
            values.put("model", v.model);
            values.put("nickname", v.nickname);
            values.put("power_ratio", v.powerRatio);
            // The enum is stored as its numeric code and turned back with
            // VehicleType.getVehicleType on read.
            values.put("vehicle_type", VehicleType.getVehicleTypeCode(v.vehicleType));
            values.put("allow_all_drivers", v.allowAllDrivers ? 1 : 0);
            values.put("primary_driver_short_user_id", v.primaryDriverShortUserId);
            values.put("icon_id", v.iconId);
            values.put("policy_number", v.policyNumber);
            values.put("group_id", v.groupId);
            values.put("tag_mac_address", v.tagMacAddress);
            // Null dates are stored as 0, and dateFromMillis maps 0 back to null.
            values.put("tag_link_date", millisFromDate(v.tagLinkDate));
            values.put("tag_is_active", v.tagIsActive ? 1 : 0);
            values.put("effective_date", millisFromDate(v.effectiveDate));
            values.put("expiration_date", millisFromDate(v.expirationDate));
            values.put("start_recording_date", millisFromDate(v.startRecordingDate));

            if (existing == null) {
                // The key column is set only on insert; an update matches the row by this key and
                // leaves it unchanged.
                values.put(VEHICLE_SHORT_ID, v.shortVehicleId);

                // this is a new vehicle, so add it
                getDb().insert(TABLE_VEHICLES, null, values);
            } else {
                // this vehicle already exists, so update it
                getDb().update(TABLE_VEHICLES, values, VEHICLE_SHORT_ID + " = ?", new String[]{"" + v.shortVehicleId});

            }

        }

        if (!keepNonexistent) {
            // anything left over should be deleted
            for (Long del : vidList) {
                // Each leftover id is deleted one statement at a time, outside any explicit
                // transaction.
                getDb().delete(TABLE_VEHICLES, VEHICLE_SHORT_ID + " = ?", new String[]{"" + del});
            }
        }
    }

    /**
     * The cursor must be positioned on a row selected with VEHICLE_COLUMNS, since fields are read
     * by fixed index.
     */
    private Vehicle vehicleFromCursor(Cursor c) {
        Vehicle v = new Vehicle(c.getLong(0), // short vehicle id
                c.getString(1), // vehicleId
                c.getString(2), // registration
                c.getString(3), // vin
                c.getString(4), // make
                c.getString(5), // model
                c.getString(6), // nickname
                c.getFloat(7), // power ratio
                VehicleType.getVehicleType(c.getInt(8)), // vehicle type
                (c.getInt(9) == 1), // allow all drivers?
                c.getLong(10), // primary driver
                c.getInt(11), // icon
                c.getString(12), // policy number
                c.getString(13), // group id
                c.getString(14), // tag mac address
                dateFromMillis(c.getLong(15)), // tag link date
                (c.getInt(16) == 1), // tag is active
                dateFromMillis(c.getLong(17)), // effective date
                dateFromMillis(c.getLong(18)), // expiration date
                dateFromMillis(c.getLong(19)) // start recording date
        );
        return v;
    }

    /**
     * 0 means no date, so a real date at exactly epoch 0 would read back as null.
     */
    private Date dateFromMillis(long t) {
        if (t == 0) {
            return null;
        }

        return new Date(t);

    }

    private long millisFromDate(Date d) {
        if (d == null) {
            return 0;
        }
        return d.getTime();
    }

    /**
     * Removes every row and logs how many were deleted.
     */
    public synchronized void clearVehicles() {
        int deleted = getDb().delete(TABLE_VEHICLES, null, null);

        CLog.i(TAG, "Cleared " + deleted + " from vehicle database");
    }

    public void getCachedVehicles(Observer<List<Vehicle>> observer) {
        // The database read runs on an IO thread via emitVehicles, and the observer receives the
        // list on the Android main thread.
        Observable.<List<Vehicle>>create(emitter -> emitVehicles(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * get the vehicle linked to the given tag MAC address, or null if there is no such vehicle in the database.
     */
    public synchronized Vehicle getVehicle(String macAddress) {
        // A null MAC returns null without a query.
        if (macAddress == null) {
            // no such vehicle!
            return null;
        }
        Cursor c = null;

        try {
            // Several rows could share a MAC, since the column is not unique; the limit of "1"
            // returns only one of them, with no ordering given.
            c = getDb().query(TABLE_VEHICLES, VEHICLE_COLUMNS, VEHICLE_TAG_MAC_ADDRESS + "=?", new String[]{macAddress}, null, null, null, "1");

            boolean hasOne = c.getCount() > 0;
            if (hasOne) {
                c.moveToNext();
                return vehicleFromCursor(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
