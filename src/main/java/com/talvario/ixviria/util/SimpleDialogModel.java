/*
 * Serializable holder for a dialog's title, message and button texts; dialogs default to
 * cancelable.
 */
package com.talvario.ixviria.util;

import java.io.Serializable;

public class SimpleDialogModel implements Serializable {

    public String title;
    public String message;
    public String positiveButton;
    public String negativeButton;
    public boolean cancelable = true;

}
