package com.talvario.ixviria.app;

import com.talvario.ixviria.types.MapEventJSON;
import com.google.gson.reflect.TypeToken;

/* Type token used to deserialize MapEventJSON. */
public class TripDetailActivity$5 extends TypeToken<MapEventJSON> {
    public final TripDetailActivity this$0;

    /**
     * Subclassing TypeToken keeps MapEventJSON as a type Gson can read at runtime.
     */
    public TripDetailActivity$5(TripDetailActivity activity) {
        super();
        this$0 = activity;
    }
}
