package com.talvario.sdk.types;

/**
 * The server's answer to invite_friends; isSuccess says whether the invitations were sent.
 */
public class InviteFriendsResponse extends AppServerResponse {
}
