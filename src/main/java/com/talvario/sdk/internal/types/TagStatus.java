/*
 * Keeps the latest known state of one tag. That state is the counters and versions decoded from a
 * binary status record, the server's connection response, and a modeled charge figure derived from
 * those counters. updateStats reads the little-endian record at fixed offsets, reading each later
 * block only when the record is long enough to contain it, and then recomputes
 * modeledMilliampHours from the values just read. setServerResponse stores the server reply that
 * firmwareUpdateReady, the Base64-decoding getters, getSessionKey and getInstructions read.
 * Mutating methods and most getters synchronize on the instance, so a parse and a read made
 * through them never interleave.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.StringUtils;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * Counters are public fields, so code that reads them directly instead of through the synchronized
 * getters can see a record that updateStats is still filling in.
 */
public class TagStatus {
    /**
     * Each flag is a distinct bit (1, 2, 4), so a flags byte can carry any combination of them.
     */
    public static final byte AUTH_FLAG_AUTH_REQUIRED = 1;
    public static final byte AUTH_FLAG_INACTIVE_TAG = 2;
    public static final byte AUTH_FLAG_AUTHENTICATED = 4;
    /**
     * These integer costs feed only the charge model for hardware major version 1, except
     * FLASH_WRITE_PAGE_COST and FLASH_ERASE_SECTOR_COST, which the major version 2 model also
     * uses.
     */
    private static final int QUIESCENT_COST = 7;
    private static final int FAST_ADVERTISE_DELTA = 70;
    private static final int SENT_PACKET_COST = 24;
    private static final int CONN_INTERVAL_COST = 25;
    private static final int FLASH_WRITE_PAGE_COST = 14; // of 256 bytes each
    private static final int FLASH_ERASE_SECTOR_COST = 600;
    private static final int NV_WRITE_COST = 560;
    private static final int STARTUP_COST = 8630;
    private static final int BT_RESYNC_COST = 63;
    private static final int SLEEP_COST = 45;
    private static final int SLOW_MODE_COST = 55;
    private static final int ADVERTISE_COST = 130;
    /**
     * Double-valued costs used only by the hardware major version 2 model in updateStats.
     */
    private static final double V2_ADVERTISE_FAST_DELTA = 78;
    private static final double V2_ADVERTISE_SLOW_DELTA = 90;
    private static final double V2_SENT_PACKET_COST = 37;
    private static final double V2_CONN_INTERVAL_COST = 31;
    private static final double V2_BOOT_COST = 9500;
    private static final double V2_BASE_COST = 52;
    private static final double V2_QUIESCENT_COST = 6.5;
    private static final double V2_NV_WRITE_COST = 560;
    /**
     * imageState holds one of these values, and updateStats forces TAG_IMAGE_OK when the record is
     * 176 bytes or shorter.
     */
    public static final byte TAG_IMAGE_OK = 0x0;
    public static final byte TAG_IMAGE_PENDING = 0x1;
    public static final byte TAG_IMAGE_CORRUPT = 0x2;
    public static final byte TAG_IMAGE_VERIFYING = 0x3;
    public static final byte TAG_IMAGE_VERIFYING_2 = 0x4;
    public static final byte TAG_IMAGE_PENDING_FORCE = 0x5;
    public static final byte TAG_IMAGE_TRANSFERRING = 0x6;
    /**
     * UUIDs ending in 0000-1000-8000-00805f9b34fb are 16-bit Bluetooth SIG assigned numbers
     * expanded onto the standard Base UUID; the others are full 128-bit values.
     */
    public static final String TAG_SERVICE_UUID = "333e15dd-3535-4076-9f89-25d62271ad95";
    public static final String TAG_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String TAG_AUTH_UUID = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    public static final String TAG_INFO_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    // standard Bluetooth SIG battery service and level UUIDs
    public static final String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String TAG_RDNOTIFY_UUID = "8AC32D3F-5CB9-4D44-BEC2-EE689169F626";
    public static final String TAG_ACCEL_NOTIFY_UUID = "A5BC4B30-0D1E-4AB7-9C66-7C6E76398972";
    public static final String TAG_AUDIO_NOTIFY_UUID = "B7374B79-12EF-4B6D-A717-EF1194B10729";
    public static final String TAG_STREAM_CTRL_UUID = "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C";
    public static final byte TAG_COMMAND_STARTSEND = 1;
    public static final byte TAG_COMMAND_SETTIME = 2;
    public static final byte TAG_COMMAND_SELF_TEST = 3;
    public static final byte TAG_COMMAND_SETDEVICE = 4;
    public static final byte TAG_COMMAND_ACTIVATE = 5;
    public static final byte TAG_COMMAND_DEACTIVATE = 6;
    public static final byte TAG_COMMAND_RUN_BIT = 7;
    public static final byte TAG_COMMAND_KEEPALIVE = 16;
    public static final byte TAG_COMMAND_INDICATE_LED = 19;
    public static final byte TAG_COMMAND_INDICATE_BEEP = 20;
    public static final byte TAG_COMMAND_POST_LOCATION = 22;
    public static final byte TAG_COMMAND_PANIC = 30;
    public static final byte TAG_COMMAND_ENABLE_AP = 31;
    public static final byte TAG_COMMAND_ENABLE_AUDIO_STREAM = 32;
    public static final byte TAG_COMMAND_WIFI_MODE = 34;
    public static final byte TAG_COMMAND_NEGOTIATION_CONTROL = 46;
    // Stream and object IDs
    public static final byte STREAM_TRIP_LOG = 0x01;
    public static final byte OBJECT_USAGE_COUNTS = 0x02;
    public static final byte PICTURE_GRAB = 0x08;
    public static final byte TAG_NOTIFY_DATA = 0x0;
    public static final byte TAG_NOTIFY_SYNC = 0x1;
    public static final byte TAG_NOTIFY_IMPACT = 0x2;
    public static final byte TAG_NOTIFY_VIBE = 0x3;
    /**
     * Covers the low two bits, so masking leaves one of the values 0 through 3 (DATA, SYNC,
     * IMPACT, VIBE); it has the same value as TAG_NOTIFY_VIBE.
     */
    public static final byte TAG_NOTIFY_MASK = 0x3;
    public static final byte TAG_NOTIFY_CLOSENOW = 0x05;
    public static final byte TAG_NOTIFY_VIBEFINE = 0x06;
    public static final byte TAG_NOTIFY_STATUS = 0x07;
    public static final byte TAG_NOTIFY_PANIC = 0x09;
    private static final String TAG = "TagStatus";
    public static final byte TAG_ACTIVATION_NOT_ACTIVATED = 0x00;
    public static final byte TAG_ACTIVATION_ACTIVATED = 0x01;
    public static final byte TAG_ACTIVATION_TEST_MODE_1 = 0x02;
    public static final byte TAG_ACTIVATION_TEST_MODE_2 = 0x03;
    public final String tagMacAddress;

