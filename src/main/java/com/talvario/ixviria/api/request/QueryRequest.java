/*
 * Packs an email, a free-text query and a clientEnquiryCd, the same name Category uses. The fields
 * are private with no getters, so their values come only from the constructor.
 */
package com.talvario.ixviria.api.request;

public class QueryRequest {

    private String email;
    private String query;
    private int clientEnquiryCd;

    public QueryRequest(String email, String query, int clientEnquiryCd) {
        this.email = email;
        this.query = query;
        this.clientEnquiryCd = clientEnquiryCd;
    }

    public String toString() {
        return "QueryRequest{" +
                "email='" + email + '\'' +
                ", query='" + query + '\'' +
                ", clientEnquiryCd=" + clientEnquiryCd +
                '}';
    }
}
