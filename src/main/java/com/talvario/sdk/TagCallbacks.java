package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;

/**
 * What a TagConnectionManager reports about its connection to the TagController that owns it.
 * Calls come on the connection's handler thread or the GATT callback thread.
 */
public interface TagCallbacks {
    void onImpact(TagImpactData impact);

    void onTagDisconnected(String mac);

    void onTagError(String error);

    void onPanic(TagPanicNotification n);

    void onStatusRequested();

    void onTagConnected(String mac, TagStatus status);

    void onTagLost(String mac);

    void onConnectAttemptFailed();

    void onNotify(byte[] data);
}
