/*
 * Response that echoes the tag-user flag, with the shared AppServerResponse fields.
 */
package com.talvario.sdk.types;

public class SetTagUserResponse extends AppServerResponse {

    public final boolean tagUser;

    public SetTagUserResponse(boolean tagUser) {
        this.tagUser = tagUser;
    }

    @Override
    public String toString() {
        // Appends the parent's toString after this class's own field.
        return "SetIsTagUserResponse{" +
                "tagUser=" + tagUser +
                "} " + super.toString();
    }

}
