package com.talvario.ixviria.api.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.talvario.ixviria.dao.Convertor;

import java.util.HashSet;
import java.util.Objects;

/**
 * A stored answer to one question (table answers, one row per questionCd). question keeps the
 * question text it answered, so a changed question drops its old answer.
 */
@Entity(tableName = "answers")
public class UserAnswerModel {

    @PrimaryKey
    @NonNull
    public Long questionCd;

    @TypeConverters(Convertor.class)
    public HashSet<Answer> answers = new HashSet<>();

    public String question;

    /**
     * One answer per question: models of the same question are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(questionCd, ((UserAnswerModel) o).questionCd);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(questionCd);
    }
}
