/*
 * Click listener that forwards a click on any view to the captured spinner by calling
 * performClick, which opens it as if it had been tapped directly.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Spinner;

import com.talvario.ixviria.ui.ContactUsFragment;

public final class SpinnerClickListener implements View.OnClickListener {
    public final Spinner spinner;

    public SpinnerClickListener(Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onClick(View view) {
        Spinner spinner = this.spinner;
        String tag = ContactUsFragment.TAG;
        spinner.performClick();
    }
}
