/*
 * Gender values; the constants are lower case, so name() is too.
 */
package com.talvario.sdk.types;

public enum Gender {
    male,
    female
}
