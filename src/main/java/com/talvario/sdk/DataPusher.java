package com.talvario.sdk;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngineIF;

import java.io.File;

/**
 * Owns the telematics engine of this process: it starts it writing tick files in the raw files
 * dir, hands it the JSON the SDK pushes, and closes the current tick file into the uploads dir.
 */
public class DataPusher {

    private static final String TAG = "DataPusher";

    private static DataPusher instance;
    private static volatile FilterEngineIF filterEngine;

    private final File rawFilesDir;
    private final File uploadsDir;
    private boolean rawMode;

    private DataPusher(Context context) {
        Context appContext = context.getApplicationContext();
        rawFilesDir = appContext.getDir("fil", Context.MODE_PRIVATE);
        uploadsDir = appContext.getDir("uploads", Context.MODE_PRIVATE);
        FilterEngineIF engine = new FilterEngineIF();
        engine.setOutputDir(rawFilesDir);
        filterEngine = engine;
    }

    /**
     * Starts the engine once per process.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DataPusher(context);
            CLog.i(TAG, "engine started");
        }
    }

    public static synchronized DataPusher get(Context context) {
        init(context);
        return instance;
    }

    public static DataPusher getInstance(Context context) {
        return get(context);
    }

    /**
     * The engine, or null before init.
     */
    public static FilterEngineIF getFilterEngine() {
        return filterEngine;
    }

    public void pushJSON(String key, String json) {
        filterEngine.pushJSON(key, json);
    }

    public void pushJSONListEntry(String key, String json) {
        filterEngine.pushJSONListEntry(key, json);
    }

    /**
     * Raw mode makes the engine keep raw sensor data in the trip file.
     */
    public synchronized void setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
        filterEngine.pushJSON("raw_mode", Boolean.toString(rawMode));
    }

    /**
     * Starts a trip's tick file: the engine writes to the raw files dir from the next push.
     */
    public synchronized void activate() {
        filterEngine.setOutputDir(rawFilesDir);
        CLog.i(TAG, "activate rawMode=" + rawMode);
    }

    /**
     * Closes the engine's current tick file and moves it to the uploads dir. Returns the name it
     * has there, or null when no file was open.
     */
    public synchronized String closeFile() {
        String path = filterEngine.closeFile();
        if (path == null) {
            return null;
        }
        File closed = new File(path);
        File waiting = new File(uploadsDir, closed.getName());
        if (!closed.renameTo(waiting)) {
            CLog.w(TAG, "closeFile could not move " + closed.getName());
            return closed.getName();
        }
        return waiting.getName();
    }
}
