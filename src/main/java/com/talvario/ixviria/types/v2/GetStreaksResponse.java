package com.talvario.ixviria.types.v2;

import com.talvario.sdk.types.Streak;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of /mobile/v3/get_streaks (PassThroughManager.EndpointSpec.STREAKS): the user's streaks.
 * Gson fills lists as ArrayList, which the readers cast to.
 */
public class GetStreaksResponse extends AppServerResponseV2 {
    public List<Streak> streaks = new ArrayList<>();
}
