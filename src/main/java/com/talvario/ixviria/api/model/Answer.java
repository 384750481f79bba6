package com.talvario.ixviria.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One offered answer of a questionnaire question. Two answers are the same answer when their
 * codes match, so a stored answer finds its button again after a reload.
 */
public class Answer implements Serializable {

    public int answerCd;
    public String text;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Answer answer = (Answer) o;
        return answerCd == answer.answerCd && Objects.equals(text, answer.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(answerCd, text);
    }
}
