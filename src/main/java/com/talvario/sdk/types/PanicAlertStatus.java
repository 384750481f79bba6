package com.talvario.sdk.types;

/**
 * One step of a phone panic alert, as the power-button trigger publishes it: PENDING while the
 * countdown runs, SENDING and ACTIVE once the alert goes out, COMPLETE when the server confirmed
 * it, NONE when there is no alert.
 */
public class PanicAlertStatus {

    public enum State {
        NONE,
        PENDING,
        SENDING,
        ACTIVE,
        COMPLETE
    }

    public final State state;
    public final String phoneAlertId;
    public final boolean isError;
    public final int errorCode;

    public PanicAlertStatus(State state) {
        this(state, null, false, 0);
    }

    public PanicAlertStatus(State state, String phoneAlertId, boolean isError, int errorCode) {
        this.state = state;
        this.phoneAlertId = phoneAlertId;
        this.isError = isError;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "PanicAlertStatus [state=" + state + ", phoneAlertId=" + phoneAlertId + ", isError=" + isError
                + ", errorCode=" + errorCode + "]";
    }
}
