/*
 * Carries one public boolean flag, set by the constructor and printed by toString.
 */
package com.talvario.ixviria.api.request;

public class ProcessLeadRequest {
    public boolean processLead;

    public ProcessLeadRequest(boolean processLead) {
        this.processLead = processLead;
    }

    public String toString() {
        return "ProcessLeadRequest{" +
                "processLead=" + processLead +
                '}';
    }
}
