package com.talvario.ixviria.api.response;

/**
 * The answer to a support query: the reference number shown to the user.
 */
public class QueryResponse {

    public Result result;

    public static class Result {
        public String queryRefNo;
    }
}
