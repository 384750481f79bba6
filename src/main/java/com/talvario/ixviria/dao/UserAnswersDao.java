/*
 * Declares storage for UserAnswerModel records: insert returning a long, lookup by id as Single, a
 * Flowable of all rows, deletion by ids.
 */
package com.talvario.ixviria.dao;

import com.talvario.ixviria.api.model.UserAnswerModel;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

public interface UserAnswersDao {

    long insert(UserAnswerModel answerItem);

    Single<UserAnswerModel> getById(long id);

    Flowable<List<UserAnswerModel>> getAll();

    int deleteItemById(long id);

    int deleteItemByIds(List<Long> ids);

}
