// Stands in for the Facebook SDK's AccessTokenSource (com.facebook.android:facebook-core): where a
// token came from.
package com.facebook;

public enum AccessTokenSource {
    NONE, FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_NATIVE, WEB_VIEW, CHROME_CUSTOM_TAB, TEST_USER
}
