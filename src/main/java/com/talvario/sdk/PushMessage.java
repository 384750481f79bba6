/*
 * Holds the fields of one push notification, along with the notification ids and intent keys used
 * with them. Instances are built once through the constructor and printed with toString.
 */
package com.talvario.sdk;

import java.util.Map;

public class PushMessage {
    public static final int NOTE_ID_FRIEND_REQUESTS = 45012;
    public static final int NOTE_ID_FRIEND_MESSAGES = 45013;
    public static final int NOTE_ID_NEW_FRIENDS = 45014;
    public static final int NOTE_ID_NEW_RESULTS = 45015;
    public static final int NOTE_ID_NEW_ACHIEVEMENTS = 45016;
    public static final int NOTE_ID_FB_CONNECT = 45017;



    /**
     * Contains five of the six ids above; NOTE_ID_FB_CONNECT is left out.
     */
    public static final int INFO_NOTE_LIST[] = {NOTE_ID_FRIEND_REQUESTS, NOTE_ID_FRIEND_MESSAGES, NOTE_ID_NEW_FRIENDS, NOTE_ID_NEW_RESULTS, NOTE_ID_NEW_ACHIEVEMENTS};

    public static final String NOTIFICATIION_OPEN_FB_DIALOG = "com.talvario.ixviria.NOTIFICATION_OPEN_FB_DIALOG";
    public static final String NOTIFICATION_TARGET_FRIEND_ID = "com.talvario.ixviria.NOTIFICATION_TARGET_FRIEND_ID";

    /**
     * Stores t as targetView, u as targetUrl, c as customText, f as targetFriendId and id as
     * messageId.
     */
    public PushMessage(String t, String u, String c, int f, int noteId, Map<String, String> id) {
        this.targetView = t;
        this.targetUrl = u;
        this.customText = c;
        this.targetFriendId = f;
        this.noteId = noteId;
        this.messageId = id;
    }

    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetFriendId;
    /**
     * Unlike the four fields above, noteId and messageId are not final and can be reassigned after
     * construction.
     */
    public int noteId;
    public Map<String, String> messageId;

    @Override
    public String toString() {
        // messageId is left out of the output, so two messages that differ only in it print the
        // same.
        return "PushMessage [targetView=" + targetView + ", targetUrl=" + targetUrl + ", customText=" + customText
                + ", targetFriendId=" + targetFriendId + ", noteId=" + noteId + "]";
    }
}
