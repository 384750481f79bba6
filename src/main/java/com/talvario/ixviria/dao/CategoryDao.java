package com.talvario.ixviria.dao;

import com.talvario.ixviria.api.model.Category;

import io.reactivex.Flowable;

import java.util.List;

/**
 * The support-query categories cached from get_categories; getAll emits again after every
 * change of the table.
 */
public interface CategoryDao {
    int deleteAll();

    Flowable<List<Category>> getAll();

    List<Long> insert(List<Category> list);

    void update(Category category);
}
