/*
 * Shared RxJava consumer that logs any value as an error under DwApp's tag, and attaches it as the
 * stack trace when it is a Throwable.
 */
package app.listeners;

import android.util.Log;

import com.talvario.ixviria.app.DwApp;

public final class ErrorLogger implements io.reactivex.functions.Consumer {
    public static final ErrorLogger INSTANCE = new ErrorLogger();

    @Override
    public final void accept(Object o) {
        String tag = DwApp.TAG;
        Log.e(tag, String.valueOf(o), o instanceof Throwable ? (Throwable) o : null);
    }
}
