/*
 * Radio group listener that enables the linked text input as soon as any option is checked; it
 * never disables the input again.
 */
package app.listeners;

import android.widget.EditText;
import android.widget.RadioGroup;

public final class RadioEnableListener implements RadioGroup.OnCheckedChangeListener {
    public final EditText input;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        input.setEnabled(true);
    }

    public RadioEnableListener(EditText editText) {
        this.input = editText;
    }
}
