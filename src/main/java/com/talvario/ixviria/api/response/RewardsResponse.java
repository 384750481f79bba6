/*
 * Gson-mapped rewards list in which each Result pairs a program number with its list of Current
 * entries; both lists stay null until Gson fills them.
 */
package com.talvario.ixviria.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardsResponse {

    @SerializedName("result")
    public List<Result> result = null;

    public class Result {
        @SerializedName("current")
        public List<Current> current = null;
        @SerializedName("programNo")
        public Integer programNo;
    }

}
