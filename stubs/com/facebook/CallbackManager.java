// Stands in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core): routes the
// sign-in screen's result back to the login callbacks. The sign-in stand-in (LoginManager) answers
// its callbacks directly, so there is nothing to route.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
