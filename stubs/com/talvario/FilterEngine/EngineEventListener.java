// Stand-in for the maker's native telematics engine's event callback (com.talvario.FilterEngine,
// native code not in the tree): what the engine tells the recording service about.
package com.talvario.FilterEngine;

public interface EngineEventListener {
    int onTagImpactEvent(String tripId);

    int onEngineEvent(int data, int param);

    int onPhoneImpactEvent(String event);
}
