/*
 * Carries the backend's answer for each tag: whether it is linked, whether it can be linked, and
 * whether it can blink or beep.
 */
package com.talvario.sdk.types;

import java.util.List;

/**
 * The link state of each tag asked for, in request order.
 */
public class TagsLinkStateResponse extends AppServerResponse {
    public List<TagLinkState> tags;

    public static class TagLinkState {
        public String tagMacAddress;
        public boolean isLinked;
        public boolean canLink;
        public boolean supportsBlink;
        public boolean supportsBeep;

        @Override
        public String toString() {
            // supportsBlink and supportsBeep are left out here, so logs do not show them.
            return "TagLinkState{tagMacAddress='" + tagMacAddress + "', isLinked=" + isLinked
                    + ", canLink=" + canLink + '}';
        }
    }

    @Override
    public String toString() {
        return "TagsLinkStateResponse{tags=" + tags + ", " + super.toString() + "}";
    }
}
