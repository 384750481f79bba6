/*
 * Opens a POST connection directly rather than through PassThruRequester, so the file is streamed
 * from disk instead of being passed as a string body. doPostToDefaultEndpoint joins the configured
 * endpoint and the path. doPost then sets headers from Configuration and the current session,
 * streams the file, and returns the connection without reading its response.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Posts a stored file as the request body, with the SDK's identifying headers. The caller reads
 * the response code and disconnects the returned connection.
 */
public class AppServerUploader {

    private static final String TAG = "AppServerUploader";

    private final CoreEnv env;

    public AppServerUploader(CoreEnv env) {
        this.env = env;
    }

    /**
     * Posts to path on the configured SDK endpoint.
     */
    public HttpURLConnection doPostToDefaultEndpoint(String path, File file, String contentType, boolean chunked) throws IOException {
        String endpoint = AppConfiguration.getConfiguration(env.getContext()).getEndpoint();
        // Avoids a double slash: an endpoint ending in "/" and a path starting with "/" join with
        // one slash; other pairs are joined as they are.
        if (endpoint.endsWith("/") && path.startsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return doPost(new URL(endpoint + path), file, contentType, chunked);
    }

    /**
     * Sends the file; chunked streams it without a length, for large tick files.
     */
    public HttpURLConnection doPost(URL url, File file, String contentType, boolean chunked) throws IOException {
        Configuration configuration = AppConfiguration.getConfiguration(env.getContext());
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestMethod("POST");
        uc.setDoOutput(true);
        uc.setConnectTimeout(30000);
        uc.setReadTimeout(60000);
        uc.setRequestProperty("Content-Type", contentType);
        uc.setRequestProperty("X-Cmt-Api-Key", configuration.getApiKey());
        uc.setRequestProperty("X-Cmt-Deviceid", configuration.getDeviceID());
        uc.setRequestProperty("X-Cmt-Version", configuration.getAppVersion() + "/android/" + configuration.getSdkVersion());
        uc.setRequestProperty("X-Cmt-Locale", Locale.getDefault().toString());
        // Without a session the upload still goes out, just without this header.
        String sessionId = UserManager.get(env.getContext()).getSecretsProvider().getSessionId();
        if (sessionId != null) {
            uc.setRequestProperty("X-Cmt-Session-id", sessionId);
        }
        if (chunked) {
            uc.setChunkedStreamingMode(8192);
        } else {
            // The Content-Length comes from file.length() here, so the file must keep its size
            // until the copy below ends.
            uc.setFixedLengthStreamingMode(file.length());
        }
        InputStream in = new FileInputStream(file);
        OutputStream out = uc.getOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write throws; the exception still
            // reaches the caller, and the connection itself is not disconnected.
            in.close();
            out.close();
        }
        // Logged before any response is read, so it records only that the bytes were written.
        CLog.i(TAG, "posted " + file.getName() + " bytes=" + file.length() + " to " + url.getPath());
        return uc;
    }
}
