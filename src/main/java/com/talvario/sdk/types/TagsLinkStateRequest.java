package com.talvario.sdk.types;

import java.util.Collections;
import java.util.List;

/**
 * Asks the backend (get_tags_link_state) whether tags can be linked or are linked already.
 */
public class TagsLinkStateRequest {
    public final List<String> tagMacAddresses;

    public TagsLinkStateRequest(String tagMacAddress) {
        this.tagMacAddresses = Collections.singletonList(tagMacAddress);
    }

    @Override
    public String toString() {
        return "TagsLinkStateRequest{tagMacAddresses=" + tagMacAddresses + '}';
    }
}
