/*
 * Play services task failure listener that prints the failure's stack trace. Its static instance
 * is shared by every task it is added to.
 */
package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import com.google.android.gms.tasks.OnFailureListener;

public final class PrintStackTraceFailureListener implements OnFailureListener {
    public static final PrintStackTraceFailureListener instance = new PrintStackTraceFailureListener();

    @Override
    public final void onFailure(Exception exception) {
        String tag = DwFragment.TAG;
        exception.printStackTrace();
    }
}
