/*
 * Subclassing TypeToken keeps MapEventJSON as the captured type argument, which Gson reads at
 * runtime; the activity is only held.
 */
package com.talvario.ixviria.app;

import com.talvario.ixviria.types.MapEventJSON;
import com.google.gson.reflect.TypeToken;

/* Type token used to deserialize MapEventJSON. */
public class MapEventJsonTypeToken extends TypeToken<MapEventJSON> {
    public final TripDetailActivity activity;

    public MapEventJsonTypeToken(TripDetailActivity activity) {
        super();
        this.activity = activity;
    }
}