    /**
     * Read as an 8-byte value at offset 152, only for records longer than 152 bytes.
     */
    public long startOfLastTrip;

    public int countConnIntervals;
    public int countAccelSmNotActivated;
    public int countAccelSmSleep;
    public int countAccelSmPoweringDown;
    public int countAccelSmAborting;
    public int countAccelSmVerify;
    public int countAccelSmAdvertise;
    public int countAccelSmConnected;
    public int countBtResync;
    public int countNvramWrite;
    public int countFastAdv;
    public int countFastMode;
    public int serverConfigData;
    public int serverActivationCode;
    public int gravX;
    public int gravY;
    public int gravZ;

    /**
     * Filled from a single signed byte at offset 149, so it only ever holds whole numbers from
     * -128 to 127.
     */
    public double temperature;

    public int countErrorBoot;
    public int countErrorStackOverflow;
    public int countErrorAccelFifoOverrun;
    public int countErrorAccelDataStopped;
    public int countErrorTimerFail;
    public int countErrorNVRamFailure;
    public int countErrorFlashTimeout;
    public int countErrorFlashQueue;
    public int countErrorFlashBusyTime;
    public int countErrorFlashLog;
    public int tagConnectTime;

    public byte activationState;
    public byte lastAbortReason;
    public byte debugMode;
    public int inceptDate;

    public int countTrips;
    public int countImpacts;
    public int countEvents;
    public int countEventSeconds;
    public int countFlashErase4;
    public int countPacketsSent;
    public int countPacketOta;
    public int countXferRetx;
    public int countUserResets;
    public int countHighAccel;
    public int countStartup;
    public int imageCrc;
    public int imageLen;
    public byte imageState;
    /**
     * Read as 8 bytes at offset 120; the charge models use it only after integer division into
     * 256-byte pages.
     */
    public long countFlashWriteBytes;
    public long nextByteIndex;
    /**
     * transient keeps it out of Java serialization; updateStats reads it from offset 88 of each
     * record.
     */
    public transient int connectionNonce;

