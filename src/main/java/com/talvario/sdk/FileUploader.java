package com.talvario.sdk;

import java.io.File;

/**
 * Sends one tick file; true means it arrived and may be deleted.
 */
public interface FileUploader {
    boolean upload(int id, File file) throws UploaderException;
}
