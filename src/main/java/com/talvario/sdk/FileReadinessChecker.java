package com.talvario.sdk;

import java.io.File;

/**
 * Before an upload pass: a tick file the engine closed without the SDK moving it (left in the raw
 * dir by a crash) is moved to the uploads dir, and the open file is rotated once it grows past
 * the maximum upload size. Ready means nothing is left stuck in the raw dir.
 */
public class FileReadinessChecker {

    private static final String TAG = "FileReadinessChecker";

    private final TickFileStore tickFileStore;
    private final File rawFilesDir;
    private final File uploadsDir;
    private final long maxFileSize;

    public FileReadinessChecker(TickFileStore tickFileStore, File rawFilesDir, File uploadsDir, long maxFileSize) {
        this.tickFileStore = tickFileStore;
        this.rawFilesDir = rawFilesDir;
        this.uploadsDir = uploadsDir;
        this.maxFileSize = maxFileSize;
    }

    public boolean isReady() {
        File[] raw = rawFilesDir.listFiles();
        if (raw == null || raw.length == 0) {
            return true;
        }
        File newest = null;
        for (File f : raw) {
            if (newest == null || f.getName().compareTo(newest.getName()) > 0) {
                newest = f;
            }
        }
        boolean ready = true;
        for (File f : raw) {
            if (f == newest) {
                // the engine's open file
                if (f.length() > maxFileSize && !CmtService.isInDrive()) {
                    String closed = DataPusher.get(CLog.getAppContext()).closeFile();
                    CLog.i(TAG, "rotated oversized file " + closed);
                }
                continue;
            }
            if (!f.renameTo(new File(uploadsDir, f.getName()))) {
                CLog.w(TAG, "could not move " + f.getName());
                ready = false;
            }
        }
        return ready;
    }
}
