package com.talvario.ixviria.types.groups;

/**
 * A group-service object with its own address: GroupManager caches it by its self url and puts
 * it back there.
 */
public interface Selectable extends SerializableToJSON {
    String getSelfUrl();

    int getId();
}