    public int sessionKeyHash0;
    public int sessionKeyHash1;

    public int bootloaderVersionMajor;
    public int bootloaderVersionMinor;
    /**
     * Both stay null until updateStats parses a version-1 record or the five-argument constructor
     * supplies them. firmwareUpdateReady returns false while currentFirmwareVersion is null.
     */
    private Version currentFirmwareVersion = null;
    private Version hardwareVersion = null;

    /**
     * Null until setServerResponse runs; every getter that reads it returns null, or false, while
     * it is null.
     */
    public TagConnectionResponse mServerResponse;

    /**
     * Written only through setBatteryLevel; updateStats never touches it.
     */
    public int batteryLevel;

    // from v3
    public int v3NvFaultGenerationCounter;
    public int v3NvFaultFlashSyncTimeouts;
    public int v3NvFaultFlashWriteError;
    public int v3NvFaultSeqnoCorrupt;
    public int v3NvFaultSeqnoTooLarge;
    public int v3NvFaultFailureCorrected ;
    public int v3NvFaultFailure;

    /**
     * Replaced on every updateStats call before the version check, so it holds the last chunk even
     * when that chunk was rejected.
     */
    public LogChunk rawStatus;

    public int v3CurrentTime;
    public int v3BitReport;
    public int v3DebugMode;

    public int v3InstalledFlashDensity;

    public int v3StartupSamplingSecs;
    public int v3AccelBootFailed;

    public int v3BlParamLvdVLimit;
    public int v3BlParamResumeSafeT;
    public int v3BlParamUpgradeSafeT;
    public int v3BlParamOpSafeT;
    public int v3BlParamSleeptime;
    public int v3BlLogAppStartAddr;
    public int v3BlLogBtlrCycles;
    public int v3BlLogResetCause;
    public int v3BlLogUpgradeRequest;
    public int v3BlLogExtFlashErrors;
    public int v3BlLogExtFlashInitErrors;
    public int v3BlLogImageNumber;
    public int v3BlLogInternalImageErrors;
    public int v3BlLogVAndTSFlashReadError;
    public int v3BlLogLvd;
    public int v3BlLogUpgradeSuccess;
    public int v3BlLogBootForced;

    /**
     * Formats bytes 6 through 11 as lowercase hex pairs joined by colons, e.g. 0x0A 0x1B 0x2C 0x3D
     * 0x4E 0x5F gives "0a:1b:2c:3d:4e:5f". Bytes 0 to 5 and anything past 11 are ignored, and an
     * array under 12 bytes gives an empty string. It reads no instance state.
     */
    public static String parseMac(byte[] bytes) {
        if (bytes.length < 12) {
            return "";
        }
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (int i = 6; i < 12; i++) {
            s.append(String.format(Locale.US, "%02x", bytes[i] & 0xFF));
            if (i < 11) {
                s.append(":");
            }
        }
        return s.toString().toLowerCase(Locale.US);
    }

    public synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    // checks to see whether the app version in the Tag is older than the one on the server
    public synchronized boolean firmwareUpdateReady() {
        // Returns true only when a current version is known and the server named a desired version
        // that versionCompare ranks above it. For example, desired 2.4 against current 2.3
        // compares as 1, giving true. Any appId mismatch also gives true, because versionCompare
        // returns 1 for it.
        if (currentFirmwareVersion == null) return false;
        if (mServerResponse == null) return false;

        Version desiredFirmwareVersion = mServerResponse.desiredFirmwareVersion;
        if (desiredFirmwareVersion == null) return false;
        return (versionCompare(desiredFirmwareVersion, currentFirmwareVersion) > 0);
    }

    // compare if version2 > version1, then result is negative
    public int versionCompare(Version version1, Version version2) {
        // Differing appIds return 1 whichever argument is larger. Otherwise major, minor and beta
        // are checked in that order: 3.1 beta 2 against 3.1 beta 5 gives -1, and 3.1 beta 0
        // against 3.1 beta 5 gives 1. It reads no instance state, so it needs no lock.
        if (version1.appId != version2.appId) {
            return 1;
        }
        if (version1.major < version2.major) {
            return -1;
        } else if (version1.major > version2.major) {
            return 1;
        } else if (version1.minor < version2.minor) {
            return -1;
        } else if (version1.minor > version2.minor) {
            return 1;
        } else if (version1.beta == version2.beta) {
            return 0;
        } else if (version2.beta == 0) {  // a beta of 0 ranks above any nonzero beta
            return -1;
        } else if (version1.beta == 0){
            return 1;
        } else if (version1.beta < version2.beta) {
            return -1;
        } else  {
            return 1;
        }
    }

