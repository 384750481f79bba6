package com.talvario.sdk;

/**
 * Runs one kind of remote action; registered with RemoteActionDispatcher under the action's name.
 */
public interface RemoteActionHandler {
    void execute(RemoteAction action);
}
