/*
 * Click listener for the PIN screen's submit control. It reads four input fields and, only when
 * none is empty, joins their text in order and passes it to the fragment's verifyPin.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talvario.ixviria.app.EnterPinFragment;

public final class PinSubmitClickListener implements View.OnClickListener {
    public final EditText digit1;
    public final EditText digit2;
    public final EditText digit3;
    public final EditText digit4;
    public final EnterPinFragment fragment;

    @Override
    public final void onClick(View view) {
        String first = digit1.getText().toString();
        String second = digit2.getText().toString();
        String third = digit3.getText().toString();
        String fourth = digit4.getText().toString();
        // If any field is empty, the tap does nothing and shows no message. Example: fields "1",
        // "2", "", "4" send nothing, while "1", "2", "3", "4" send "1234".
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second) && !TextUtils.isEmpty(third) && !TextUtils.isEmpty(fourth)) {
            // Each field's text is appended as it is; this listener does not check its length or
            // content.
            this.fragment.verifyPin(first + second + third + fourth);
        }
    }

    public PinSubmitClickListener(EnterPinFragment enterPinFragment, EditText firstDigit, EditText secondDigit, EditText thirdDigit, EditText fourthDigit) {
        this.fragment = enterPinFragment;
        this.digit1 = firstDigit;
        this.digit2 = secondDigit;
        this.digit3 = thirdDigit;
        this.digit4 = fourthDigit;
    }
}
