package com.talvario.ixviria.types.v2;

import com.talvario.sdk.types.ScoreHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of /mobile/v3/get_score_history (PassThroughManager.EndpointSpec.TRENDS): one score history
 * per category, each with its data points.
 */
public class GetScoreHistoryResponse extends AppServerResponseV2 {
    public List<ScoreHistory> scores = new ArrayList<>();
}