    /**
     * Replaces any earlier response wholesale. Passing null clears it, which makes the firmware,
     * session key and instruction getters return null again.
     */
    public synchronized void setServerResponse(TagConnectionResponse response, String reason) {
        CLog.i(TAG, "updateWithServerResponse response="+response + " source=" + reason);
        this.mServerResponse = response;
    }

    /**
     * Decodes afresh with default Base64 flags on every call, so each caller gets a new array;
     * malformed text makes Base64.decode throw IllegalArgumentException.
     */
    public synchronized byte[] getFirmwareImage() {
        if (mServerResponse == null) return null;
        String blob = mServerResponse.desiredFirmwareImage;
        if (blob == null) return null;
        return Base64.decode(blob, 0);
    }

    /**
     * Same pattern as getFirmwareImage, applied to the response's CMAC text.
     */
    public synchronized byte[] getCmac() {
        if (mServerResponse == null) return null;
        String blob = mServerResponse.desiredFirmwareCmac;
        if (blob == null) return null;
        return Base64.decode(blob, 0);
    }

    /**
     * Same pattern as getFirmwareImage, applied to the response's CRC text.
     */
    public synchronized byte[] getCRC() {
        if (mServerResponse == null) return null;
        String blob = mServerResponse.desiredFirmwareCrc;
        if (blob == null) return null;
        return Base64.decode(blob, 0);
    }

