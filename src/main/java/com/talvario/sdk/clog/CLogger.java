package com.talvario.sdk.clog;

import android.content.Context;

import com.talvario.sdk.Clock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes log lines to the device log, a file in the app's files dir. rotate() closes the current
 * file and renames it to a rotated file, which UploadDeviceLogsWorker uploads and deletes; writing
 * continues in a new current file.
 */
public class CLogger {
    public static final String LOG_DIR = "clog";
    public static final String CURRENT_FILE = "device_log_current.txt";
    public static final String ROTATED_PREFIX = "device_log_";
    public static final String ROTATED_SUFFIX = ".log";
    /**
     * The current file is rotated after a flush once it has grown to this size.
     */
    public static final long MAX_FILE_BYTES = 1024 * 1024;

    private final File dir;
    private final File current;
    private BufferedWriter out;

    public CLogger(Context context) {
        dir = getLogDir(context);
        current = new File(dir, CURRENT_FILE);
    }

    public static File getLogDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), LOG_DIR);
    }

    /**
     * Rotated files waiting for upload, oldest first; the current file is never among them.
     */
    public static List<File> getRotatedFiles(Context context) {
        File[] files = getLogDir(context).listFiles();
        List<File> rotated = new ArrayList<>();
        if (files == null) {
            return rotated;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(ROTATED_PREFIX) && f.getName().endsWith(ROTATED_SUFFIX)) {
                rotated.add(f);
            }
        }
        return Collections.unmodifiableList(rotated);
    }

    private BufferedWriter open() throws IOException {
        if (out == null) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Appends, so lines written before a restart stay in the current file.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(current, true), Charset.forName("UTF-8")));
        }
        return out;
    }

    public void write(CLogLine line) throws IOException {
        open().write(line.format());
    }

    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    public boolean needsRotation() {
        return current.length() >= MAX_FILE_BYTES;
    }

    /**
     * Closes the current file and renames it to device_log_<time>.log; the next write opens a new
     * current file. An empty current file is left in place.
     */
    public void rotate() throws IOException {
        if (out != null) {
            try {
                out.close();
            } finally {
                out = null;
            }
        }
        if (!current.exists() || current.length() == 0) {
            return;
        }
        File rotated = new File(dir, ROTATED_PREFIX + Clock.now() + ROTATED_SUFFIX);
        if (!current.renameTo(rotated)) {
            throw new IOException("cannot rotate " + current + " to " + rotated);
        }
    }
}
