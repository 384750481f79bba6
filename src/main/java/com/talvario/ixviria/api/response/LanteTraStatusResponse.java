/*
 * Program status snapshot: current and next status codes with descriptions, points still needed
 * for the next status, the total driving score, and current and maximum points for each category.
 */
package com.talvario.ixviria.api.response;

public class LanteTraStatusResponse {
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
