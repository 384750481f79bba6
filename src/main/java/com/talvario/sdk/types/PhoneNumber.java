package com.talvario.sdk.types;

/**
 * A phone number of a contact, as the address book holds it.
 */
public class PhoneNumber {
    public final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
