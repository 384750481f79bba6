package com.talvario.ixviria.api.model;

import java.io.Serializable;

/**
 * The intro page of a questionnaire.
 */
public class Landing implements Serializable {

    public String header;
    public String body;
}
