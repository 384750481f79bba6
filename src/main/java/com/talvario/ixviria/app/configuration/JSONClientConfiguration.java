/*
 * Stores a client configuration as one JSON document with four top-level entries: the data object,
 * the last-sync timestamp, the ConfigType name, and a map from each data key to the Java class
 * name of its value. mConfigData and mKeyTypeMap are the same objects nested in mBaseObject, so
 * every put shows up in toJSONString without rebuilding anything. A configuration is built empty
 * from a type, parsed back from toJSONString output, copied from another ClientConfiguration, or
 * built from a flat JSON data object whose types are inferred. Typed getters read mConfigData and
 * rethrow any JSONException unchecked.
 */
package com.talvario.ixviria.app.configuration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONClientConfiguration implements ClientConfiguration {
    public static final String BASE_KEY_CONFIG_TYPE = "CONFIG-TYPE";
    public static final String BASE_KEY_DATA = "DATA";
    public static final String BASE_KEY_KEY_TYPES = "KEY-TYPES";
    public static final String BASE_KEY_LAST_SYNCH = "LAST-SYNC";

    public JSONObject mBaseObject;
    public JSONObject mConfigData;
    /**
     * mType and mLastSynch mirror the CONFIG-TYPE and LAST-SYNC entries written at construction;
     * no method in this class changes them afterwards.
     */
    public ConfigType mType;
    public long mLastSynch;
    /**
     * Maps each data key to a class name such as java.lang.Integer, which getKeyPreferredType
     * resolves through Class.forName.
     */
    public JSONObject mKeyTypeMap;


    /**
     * Copies key by key according to the source's preferred type; any type other than String,
     * Integer, Boolean or JSONObject aborts with IllegalArgumentException. Type and sync time
     * carry over, so the copy serializes with the same metadata.
     */
    public static JSONClientConfiguration fromConfig(ClientConfiguration source) {
        JSONClientConfiguration jsonConfig = new JSONClientConfiguration(source.getConfigType(), source.getSynchTime());
        for (String key: source.getAllKeys()) {
            if (source.getKeyPreferredType(key) == String.class) {
                jsonConfig.putString(key, source.getString(key));
            } else if (source.getKeyPreferredType(key) == Integer.class) {
                jsonConfig.putInt(key, source.getInteger(key));
            } else if (source.getKeyPreferredType(key) == Boolean.class) {
                jsonConfig.putBoolean(key, source.getBoolean(key));
            } else if (source.getKeyPreferredType(key) == JSONObject.class) {
                jsonConfig.putJSON(key, source.getJSON(key));
            } else {
                throw new IllegalArgumentException("Unsupported JSONClientConfiguration key type: key = " + key + " type = " + source.getKeyPreferredType(key).toString());
            }
        }

        return jsonConfig;
    }

    public JSONClientConfiguration(ConfigType type) {
        this(type, System.currentTimeMillis());
    }
    public JSONClientConfiguration(ConfigType type, long timeStamp) {
        try {
            mBaseObject = new JSONObject();
            mConfigData = new JSONObject();
            mBaseObject.put(BASE_KEY_DATA, mConfigData);
            mBaseObject.put(BASE_KEY_LAST_SYNCH, timeStamp);
            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());
            mKeyTypeMap = new JSONObject();
            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap);

            mType = type;
            mLastSynch = timeStamp;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<String> getAllKeys() {
        // Returns a new list, so callers can modify it without touching the configuration.
        List<String> keysList = new LinkedList<>();
        Iterator<String> iterator = mConfigData.keys();
        while (iterator.hasNext()) {
            keysList.add(iterator.next());
        }

        return keysList;
    }


    @Override
    public Boolean getBoolean(String key) {
        try {
            // A missing key, or a value org.json cannot convert to the requested type, surfaces as
            // a RuntimeException wrapping the JSONException; the other typed getters behave the
            // same way.
            return mConfigData.getBoolean(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public ConfigType getConfigType() {
        return mType;
    }

    @Override
    public Integer getInteger(String key) {
        try {
            return mConfigData.getInt(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public JSONObject getJSON(String key) {
        try {
            return mConfigData.getJSONObject(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Class getKeyPreferredType(String key) {
        try {
            // A key with no recorded type makes getString throw, and an unknown class name makes
            // Class.forName throw; both reach the caller wrapped in RuntimeException.
            String classname = mKeyTypeMap.getString(key);
            return Class.forName(classname);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public String getString(String key) {
        try {
            return mConfigData.getString(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public long getSynchTime() {
        return mLastSynch;
    }

    @Override
    public boolean hasKey(String key) {
        return mConfigData.has(key);
    }

    public JSONClientConfiguration putBoolean(String key, boolean value) {
        try {
            // The type entry is written before the value, and a later put of another type on the
            // same key overwrites both; putInt, putJSON and putString follow the same order.
            mKeyTypeMap.put(key, Boolean.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public JSONClientConfiguration putInt(String key, int value) {
        try {
            mKeyTypeMap.put(key, Integer.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException e) {
           throw new RuntimeException(e);
        }
        return this;
    }

    public JSONClientConfiguration putJSON(String key, JSONObject value) {
        try {
            mKeyTypeMap.put(key, JSONObject.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public JSONClientConfiguration putJSON(String key, String value) {
        try {
            // Parses the text first, so malformed JSON fails before anything is recorded.
            return putJSON(key, new JSONObject(value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONClientConfiguration putString(String key, String value) {
        try {
            mKeyTypeMap.put(key, String.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return this;
    }

    public String toJSONString() {
        return mBaseObject.toString();
    }
    @Override
    public String toString() {
        return toJSONString();
    }

    /**
     * Reads the format produced by toJSONString; construction fails with an exception if any of
     * the four entries is missing or the type name is unknown.
     */
    public JSONClientConfiguration(String jsonSource) {
        try {
            mBaseObject = new JSONObject(jsonSource);
            mLastSynch = mBaseObject.getLong(BASE_KEY_LAST_SYNCH);
            mType = ConfigType.valueOf(mBaseObject.getString(BASE_KEY_CONFIG_TYPE));
            mConfigData = mBaseObject.getJSONObject(BASE_KEY_DATA);
            mKeyTypeMap= mBaseObject.getJSONObject(BASE_KEY_KEY_TYPES);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the flat JSON data object as the data entry, stamps it with the given type and time,
     * and infers a type for each key.
     */
    public JSONClientConfiguration(String fromSource, ConfigType type, long timeStamp) {
        try {
            mBaseObject = new JSONObject();
            mType = type;
            mLastSynch = timeStamp;
            mConfigData = new JSONObject(fromSource);
            mKeyTypeMap = new JSONObject();

            mBaseObject.put(BASE_KEY_LAST_SYNCH, timeStamp);
            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());
            mBaseObject.put(BASE_KEY_DATA, mConfigData);
            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap);

            Iterator<String> source_keys = mConfigData.keys();
            while (source_keys.hasNext()) {
                String key = source_keys.next();
                // Example: "42" is recorded as Integer, "TRUE" as Boolean and "abc" as String, but
                // the stored value stays a string; the typed getters still work because org.json's
                // getInt and getBoolean convert numeric strings and true or false strings.
                Object o = mConfigData.get(key);
                if (o instanceof String) {
                    String stringValue = (String)o;
                    boolean detected = false;

                    //parse the object for type detection
                    try {
                        // A string beyond int range, such as "3000000000", fails this parse and is
                        // recorded as String.
                        Integer.parseInt(stringValue);
                        mKeyTypeMap.put(key, Integer.class.getName());
                        detected = true;
                    } catch (NumberFormatException ex) {
                    }

                    if (detected == false) {
                        if ("true".equalsIgnoreCase(stringValue) || "false".equalsIgnoreCase(stringValue)) {
                            mKeyTypeMap.put(key, Boolean.class.getName());
                        } else {
                            mKeyTypeMap.put(key, String.class.getName());
                        }
                    }
                } else if (o instanceof JSONObject) {
                    mKeyTypeMap.put(key, JSONObject.class.getName());
                } else if (o instanceof Integer) {
                    mKeyTypeMap.put(key, Integer.class.getName());
                } else if (o instanceof Boolean) {
                    mKeyTypeMap.put(key, Boolean.class.getName());
                } else {
                    // Any other value, such as a decimal, a number outside int range, an array or
                    // JSON null, aborts construction.
                    throw new RuntimeException("Unsupported config key: " + key + " type: " + o.getClass().getName());
                }
            }


        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
