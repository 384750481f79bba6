/*
 * One score history entry with a score code, date, number, value, target, rating and trip list;
 * when built with new, the value starts at 0, the target at 25 and the trip list empty.
 */
package com.talvario.ixviria.api.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntityScoreHistoryItem implements Serializable {

    public String entityScoreCd;
    public String entityScoreDate;
    public String entityScoreNo;
    public int entityScoreValue = 0;
    public int entityScoreTarget = 25;
    public int ratingCd;
    public String ratingDescr;
    public List<TripHistoryItem> tripHistory = new ArrayList<>();

}
