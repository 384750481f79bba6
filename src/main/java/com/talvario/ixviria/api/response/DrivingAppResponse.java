package com.talvario.ixviria.api.response;

/**
 * Flat response with the same fields as LanteTraStatusResponse. Each current points value is
 * paired with a max value.
 */
public class DrivingAppResponse {

    public int currBoosterPts;
    public int currDrivingBehaviourPts;
    public int currVitaDrivePts;
    public String currentDate;
    public int maxBoosterPts;
    public int maxDrivingBehaviourPts;
    public int maxDrivingScore;
    public int maxVitaDrivePts;
    public int nextStatusCd;
    public String nextStatusDescr;
    public int pointsToNextStatus;
    public int programStatusCd;
    public String programStatusDescr;
    public int totalDrivingScore;
}
