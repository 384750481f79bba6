/*
 * Request that sends a social message of a given type to one friend.
 */
package com.talvario.sdk.types;

public class SendSocialMessageRequest {
    /**
     * Friend id and message type are both mutable public fields.
     */
    public int friendId;
    public SocialMessageType messageType;

    public SendSocialMessageRequest(int friendId, SocialMessageType messageType) {
        this.friendId = friendId;
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "SendSocialMessageRequest [friendId=" + friendId + ", messageType=" + messageType + "]";
    }
}
