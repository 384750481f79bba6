package com.talvario.ixviria.api.model;

import java.util.HashSet;

/**
 * One answered question as sendAnswers posts it.
 */
public class UserAnswer {

    public Long questionCd;
    public HashSet<Answer> answers;

    public UserAnswer(Long questionCd, HashSet<Answer> answers) {
        this.questionCd = questionCd;
        this.answers = answers;
    }
}
