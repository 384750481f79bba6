package com.talvario.sdk.types;

/**
 * The badges after a claim; cached as the badge list.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
