/*
 * Deprecated description of a scanned tag, holding its MAC, activation and link state, nickname
 * and registration.
 */
package com.talvario.sdk.types;

@Deprecated
public class ScannedTagV1 {
    public final String mac;
    public final boolean isActivated;
    /**
     * Boxed Boolean, unlike isActivated, so it can be null when the link state is unknown;
     * toString then prints "null".
     */
    public Boolean isLinked;
    public final String nickname;
    public final String registration;

    public ScannedTagV1(String mac, boolean isActivated, Boolean isLinked, String nickname, String registration) {
        this.mac = mac;
        this.isActivated = isActivated;
        this.isLinked = isLinked;
        this.nickname = nickname;
        this.registration = registration;
    }

    @Override
    public String toString() {
        // The label reads "ScannedTag" although the class is ScannedTagV1.
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isActivated=" + isActivated +
                ", isLinked=" + isLinked +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
