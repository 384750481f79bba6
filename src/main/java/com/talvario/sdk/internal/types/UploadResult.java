package com.talvario.sdk.internal.types;

import java.util.List;

/**
 * What one upload pass did: the timestamps of the files uploaded, whether there were files, and
 * the newest timestamp uploaded.
 */
public class UploadResult {
    public final List<String> uploadedDatasets;
    public final boolean hadFiles;
    public final Long newestTimestampUploaded;

    public UploadResult(List<String> uploadedDatasets, boolean hadFiles, Long newestTimestampUploaded) {
        this.uploadedDatasets = uploadedDatasets;
        this.hadFiles = hadFiles;
        this.newestTimestampUploaded = newestTimestampUploaded;
    }
}
