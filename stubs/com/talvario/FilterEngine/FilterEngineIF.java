// Stand-in for the maker's native telematics engine (com.talvario.FilterEngine.FilterEngineIF, native
// code not in the tree): it accepts what the tag code pushes into it and keeps it in memory, so a
// run or test can see what reached the engine. It also writes every push as one JSON line to the
// tick file it has open (the engine's trip data), which the SDK closes and uploads.
package com.talvario.FilterEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public class FilterEngineIF {
    /** Everything pushed, in order, as "kind:key" entries. */
    public final List<String> pushes = new ArrayList<>();
    /** Raw tag status blobs pushed, in order. */
    public final List<byte[]> rawTagStatuses = new ArrayList<>();

    public synchronized void pushJSON(String key, String json) {
        pushes.add("json:" + key);
        writeLine("json", key, json);
    }

    public synchronized void pushJSONListEntry(String key, String json) {
        pushes.add("list:" + key);
        writeLine("list", key, json);
    }

    public synchronized void pushRawTagPacket(byte[] data, String tagMacAddress) {
        pushes.add("tag_packet:" + tagMacAddress);
    }

    /** Returns 0 when the status was taken. */
    public synchronized int pushRawTagStatus(byte[] data) {
        if (data == null) {
            return -1;
        }
        rawTagStatuses.add(data.clone());
        pushes.add("tag_status");
        return 0;
    }

    /**
     * Whether the engine knows the server's time; this stand-in uses the device clock for it.
     */
    public synchronized boolean servtimeReady() {
        return true;
    }

    /** The server's time now, microseconds since the epoch. */
    public synchronized long servtimeMicros() {
        return System.currentTimeMillis() * 1000L;
    }

    public synchronized void flagTagSeriesBreak() {
        pushes.add("tag_series_break");
    }

    public synchronized void tagDisconnected() {
        pushes.add("tag_disconnected");
    }

    // Recording side (SDK background): locations, rate, clock, listeners and the tick file.

    private File outputDir;
    private File currentFile;
    private Writer currentWriter;
    private int rate;
    private EngineEventListener engineEventListener;
    private BooleanSupplier duplicateEngineListener;
    private final List<String> tickHistory = new ArrayList<>();

    /** The directory tick files are written in; a file opens with the next push. */
    public synchronized void setOutputDir(File dir) {
        outputDir = dir;
    }

    /** Closes the open tick file and returns its path, or null when none was open. */
    public synchronized String closeFile() {
        if (currentFile == null) {
            return null;
        }
        try {
            currentWriter.close();
        } catch (IOException e) {
            // the lines written so far stay in the file
        }
        String path = currentFile.getPath();
        currentFile = null;
        currentWriter = null;
        return path;
    }

    public synchronized void pushLoc(double lat, double lon, float sp, float bearing, float alt, float acc, long epoch, boolean gps) {
        pushes.add("loc");
        String json = String.format(Locale.US,
                "{\"lat\":%.7f,\"lon\":%.7f,\"sp\":%.2f,\"b\":%.1f,\"alt\":%.1f,\"acc\":%.1f,\"epoch\":%d,\"gps\":%b}",
                lat, lon, sp, bearing, alt, acc, epoch, gps);
        writeLine("loc", "loc", json);
        if (rate > 0) {
            // A recording engine makes one tick per location.
            tickHistory.add(json);
        }
    }

    public synchronized void setListeners(BooleanSupplier duplicateEngine, EngineEventListener listener) {
        duplicateEngineListener = duplicateEngine;
        engineEventListener = listener;
    }

    /** Sampling rate in Hz; 0 stops trip recording. */
    public synchronized void setRate(int rate) {
        this.rate = rate;
        pushes.add("rate:" + rate);
    }

    /** The engine clock, ms since the epoch. */
    public synchronized long getClock() {
        return System.currentTimeMillis();
    }

    /** The ticks of the last seconds (one per location while recording), as a JSON array. */
    public synchronized String retrieveTicksHistory(int from, int seconds) {
        long since = System.currentTimeMillis() - seconds * 1000L;
        StringBuilder sb = new StringBuilder("[");
        for (String tick : tickHistory) {
            long epoch = Long.parseLong(tick.replaceAll(".*\"epoch\":(\\d+).*", "$1"));
            if (epoch >= since) {
                sb.append(sb.length() > 1 ? "," : "").append(tick);
            }
        }
        return sb.append("]").toString();
    }

    /** The ticks since the previous call, as a JSON array. */
    public synchronized String updateTicksHistory(int from) {
        StringBuilder sb = new StringBuilder("[");
        for (String tick : tickHistory) {
            sb.append(sb.length() > 1 ? "," : "").append(tick);
        }
        tickHistory.clear();
        return sb.append("]").toString();
    }

    private void writeLine(String kind, String key, String json) {
        if (outputDir == null) {
            return;
        }
        try {
            if (currentFile == null) {
                currentFile = new File(outputDir, (System.currentTimeMillis() / 1000) + "_" + System.nanoTime() + ".json");
                currentWriter = new OutputStreamWriter(new FileOutputStream(currentFile), StandardCharsets.UTF_8);
            }
            currentWriter.write("{\"kind\":\"" + kind + "\",\"key\":\"" + key + "\",\"value\":" + json + "}\n");
            currentWriter.flush();
        } catch (IOException e) {
            pushes.add("write_failed:" + key);
        }
    }
}
