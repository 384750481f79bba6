package com.talvario.ixviria.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * One question of a questionnaire: type picks the fragment that shows it (radio, checkbox or
 * input); usersAnswers holds what the user answered and correctAnswers the right answers, on a
 * completed questionnaire.
 */
public class Question implements Serializable {

    public Long questionCd;
    public String type;
    public String header;
    public String body;
    public List<Answer> answers;
    public List<Answer> usersAnswers;
    public List<Answer> correctAnswers;
}
