package com.talvario.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands named remote actions (e.g. from push messages) to the handler registered for the name.
 * One dispatcher per process; a later registration under the same name replaces the earlier one.
 */
public class RemoteActionDispatcher {
    private static final String TAG = "RemoteActionDispatcher";
    private static RemoteActionDispatcher instance;

    private final Map<String, RemoteActionHandler> handlers = new HashMap<>();

    private RemoteActionDispatcher() {
    }

    public static synchronized RemoteActionDispatcher get(CoreEnv env) {
        if (instance == null) {
            instance = new RemoteActionDispatcher();
        }
        return instance;
    }

    public synchronized void registerHandler(String name, RemoteActionHandler handler) {
        CLog.i(TAG, "registerHandler " + name);
        handlers.put(name, handler);
    }

    /**
     * Runs the handler for the action's name on the calling thread; false when none is registered.
     */
    public boolean dispatch(RemoteAction action) {
        RemoteActionHandler handler;
        synchronized (this) {
            handler = handlers.get(action.name);
        }
        if (handler == null) {
            CLog.w(TAG, "no handler for " + action);
            return false;
        }
        CLog.i(TAG, "dispatch " + action);
        handler.execute(action);
        return true;
    }
}
