/*
 * Uploads files to an S3 bucket with temporary session credentials taken from AwsTokens. The first
 * upload builds a client for the configured endpoint and for a region resolved from the configured
 * name, and later uploads reuse it. A client-side AWS error discards the client and invalidates
 * the tokens, so the next upload builds a fresh client from new tokens. Objects are stored under
 * userId/folderName/fileName with AES-256 server-side encryption requested.
 */
package com.talvario.sdk;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talvario.sdk.types.AwsTokens;

import java.io.File;

public class S3Uploader implements FileUploader {


    private final String regionName;
    private final String endpoint;
    private final String bucketName;
    private final String userId;

    /**
     * Null before the first upload and after any client error; upload rebuilds it from the current
     * tokens.
     */
    private AmazonS3Client s3Client;
    private final String folderName;

    public S3Uploader(String userId, String folderName, String bucketName, String endpoint, String regionName) {
        this.userId = userId;
        this.folderName = folderName;
        this.bucketName = bucketName;
        this.endpoint = endpoint;
        this.regionName = regionName;
    }


    /**
     * The SDK lookup is tried first. The fixed names below are used only if that yields no region. Any
     * other name falls back to us-east-1.
     */
    private Region resolveRegion() {
        String regionString = regionName;

        Region region = null;

        Regions r = null;
        try {
            // fromName throws IllegalArgumentException for a name it does not know; that is caught
            // so the fixed checks can still run.
            r = Regions.fromName(regionString);
        } catch (IllegalArgumentException e) {
            // Name not known to the SDK; the fixed names below apply.
        }
        if (r != null) {
            region = Region.getRegion(r);
            if (region != null) {
                return region;
            }
        }

        if ("us-west-2".equals(regionString)) {
            region = Region.getRegion(Regions.US_WEST_2);
        } else if ("us-west-1".equals(regionString)) {
            region = Region.getRegion(Regions.US_WEST_1);
        } else if ("eu-west-1".equals(regionString)) {
            region = Region.getRegion(Regions.EU_WEST_1);
        } else if ("us-east-1".equals(regionString)) {
            region = Region.getRegion(Regions.US_EAST_1);
        } else {
            CLog.w("AwsS3Uploader", "Unknown region with regionstring " + regionString + "; defaulting to us-east-1");
            region = Region.getRegion(Regions.US_EAST_1);
        }

        return region;
    }

    @Override
    public boolean upload(int i, File f) throws UploaderException {

        // The client is created once and reused until a client error occurs. If no tokens are available, every upload throws
        // until a client can be built.
        if (s3Client == null) {
            s3Client = createClient();

            if (s3Client == null) {
                throw new UploaderException(i + " Could not create AWS client");
            }
        }

        // The user id is the first segment of every object key, so an upload without one is
        // refused.
        if (userId == null) {
            throw new UploaderException(i + " Cannot uploadAndDeleteOneFile without valid userID");
        }
        long size = f.length();
        // For example, user "u1", folder "trips" and file "a.bin" give the key "u1/trips/a.bin".
        String key = userId + "/" + folderName + "/" + f.getName();

        ObjectMetadata meta = new ObjectMetadata();
        meta.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

        PutObjectRequest req = new PutObjectRequest(bucketName, key, f);
        req.setMetadata(meta);

        boolean result = false;
        // The result is true only when putObject completes. Both kinds of failure are logged and
        // returned as false rather than thrown.
        try {
            s3Client.putObject(req);
            result = true;
        } catch (AmazonClientException e) {
            CLog.w("AwsS3Uploader", e.getMessage());
            // Dropping the tokens and the client makes the next call fetch new tokens and build a
            // new client. Other exceptions keep the current client.
            AwsTokens.invalidate();
            s3Client = null;
        } catch (Exception e) {
            CLog.e("AwsS3Uploader", i + " uploadAndDeleteOneFile " + f.getName() + " size=" + size, e);
        }

        return result;
    }

    /**
     * Returns null when no tokens are available; upload turns that into an UploaderException.
     */
    public AmazonS3Client createClient() {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            return null;
        }

        ClientConfiguration cc = new ClientConfiguration();
        // Connection attempts time out after 15 seconds.
        cc.setConnectionTimeout(15000);

        BasicSessionCredentials bc = new BasicSessionCredentials(
                tokens.accessKey,
                tokens.secretKey,
                tokens.sessionToken);

        AmazonS3Client s3Client = new AmazonS3Client(bc, cc);

        com.amazonaws.regions.Region region = resolveRegion();

        s3Client.setEndpoint(endpoint);
        s3Client.setRegion(region);

        return s3Client;
    }
}
