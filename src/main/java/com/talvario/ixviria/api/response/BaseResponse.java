package com.talvario.ixviria.api.response;

/**
 * The answer of the calls that return no data. An empty body becomes a blank instance
 * (EmptyResponseConverter), so subscribers get a non-null value on success.
 */
public class BaseResponse {

    public String status;
}
