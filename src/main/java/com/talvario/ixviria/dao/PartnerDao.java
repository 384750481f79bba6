/*
 * Declares the partner store: clear it, observe every row, insert a list and get back row ids, and
 * update one partner.
 */
package com.talvario.ixviria.dao;

import com.talvario.ixviria.api.response.Partner;

import io.reactivex.Flowable;

import java.util.List;

public interface PartnerDao {
    int deleteAll();

    Flowable<List<Partner>> getAll();

    List<Long> insert(List<Partner> list);

    void update(Partner partner);
}
