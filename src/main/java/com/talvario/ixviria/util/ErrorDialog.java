package com.talvario.ixviria.util;

/**
 * Title and message of an error dialog; DwFragment.showErrorDialog shows it with an OK button.
 */
public class ErrorDialog {
    private String title;
    private String message;

    public ErrorDialog() {
    }

    public ErrorDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
