package com.talvario.sdk.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * E-mail address checks for the input fields.
 */
public class EmailUtils {

    /**
     * True for a non-empty text shaped like an e-mail address (name@host.tld).
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
