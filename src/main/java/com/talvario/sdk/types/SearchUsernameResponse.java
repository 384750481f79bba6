package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The usernames that match a searched name: exact (case-insensitive) matches first, then the
 * names that start with it.
 */
public class SearchUsernameResponse extends AppServerResponse {
    public List<String> usernames = new ArrayList<>();

    @Override
    public String toString() {
        return "SearchUsernameResponse [usernames=" + usernames + "]";
    }
}
