package com.talvario.ixviria.app.configuration;

import java.util.List;

import org.json.JSONObject;

/**
 * One set of UI configuration values of a given type, stamped with the time it was synched.
 */
public interface ClientConfiguration {
    List<String> getAllKeys();
    Boolean getBoolean(String key);
    ConfigType getConfigType();
    Integer getInteger(String key);
    JSONObject getJSON(String key);
    Class getKeyPreferredType(String key);
    String getString(String key);
    long getSynchTime();
    boolean hasKey(String key);
}
