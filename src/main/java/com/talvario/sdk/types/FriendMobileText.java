/*
 * Pairs a mobile number with message text; note that the constructor's mobileText argument is
 * stored in the field named text.
 */
package com.talvario.sdk.types;

@SuppressWarnings("DeserializeAllFields")
public class FriendMobileText {
    public String mobile;
    public String text;

    public FriendMobileText(String mobile, String mobileText) {
        this.mobile = mobile;
        this.text = mobileText;
    }

    @Override
    public String toString() {
        return "FriendMobileText [mobile=" + mobile + ", text=" + text + "]";
    }

}
