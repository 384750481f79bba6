/*
 * Result of ending a program, with driver type, program type, program status and tag status as
 * strings.
 */
package com.talvario.ixviria.api.response;

public class EndProgramResponse {

    public Result result;

    public class Result {
        public String driverType;
        public String programStatus;
        public String programType;
        public String tagStatus;

    }
}