    public synchronized Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }


    /**
     * Codes 1 to 5 map to fixed names. Any other code, 0 included, is shown signed, so a stored
     * 0xFF yields "Other[-1]".
     */
    public synchronized String getLastAbortReasonMessage() {
        switch (lastAbortReason) {
            case 1:
                return "Still";
            case 2:
                return "StackBusy";
            case 3:
                return "KeepAlive";
            case 4:
                return "NoAuth";
            case 5:
                return "ResetRequested";
        }
        return "Other[" + (int)lastAbortReason + "]";
    }

    /**
     * Builds a new TagSessionKey on each call from the response's key string and sessionKeyHash.
     * Returns null when there is no response or the response carries no key.
     */
    public synchronized TagSessionKey getSessionKey() {
        if (mServerResponse != null){
            String sessionKey = mServerResponse.sessionKey;
            if (sessionKey != null) {
                return new TagSessionKey(sessionKey, mServerResponse.sessionKeyHash);
            }
        }
        return null;
    }

    /**
     * Sets only the MAC; versions stay null and counters stay zero until updateStats runs.
     */
    public TagStatus(String address) {
        tagMacAddress = address;
    }

    /**
     * Returns false only when the leading 2-byte version is not 1. The first 96 bytes are read
     * unconditionally, so a shorter record throws BufferUnderflowException. Each later block is
     * read only when data.length exceeds the offset where that block starts (96, 112, 120, 144,
     * 148, 152, 160, 168, 170, 176), which keeps the buffer position aligned with the layout. Most
     * fields in blocks past the record's end keep their previous values.
     */
    public boolean updateStats(LogChunk raw) {
        synchronized (this) {
            byte[] data = raw.getData();
            rawStatus = raw;
            ByteBuffer buf = ByteBuffer.wrap(data);
            // ByteBuffer defaults to big-endian, so without this every multi-byte field would be
            // swapped; the bytes 01 00 would read as version 256 and the record would be rejected.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            short version = buf.getShort();
            if (version != 1) {
                CLog.e(TAG, "Got tag status version " + version + " which I can't parse");
                return false;
            }
            short appMajor = buf.getShort();
            short appMinor = buf.getShort();
            // Skips six bytes, moving the position to offset 12, where the nine 4-byte state
            // counters begin.
            buf.get(new byte[6]);
            countAccelSmNotActivated = buf.getInt();
            countAccelSmSleep = buf.getInt();
            countAccelSmPoweringDown = buf.getInt();
            countAccelSmAborting = buf.getInt();
            countAccelSmVerify = buf.getInt();
            countAccelSmAdvertise = buf.getInt();
            countAccelSmConnected = buf.getInt();
            countStartup = buf.getInt();
            countFastMode = buf.getInt();
            // getShort and get sign-extend into int fields, so a stored 0xFFFF reads as -1 rather
            // than 65535. The same holds for every short or byte field read below.
            serverConfigData = buf.getShort();
            serverActivationCode = buf.getShort();
            countNvramWrite = buf.getInt();
            countConnections = buf.getInt();
            gravX = buf.getShort();
            gravY = buf.getShort();
            gravZ = buf.getShort();

            countErrorBoot = buf.getShort();
            // Offset 68 is skipped, so activationState comes from offset 69.
            buf.get(); // ignored
            activationState = buf.get();
            countErrorStackOverflow = buf.getShort();
            countErrorAccelFifoOverrun = buf.get();
            countErrorAccelDataStopped = buf.get();
            countErrorFlashTimeout = buf.getShort();
            countErrorFlashQueue = buf.getShort();
            countErrorFlashBusyTime = buf.getShort();
            countErrorFlashLog = buf.getShort();

            short hardwareMajor = buf.getShort();
            short hardwareMinor = buf.getShort();
            // Rebuilt on every record; its major number decides which charge model runs below.
            hardwareVersion = new Version(hardwareMajor, hardwareMinor, (short)0, (short)0);
            short hardwareMajBuild = buf.getShort();
            // At offset 88; the unconditional part of the record ends at offset 96, right after
            // tagConnectTime.
            connectionNonce = buf.getInt();
            tagConnectTime = buf.getInt();

            if (data.length > 96) {
                countImpacts = buf.getInt();
                countEvents = buf.getInt();
                countEventSeconds = buf.getInt();
                countTrips = buf.getInt();
            }
            if (data.length > 112) {
                nextByteIndex = buf.getLong();
            }
            if (data.length > 120) {
                countFlashWriteBytes = buf.getLong();
                countFlashErase4 = buf.getInt();
                inceptDate = buf.getInt();
                countBtResync = buf.getInt();
                countConnIntervals = buf.getInt();
            }
            if (data.length > 144) {
                countPacketsSent = buf.getInt();
            }
            if (data.length > 148) {
                lastAbortReason = buf.get();
                temperature = buf.get();
                debugMode = buf.get();
                buf.get(); // blank
            }
            if (data.length > 152) {
                startOfLastTrip = buf.getLong();
            }
            if (data.length > 160) {
                countPacketOta = buf.getInt();
                countXferRetx = buf.getInt();
            }

            // The build number comes from offset 168, so the version can only be built after that
            // point. A record of 168 bytes or fewer keeps the default.
            short appBuild = 15677; /* default when the status carries no build number */
            if (data.length > 168) {
                appBuild = buf.getShort();
            }
            currentFirmwareVersion = new Version(appMajor, appMinor, hardwareMajBuild, appBuild);


            // Offset 170 is a filler byte, imageState is at 171 and countFastAdv spans 172 to 175.
            if (data.length > 170) {
                buf.get(); // filler.
                imageState = buf.get();
                countFastAdv = buf.getInt();
            }
            // The else branch runs for every record of 176 bytes or fewer. That includes records
            // of 171 to 176 bytes, where the block above already read imageState, and in all of
            // those cases imageState ends as TAG_IMAGE_OK.
            if (data.length > 176) {
                imageCrc = buf.getInt();
                imageLen = buf.getShort();
            } else {
                imageState = TAG_IMAGE_OK;
            }

            // Uses >= unlike the blocks above; the block starts at offset 182 and ends exactly at
            // 192, where the v3 block begins.
            if (data.length >= 192) {
                countErrorNVRamFailure = buf.getShort();
                countUserResets = buf.getShort();
                countErrorTimerFail = buf.getShort();
                countHighAccel = buf.getInt();
            }

            // The v3 block spans offsets 192 to 252. An exception inside is logged and swallowed,
            // leaving the fields read before it updated and the rest unchanged.
            if (data.length >= 300) {
                try {
                    v3NvFaultGenerationCounter = buf.getShort();
                    v3NvFaultFlashSyncTimeouts = buf.getShort();
                    v3NvFaultFlashWriteError = buf.getShort();
                    v3NvFaultSeqnoCorrupt = buf.getShort();
                    v3NvFaultSeqnoTooLarge = buf.getShort();
                    v3NvFaultFailureCorrected = buf.getShort();
                    v3NvFaultFailure = buf.getShort();
                    buf.getShort();         // skipped

                    v3CurrentTime = buf.getInt();
                    v3BitReport = buf.getInt();
                    v3DebugMode = buf.getInt();

                    // Offsets 220 and 221, both sign-extended from single bytes.
                    bootloaderVersionMajor = buf.get();
                    bootloaderVersionMinor = buf.get();
                    v3InstalledFlashDensity = buf.get();
                    buf.get();                          // filler

                    v3StartupSamplingSecs = buf.getInt();
                    v3AccelBootFailed = buf.getShort();
                    // bootloader parameters
                    v3BlParamLvdVLimit = buf.getShort();
                    v3BlParamResumeSafeT = buf.getShort();
                    v3BlParamUpgradeSafeT = buf.getShort();
                    v3BlParamOpSafeT = buf.getShort();
                    v3BlParamSleeptime = buf.getShort();

                    // bootloader log
                    v3BlLogAppStartAddr = buf.getShort();
                    v3BlLogBtlrCycles = buf.get();
                    v3BlLogResetCause = buf.get();
                    v3BlLogUpgradeRequest = (int)buf.get();
                    v3BlLogExtFlashErrors = buf.get();
                    v3BlLogExtFlashInitErrors = buf.get();
                    v3BlLogImageNumber = buf.get();
                    v3BlLogInternalImageErrors = buf.get();
                    v3BlLogVAndTSFlashReadError = (int)buf.get();
                    v3BlLogLvd = (int)buf.get();
                    v3BlLogUpgradeSuccess = (int)buf.get();
                    v3BlLogBootForced = (int)buf.get();
                } catch (Exception e) {
                    CLog.w(TAG, "Status shorter than expected");
                }
            }

            // Jumps to the fixed offset 392 instead of continuing from the v3 block, so the bytes
            // in between are skipped. BigInteger.toByteArray gives minimal two's-complement bytes,
            // so 255 logs as the bytes 00 FF and -1 as FF.
            if (data.length > 392) {
                buf.position(392);
                sessionKeyHash0 = buf.getInt();
                sessionKeyHash1 = buf.getInt();
                CLog.i(TAG, "session key hash " + StringUtils.getHex(BigInteger.valueOf(sessionKeyHash0).toByteArray()) + " secondary session key hash " + StringUtils.getHex(BigInteger.valueOf(sessionKeyHash1).toByteArray()));
            }

            // Resets to 0 for records of 420 bytes or fewer, so a short record never keeps the
            // type read from an earlier one.
            if (data.length > 420) {
                buf.position(420);
                lpwanDeviceType = (int) buf.get();
            } else {
                lpwanDeviceType = 0;
            }

            if (data.length > 744) {
                buf.position(460);
                lpwanDeviceType = (int) buf.get();
            }

            CLog.i(TAG, "lpwan device type " + String.valueOf(lpwanDeviceType));

            long nowSeconds = System.currentTimeMillis() / 1000;

            // The clock is cut to int seconds before subtracting; for example, incept 5,000 and
            // now 8,600 give 3,600. The result becomes 0 when the tag reports no incept date (zero
            // or negative) or one later than now.
            int sinceInceptDate = (int)nowSeconds - inceptDate;
            if (sinceInceptDate < 0 || inceptDate <= 0) {
                sinceInceptDate = 0;
            }

            // A zero count is replaced by 82% of the connection intervals, truncated, so 1,000
            // intervals give 820. This overwrites the field itself, so later reads see the
            // estimate too.
            if (countPacketsSent == 0) {
                countPacketsSent = (int) (countConnIntervals * 0.82);
            }
            // Only hardware majors 1 and 2 have a model; any other major leaves
            // modeledMilliampHours at its previous value, 0.0 if no model ever ran.
            switch (hardwareVersion.major) {
                case 1: {
                    // Unlike case 2, the connected count is excluded here and charged separately
                    // at SLOW_MODE_COST.
                    int sleepTime = countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown + countAccelSmAborting + countAccelSmVerify;
                    int sleepCosts = sleepTime * SLEEP_COST;
                    int slowModeTime = countAccelSmConnected;
                    int slowModeCosts = slowModeTime * SLOW_MODE_COST;
                    int advertiseCosts = countAccelSmAdvertise * ADVERTISE_COST;
                    // Flash bytes become whole 256-byte pages by integer division, e.g. 1,000
                    // bytes give 3 pages costing 42. Every term here uses int arithmetic.
                    int fastModeCosts = sinceInceptDate * QUIESCENT_COST
                            + countBtResync * BT_RESYNC_COST
                            + countFastAdv * FAST_ADVERTISE_DELTA
                            + (int) (countFlashWriteBytes / 256) * FLASH_WRITE_PAGE_COST
                            + countNvramWrite * NV_WRITE_COST
                            + countFlashErase4 * FLASH_ERASE_SECTOR_COST
                            + countPacketsSent * SENT_PACKET_COST
                            + countConnIntervals * CONN_INTERVAL_COST
                            + countStartup * STARTUP_COST;
                    // The trailing dots force floating-point division so the fraction survives; a
                    // summed cost of 7,200,000 yields 2.0.
                    modeledMilliampHours = (fastModeCosts + sleepCosts + slowModeCosts + advertiseCosts) / 1000. / 3600.;
                    break;
                }
                case 2: {
                    // Sums six state counters, connected included, all charged at the same
                    // V2_BASE_COST.
                    int notActivated = countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown + countAccelSmAborting
                            + countAccelSmVerify + countAccelSmConnected;
                    // Example: 100 state counts, 10 advertise, 1 startup and nothing else give
                    // 52*110 + 9,500 + 90*10 = 16,120. With 1,000 seconds since incept, 890 remain
                    // at 6.5 each, adding 5,785, and the total of 21,905 divided by 3,600,000 is
                    // about 0.00608.
                    double inactiveModeCost = (V2_BASE_COST * (notActivated + countAccelSmAdvertise))
                            + (V2_CONN_INTERVAL_COST * countConnIntervals)
                            + (V2_SENT_PACKET_COST * countPacketsSent)
                            + (V2_BOOT_COST * countStartup)
                            + (V2_ADVERTISE_SLOW_DELTA * countAccelSmAdvertise)
                            + (V2_ADVERTISE_FAST_DELTA * countFastAdv)
                            + (countFlashErase4 * FLASH_ERASE_SECTOR_COST)
                            + ((int) (countFlashWriteBytes / 256) * FLASH_WRITE_PAGE_COST)
                            + V2_NV_WRITE_COST * countNvramWrite;
                    // seconds since incept date not spent in any counted state
                    int slowModeSeconds = sinceInceptDate - (notActivated + countAccelSmAdvertise);
                    modeledMilliampHours = (inactiveModeCost
                            + (slowModeSeconds * V2_QUIESCENT_COST))
                        / 1000.
                            / 3600.;
                    break;
                }
                default: {
                    break;
                }
            }

            return true;
        }
    }

    /**
     * Returns the list object held by the stored response, or null without one.
     */
    public synchronized List<TagInstruction> getInstructions() {
        return mServerResponse != null ? mServerResponse.instructions : null;
    }

    /**
     * Declared here but written by updateStats like the fields above: lpwanDeviceType from offset
     * 420, countConnections from offset 56, and modeledMilliampHours by the charge model.
     */
    public int lpwanDeviceType;
    public double modeledMilliampHours;
    public int countConnections;

    public synchronized double getMilliAmpHours() {
        return modeledMilliampHours;
    }

    public synchronized int getLpwanDeviceType() {
        return lpwanDeviceType;
    }

    public synchronized int getCountConnections() {
        return countConnections;
    }

    public synchronized long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    /**
     * Needs no lock, because tagMacAddress is final and set once in the constructor.
     */
    public String getTagMacAddress() {
        return tagMacAddress;
    }

    public synchronized int getTripCount() {
        return countTrips;
    }

    public synchronized Version getHardwareVersion() {
        return hardwareVersion;
    }

    public synchronized Version getDesiredFirmwareVersion() {
        if (mServerResponse == null) return null;
        return mServerResponse.desiredFirmwareVersion;
    }

    /**
     * Builds a status from already known values without a record. rawStatus stays null, the model
     * stays 0.0 and the other counters stay zero until updateStats runs.
     */
    public TagStatus(String macAddress, Version hwVercode, Version currentFirmwareVersion, int countConnections, int countTrips) {
        this.tagMacAddress = macAddress;
        this.hardwareVersion = hwVercode;
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.countConnections = countConnections;
        this.countTrips = countTrips;
    }

}
