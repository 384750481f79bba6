/*
 * The two social message types, with their int codes: CHEER is 0 and TAUNT is 1.
 */
package com.talvario.sdk.types;

public enum SocialMessageType {
    CHEER, TAUNT;

    /**
     * Any code other than 1 yields CHEER, e.g. 5 or -1.
     */
    public static SocialMessageType getSocialMessageType(int messageCode) {
        switch (messageCode) {
            case 0: return CHEER;
            case 1: return TAUNT;
            default: return CHEER;
        }
    }

    /**
     * A null type throws NullPointerException at the switch.
     */
    public static int getSocialMessageCode(SocialMessageType messageType) {
        switch(messageType) {
            case CHEER: return 0;
            case TAUNT: return 1;
            default: return 0;
        }
    }
}
