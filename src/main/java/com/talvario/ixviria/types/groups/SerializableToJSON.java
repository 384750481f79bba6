package com.talvario.ixviria.types.groups;

import java.lang.reflect.Type;

/**
 * A group-service object that GroupManager reads from result segments and writes back as JSON.
 */
public interface SerializableToJSON {
    /** The Gson type of one object. */
    Type getSerializableType();

    /** The Gson type of a ResultSegment page of these objects. */
    Type getResultSegmentType();

    String toJSONString();
}
