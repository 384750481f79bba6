package com.talvario.ixviria.app.configuration;

/**
 * Where a configuration comes from, in fallback order: the user's own, then the company's from the
 * server, then the one built into the app.
 */
public enum ConfigType {
    EMBEDDED_COMPANY_CONFIG,
    REMOTE_COMPANY_CONFIG,
    USER_CONFIG
}
