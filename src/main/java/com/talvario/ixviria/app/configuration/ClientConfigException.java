/*
 * Unchecked exception for configuration failures that classifies its cause: an
 * UnknownHostException becomes NETWORK, a TimeoutException becomes TIMEOUT, anything else stays
 * OTHER, and a supplied message replaces the cause's message in getMessage.
 */
package com.talvario.ixviria.app.configuration;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class ClientConfigException extends RuntimeException {
    public ClientConfigException(Exception e, String message) {
        // Delegates first so the cause is classified before the custom message is stored.
        this(e);
        mMessage = message;
    }
    public enum TYPE {TIMEOUT, NETWORK, OTHER};
    public TYPE mType = TYPE.OTHER;
    public String mMessage = null;

    @Override
    public String getMessage() {
        if (mMessage != null) {
            return mMessage;
        }
        return super.getMessage();
    }

    public TYPE getType() {
        return mType;
    }
    public ClientConfigException(Exception e) {
        super(e);
        if (e instanceof UnknownHostException) {
            mType = TYPE.NETWORK;
        } else if (e instanceof TimeoutException) {
            mType = TYPE.TIMEOUT;
        }
    }
}
