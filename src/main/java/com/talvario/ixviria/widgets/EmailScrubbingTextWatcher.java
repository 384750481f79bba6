package com.talvario.ixviria.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an email box free of whitespace: an address holds none, and keyboards add a space after a
 * suggested word. The text is changed in place, so the cursor stays where the user typed.
 */
public class EmailScrubbingTextWatcher implements TextWatcher {
    private final EditText mEditText;

    public EmailScrubbingTextWatcher(EditText editText) {
        this.mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting re-enters this watcher; each pass removes one more, and the last finds none.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                s.delete(i, i + 1);
                return;
            }
        }
    }
}
