package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.util.GsonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the stored route of a trip for drawing its map: files/maps/&lt;driveId&gt;.scored.json for a
 * scored trip, files/maps/&lt;driveId&gt;.pending.json for one still waiting for its score. A trip
 * without a stored route, or with an unreadable one, gives null. TripManager stores the map the
 * server gives for a scored trip here.
 */
public class MapDataReader {
    private static final String TAG = "MapDataReader";
    private final File mDir;

    public MapDataReader(Context context) {
        mDir = new File(context.getFilesDir(), "maps");
    }

    public MapScoredTrip getScoredDrive(String driveId) {
        return read(driveId + ".scored.json", MapScoredTrip.class);
    }

    public MapUnscoredTrip getPendingDrive(String driveId) {
        return read(driveId + ".pending.json", MapUnscoredTrip.class);
    }

    /** Stores the scored trip's map; false when it could not be written. */
    public boolean saveScoredDrive(MapScoredTrip trip) {
        File file = new File(mDir, trip.driveId + ".scored.json");
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            CLog.w(TAG, "no map data folder " + mDir);
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GsonHelper.getGson().toJson(trip, MapScoredTrip.class, writer);
            return true;
        } catch (IOException | RuntimeException e) {
            CLog.w(TAG, "map data not stored " + file.getName() + ": " + e);
            return false;
        }
    }

    private <T> T read(String name, Class<T> type) {
        File file = new File(mDir, name);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GsonHelper.getGson().fromJson(reader, type);
        } catch (IOException | RuntimeException e) {
            CLog.w(TAG, "unreadable map data " + name + ": " + e);
            return null;
        }
    }
}
