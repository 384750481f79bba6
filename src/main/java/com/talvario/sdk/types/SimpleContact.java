/*
 * Address-book style contact with a name, lookup key, email list, phone list and home city, whose
 * identity rests on the first email address.
 */
package com.talvario.sdk.types;

import java.util.List;

public class SimpleContact {
    public final String displayName;
    public final String lookupKey;
    public final String homeCity;
    public final List<String> emails;
    public final List<PhoneNumber> phones;

    /**
     * This form has no city argument and sets homeCity to "".
     */
    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.homeCity = "";
    }

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones, String homeCity) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        // A null city becomes "", so homeCity is never null.
        this.homeCity = homeCity==null? "" : homeCity;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SimpleContact) {
            SimpleContact otherContact = (SimpleContact) other;
            // compares only the first email address
            return (emails.size() >= 1 && otherContact.emails.size() >= 1 && otherContact.emails.get(0).equals(emails.get(0))) ;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.emails.get(0).hashCode();
    }

    @Override
    public String toString() {
        // Despite its name, this collects the emails first and then the phone numbers.
        String phoneNumbers = "";
        if (emails != null && emails.size() != 0) {
            for (String email:emails) {
                phoneNumbers += " "+email;
            }
        }

        if (phones != null && phones.size() != 0) {
            for (PhoneNumber number:phones) {
                phoneNumbers += " " + number.number;
            }
        }

        // e.g. name "Ann", email "a@x", phone "555", key "k1" gives "[Ann: a@x 555 : k1]".
        return "["+displayName+":"+phoneNumbers+" : "+lookupKey+"]";
    }
}
