package com.talvario.ixviria.api.response;

import com.talvario.ixviria.api.model.WeeklyDriverScore;

import java.util.List;

public class WeeklyDriverScoreResponse {

    public List<WeeklyDriverScore> result;
}
