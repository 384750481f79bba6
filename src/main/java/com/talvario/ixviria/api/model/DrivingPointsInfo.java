package com.talvario.ixviria.api.model;

import java.io.Serializable;

/**
 * The driver's points as /api/v1/didriverpoints/{userId} returns them: score is the booster
 * points, max_score the driving-behaviour points, user_score_km and user_score_trips the distance
 * and trips that count towards the score, distance_km the whole distance driven. A new instance
 * holds zeros.
 */
public class DrivingPointsInfo implements Serializable {

    public float score;
    public double max_score;
    public double user_score_km;
    public int user_score_trips;
    public double distance_km;
}
