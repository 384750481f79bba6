/*
 * Keeps per-tag state in an SQLite database of three tables, each keyed by the tag's MAC: the tags
 * table (company id, JSON summary, connected flag, blacklist deadline), pending connection
 * requests and the last backend responses, the latter two stored as Gson JSON. Callers share one
 * instance from get, and every public method is synchronized on it, so a read-modify-write such as
 * saveMissingChunk, which loads a response, edits it and saves it again, runs without another call
 * in between. Writers that set a single column call ensureTag first so their UPDATE has a row to
 * change. saveTagStatus is the only code that sets the connected flag, and it clears the flag
 * everywhere else first, so at most one row is marked connected.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.util.GsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What the SDK keeps about tags across restarts: each tag's summary and company id, which tag is
 * connected, tags blacklisted for a while, tag connections still to register with the backend and
 * the backend's last answer for each tag.
 */
public class TagDb extends SQLiteOpenHelper {
    private static final String TAG = "TagDb";
    private static final String DATABASE_NAME = "tags.talvario.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TAGS = "tags";
    private static final String TABLE_REQUESTS = "connection_requests";
    private static final String TABLE_RESPONSES = "server_responses";
    private static TagDb instance;

    /**
     * Public, so a second helper on the same file can be built next to the shared one from get.
     */
    public TagDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The application context is kept, so the shared instance does not hold on to an activity; the
     * first caller's context wins.
     */
    public static synchronized TagDb get(Context context) {
        if (instance == null) {
            instance = new TagDb(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Columns a row has not been given fall back to their defaults: company_id -1, connected 0 and
     * blacklisted_until 0, which isTagBlacklisted reads as not blacklisted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TAGS + "(mac TEXT not null primary key, company_id INTEGER not null default -1,"
                + " summary TEXT, connected INTEGER not null default 0, blacklisted_until INTEGER not null default 0)");
        db.execSQL("CREATE TABLE " + TABLE_REQUESTS + "(mac TEXT not null primary key, request TEXT not null)");
        db.execSQL("CREATE TABLE " + TABLE_RESPONSES + "(mac TEXT not null primary key, response TEXT not null)");
    }

    /**
     * Any version change drops all three tables with their data and recreates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUESTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESPONSES);
        onCreate(db);
    }

    /** Makes sure the tag has a row, so updates of single columns find it. */
    private void ensureTag(SQLiteDatabase db, String mac) {
        // CONFLICT_IGNORE leaves an existing row and its columns as they are; only a new MAC gets
        // a row of defaults.
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        db.insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns the column for the MAC, or null when the table has no row for it; used for the JSON
     * of requests and responses.
     */
    private String getString(String table, String column, String mac) {
        Cursor c = getReadableDatabase().query(table, new String[]{column}, "mac=?", new String[]{mac}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the status the connected tag reported as its summary and marks it the connected tag.
     */
    public synchronized void saveTagStatus(TagStatus status, long now) {
        TagSummary summary = new TagSummary();
        summary.mac = status.getTagMacAddress();
        summary.hardwareVersion = status.getHardwareVersion();
        summary.firmwareVersion = status.getCurrentFirmwareVersion();
        summary.batteryLevel = status.getBatteryLevel();
        summary.tagConnectionCount = status.getCountConnections();
        summary.tripCount = status.getTripCount();
        summary.lastConnectionTs = now;
        // Clearing every connected flag and setting this tag's one in a single transaction keeps
        // at most one row connected, even if a step fails midway.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues notConnected = new ContentValues();
            notConnected.put("connected", 0);
            db.update(TABLE_TAGS, notConnected, null, null);
            ensureTag(db, summary.mac);
            ContentValues values = new ContentValues();
            values.put("summary", GsonHelper.getGson().toJson(summary));
            values.put("connected", 1);
            db.update(TABLE_TAGS, values, "mac=?", new String[]{summary.mac});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized TagSummary getTagSummary(String mac) {
        if (mac == null) {
            return null;
        }
        // Rows without a summary, made only by company-id or blacklist updates, are not returned.
        Cursor c = getReadableDatabase().query(TABLE_TAGS, new String[]{"summary", "connected"}, "mac=? and summary is not null",
                new String[]{mac}, null, null, null);
        try {
            return c.moveToFirst() ? summaryFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The summary of the tag connected now, or null when none is.
     */
    public synchronized TagSummary getConnectedTagSummary() {
        Cursor c = getReadableDatabase().query(TABLE_TAGS, new String[]{"summary", "connected"}, "connected=1 and summary is not null",
                null, null, null, null);
        try {
            return c.moveToFirst() ? summaryFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized List<TagSummary> getTagSummaryList() {
        List<TagSummary> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_TAGS, new String[]{"summary", "connected"}, "summary is not null",
                null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(summaryFromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Column 0 must be the summary JSON and column 1 the connected flag, as all three queries ask;
     * isConnected comes from the column, not from the stored JSON.
     */
    private TagSummary summaryFromCursor(Cursor c) {
        TagSummary summary = GsonHelper.getGson().fromJson(c.getString(0), TagSummary.class);
        summary.isConnected = c.getInt(1) == 1;
        return summary;
    }

    /**
     * Only the flags are cleared; the summaries stay, so getTagSummaryList still lists each tag.
     */
    public synchronized void clearConnectedTag() {
        ContentValues values = new ContentValues();
        values.put("connected", 0);
        getWritableDatabase().update(TABLE_TAGS, values, null, null);
    }

    /**
     * Empties all three tables but keeps them, unlike onUpgrade.
     */
    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TAGS, null, null);
        db.delete(TABLE_REQUESTS, null, null);
        db.delete(TABLE_RESPONSES, null, null);
    }

    /**
     * The company id the tag advertised or the backend gave, -1 when it is not known yet.
     */
    public synchronized short getTagCompanyId(String mac) {
        Cursor c = getReadableDatabase().query(TABLE_TAGS, new String[]{"company_id"}, "mac=?", new String[]{mac}, null, null, null);
        try {
            // The same -1 is returned when the tag has no row and when its row still holds the
            // column default.
            return c.moveToFirst() ? c.getShort(0) : -1;
        } finally {
            c.close();
        }
    }

    public synchronized void setTagCompanyId(String mac, short companyId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTag(db, mac);
        ContentValues values = new ContentValues();
        values.put("company_id", companyId);
        db.update(TABLE_TAGS, values, "mac=?", new String[]{mac});
    }

    /**
     * Keeps the tag from being connected to for the given time.
     */
    public synchronized void blacklistTag(String mac, long seconds) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTag(db, mac);
        ContentValues values = new ContentValues();
        // Clock.now() is taken as milliseconds here: blacklisting for 60 s stores now + 60000.
        values.put("blacklisted_until", Clock.now() + seconds * 1000L);
        db.update(TABLE_TAGS, values, "mac=?", new String[]{mac});
        CLog.i(TAG, "blacklisted " + mac + " for " + seconds + " s");
    }

    public synchronized boolean isTagBlacklisted(String mac) {
        Cursor c = getReadableDatabase().query(TABLE_TAGS, new String[]{"blacklisted_until"}, "mac=?", new String[]{mac}, null, null, null);
        try {
            // Blacklisted only while the stored deadline lies strictly in the future; a tag with
            // no row is not blacklisted.
            return c.moveToFirst() && c.getLong(0) > Clock.now();
        } finally {
            c.close();
        }
    }

    /**
     * Keeps a tag connection to register with the backend; a newer one for the tag replaces it.
     */
    public synchronized void saveConnectionRequest(TagConnectionRequest request) {
        ContentValues values = new ContentValues();
        values.put("mac", request.tagMacAddress);
        values.put("request", GsonHelper.getGson().toJson(request));
        // CONFLICT_REPLACE on the MAC key keeps one pending request per tag.
        getWritableDatabase().insertWithOnConflict(TABLE_REQUESTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized TagConnectionRequest loadConnectionRequest(String mac) {
        String json = getString(TABLE_REQUESTS, "request", mac);
        return json == null ? null : GsonHelper.getGson().fromJson(json, TagConnectionRequest.class);
    }

    public synchronized void removeConnectionRequest(String mac) {
        getWritableDatabase().delete(TABLE_REQUESTS, "mac=?", new String[]{mac});
    }

    /**
     * The tags whose connection is still to be registered.
     */
    public synchronized List<String> getTagsToRegister() {
        List<String> macs = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_REQUESTS, new String[]{"mac"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                macs.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return macs;
    }

    /**
     * Keeps the backend's answer for the tag; when registered, the pending request is done with.
     */
    public synchronized void saveServerResponse(String mac, boolean registered, TagConnectionResponse response) {
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("response", GsonHelper.getGson().toJson(response));
        // The response is replaced whether or not the tag was registered; only a registered answer
        // removes the pending request, so an unregistered tag still appears in getTagsToRegister.
        getWritableDatabase().insertWithOnConflict(TABLE_RESPONSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (registered) {
            removeConnectionRequest(mac);
        }
    }

    public synchronized TagConnectionResponse loadServerResponse(String mac) {
        String json = getString(TABLE_RESPONSES, "response", mac);
        return json == null ? null : GsonHelper.getGson().fromJson(json, TagConnectionResponse.class);
    }

    /**
     * Records how far a missing log chunk has been read; a chunk read to its end is no longer
     * missing.
     */
    public synchronized void saveMissingChunk(String mac, LogChunkDesc desc) {
        // Does nothing without a stored response or list of missing chunks.
        TagConnectionResponse response = loadServerResponse(mac);
        if (response == null || response.missingLogChunks == null) {
            return;
        }
        Iterator<LogChunkDesc> it = response.missingLogChunks.iterator();
        while (it.hasNext()) {
            LogChunkDesc chunk = it.next();
            // Chunks are matched by start offset, and completion is judged by the given desc's
            // length. Example: start 1000, length 500: currentOffset 1500 gives 500 >= 500 and
            // removes the chunk; 1200 keeps it with currentOffset 1200.
            if (chunk.startOffset == desc.startOffset) {
                if (desc.currentOffset - desc.startOffset >= desc.length) {
                    it.remove();
                } else {
                    chunk.currentOffset = desc.currentOffset;
                }
                break;
            }
        }
        // Saved as not registered, so the pending connection request stays; with no matching chunk
        // the response is stored unchanged.
        saveServerResponse(mac, false, response);
    }
}
