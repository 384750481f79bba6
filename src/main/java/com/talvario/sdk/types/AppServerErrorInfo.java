package com.talvario.sdk.types;

import java.util.List;

/**
 * Details of a server error; for a conflict, the fields that clash (e.g. "username", "email").
 */
public class AppServerErrorInfo {
    public List<String> conflictFields;

    public AppServerErrorInfo() {
    }

    @Override
    public String toString() {
        return "AppServerErrorInfo{conflictFields=" + conflictFields + "}";
    }
}
