/*
 * Response wrapper whose result field carries a list of Category objects.
 */
package com.talvario.ixviria.api.response;

import com.talvario.ixviria.api.model.Category;

import java.util.List;

public class CategoriesResponse {

    public List<Category> result;

}
