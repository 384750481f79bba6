/*
 * Holds one value or one error, set through setResult or setError. getResult rethrows a stored
 * error wrapped in RuntimeException, otherwise it returns the value.
 */
package com.talvario.ixviria.groups;

/**
 * Holder for either a value or an error.
 */
public class Result<T> {
    public final static String TAG = "Result";

    public T value;
    public Throwable error;

    public Result(){
    }

    public T getResult() {
        if (error != null) {
            throw new RuntimeException(error);
        }
        return value;
    }

    public void setError(Throwable t) {
        error = t;
    }

    public void setResult(T result) {
        value = result;
    }

}
