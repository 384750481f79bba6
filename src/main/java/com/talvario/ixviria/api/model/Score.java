package com.talvario.ixviria.api.model;

import java.io.Serializable;

/**
 * The result of a sent questionnaire: the user's score out of maxScore.
 */
public class Score implements Serializable {

    public int userScore;
    public int maxScore;
}
