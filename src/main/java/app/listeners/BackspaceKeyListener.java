/*
 * Key listener for a row of PIN input fields: pressing delete in an empty field moves focus back
 * to the previous field.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.talvario.ixviria.app.EnterPinFragment;

public final class BackspaceKeyListener implements View.OnKeyListener {
    public final EditText currentInput;
    public final EditText previousInput;

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        String phone = EnterPinFragment.PHONE;
        // 67 is the delete (backspace) key code
        if (keyCode == 67 && TextUtils.isEmpty(currentInput.getEditableText().toString())) {
            previousInput.requestFocus();
        }
        // Returns false so the key event is not consumed and the field still handles the key
        // itself.
        return false;
    }

    public BackspaceKeyListener(EditText currentField, EditText previousField) {
        this.currentInput = currentField;
        this.previousInput = previousField;
    }
}
