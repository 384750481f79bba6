/*
 * Social message exchanged with a friend: friend id, date and type, plus two local-only fields.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class SocialMessage {
    /**
     * localMsgId and wasSent are transient, so Java serialization and serializers that honor
     * transient leave them out.
     */
    public transient int localMsgId;
    public int friendId;
    public transient boolean wasSent;
    public Date messageDate;
    public SocialMessageType messageType;

    /**
     * This form leaves localMsgId at 0.
     */
    public SocialMessage(int friendId, Date messageDate, boolean wasSent, SocialMessageType messageType) {
        this.friendId = friendId;
        this.messageDate = messageDate;
        this.messageType = messageType;
        this.wasSent = wasSent;
    }

    /**
     * Full form that also sets the local id.
     */
    public SocialMessage(int localMsgId, int friendId, boolean wasSent, Date messageDate, SocialMessageType messageType) {
        this.localMsgId = localMsgId;
        this.friendId = friendId;
        this.wasSent = wasSent;
        this.messageDate = messageDate;
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "SocialMessage [localMsgId=" + localMsgId + ", friendId=" + friendId + ", wasSent=" + wasSent + ", messageDate=" + messageDate + ", messageType=" + messageType +  "]";
    }

}
