package com.talvario.sdk.types;

import java.util.List;

/**
 * Claims the achieved badges with these ids.
 */
public class ClaimBadgesRequest {
    public final List<String> badgeIds;

    public ClaimBadgesRequest(List<String> badgeIds) {
        this.badgeIds = badgeIds;
    }
}
