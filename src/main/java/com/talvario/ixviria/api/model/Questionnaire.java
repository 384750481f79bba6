/*
 * Carries a questionnaire's header values, its landing, score and question list, and a flag for
 * faking a video. It implements Serializable, so Java serialization succeeds only if Landing,
 * Score and Question are serializable too.
 */
package com.talvario.ixviria.api.model;

import java.io.Serializable;
import java.util.List;

public class Questionnaire implements Serializable {

    // Misc header info
    public int  questionnaireNo;
    public int  questionnaireCd;
    public String name;
    public String body;
    public Boolean completed;
    public Boolean hasVideo;

    // Slightly more complex objects

    public Landing landing;
    public Score score;
    /**
     * Starts as null rather than an empty list, so readers must check for null before iterating.
     */
    public List<Question> questions = null;

    // Fake a video
    public boolean fakeVideo = false;

    /**
     * fakeVideo is left out of this output.
     */
    @Override
    public String toString() {
        return "Questionnaire{" +
                "questionnaireNo=" + questionnaireNo +
                ", questionnaireCd=" + questionnaireCd +
                ", name='" + name + '\'' +
                ", body='" + body + '\'' +
                ", completed=" + completed +
                ", hasVideo=" + hasVideo +
                ", landing=" + landing +
                ", score=" + score +
                ", questions=" + questions +
                '}';
    }
}
