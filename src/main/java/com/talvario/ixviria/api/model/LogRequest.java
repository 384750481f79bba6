/*
 * Collects the details of one call through setters: credentials, a short user id, URL, status,
 * error text and request body. toString then renders them all. Status starts at 200 and
 * errorMessage at null, so a record that never receives an error reads as a success.
 */
package com.talvario.ixviria.api.model;

public class LogRequest {

    private String username;
    private String password;
    private String shortUserId;

    /**
     * Stays 200 unless setStatusCode is called, so callers must set it explicitly when a call
     * fails.
     */
    private int statusCode = 200;
    private String url;
    private String errorMessage = null;

    private String request;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPassword() {
        return password;
    }

    public String getRequest() {
        return request;
    }

    public String getUsername() {
        return username;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setShortUserId(String userid) {
        this.shortUserId = userid;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Prints all seven fields, password included; any null string appears as null inside the
     * quotes.
     */
    public String toString() {
        return "LogRequest{" +
                "statusCode=" + statusCode +
                ", shortUserId='" + shortUserId + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", url='" + url + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", request='" + request + '\'' +
                '}';
    }


}
