/*
 * Declares the store for Current objects: clear it, observe every row, insert a list and get back
 * row ids, and update one.
 */
package com.talvario.ixviria.dao;

import com.talvario.ixviria.api.response.Current;

import io.reactivex.Flowable;

import java.util.List;

public interface RewardDao {
    int deleteAll();

    Flowable<List<Current>> getAll();

    List<Long> insert(List<Current> list);

    void update(Current current);
}
