package com.talvario.ixviria.types.v2;

import com.google.gson.JsonArray;

/**
 * Answer of /mobile/v3/get_personal_insights_data (PassThroughManager.EndpointSpec.PERSONALINSIGHTS):
 * the events and drives the personal insights charts plot. They are handed to the chart page as
 * JSON, so they are kept as the JSON the server sent.
 */
public class GetPersonalInsightsResponse extends AppServerResponseV2 {
    public JsonArray events;
    public JsonArray drives;
}
