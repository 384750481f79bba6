/*
 * Per-user summary of trip count, km, and overall and roads scores for a date.
 */
package com.talvario.ixviria.api.response;

public class UserResponse {
    public String date;
    public double km;
    public double overall;
    public double roads;
    public int trips;
    public int userId;
}
