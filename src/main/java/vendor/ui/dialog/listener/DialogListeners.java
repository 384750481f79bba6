package vendor.ui.dialog.listener;

import android.content.DialogInterface;

/**
 * Shared dialog button listeners.
 */
public class DialogListeners {
    /** Closes the dialog whose button was clicked. */
    public static final DialogInterface.OnClickListener DIALOG_CLICK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
}
