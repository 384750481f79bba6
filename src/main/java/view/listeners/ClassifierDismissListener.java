/*
 * Button handler that only closes the dialog it fires on and ignores which button that was.
 */
package view.listeners;

import android.content.DialogInterface;

public final class ClassifierDismissListener implements DialogInterface.OnClickListener {
    /**
     * Holds no state, so ImageErrorListener and other dialogs share this one instance.
     */
    public static final ClassifierDismissListener INSTANCE = new ClassifierDismissListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
