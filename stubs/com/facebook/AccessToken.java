// Stands in for the Facebook SDK's AccessToken (com.facebook.android:facebook-core): the token of
// the Facebook account signed in on this device, with the permissions it declined.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps only the token, declined permissions and expiry; the SDK's AccessToken also keeps the user
 * id, app id, granted permissions and source, which this stub drops.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, Collection<String> expiredPermissions,
                       AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime,
                       Date dataAccessExpirationTime) {
        this.token = accessToken;
        this.declinedPermissions = declinedPermissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
        this.expires = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
