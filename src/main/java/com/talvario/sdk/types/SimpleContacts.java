/*
 * Growable, ordered holder of SimpleContact objects, indexed by insertion order.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class SimpleContacts {
    /**
     * Final and created at construction; add and addAll append to this same list.
     */
    public final List<SimpleContact> contactList = new ArrayList<>();

    public void add(SimpleContact contact) {
        contactList.add(contact);
    }

    /**
     * Copies the given list's elements in order; a null argument throws NullPointerException.
     */
    public void addAll(List<SimpleContact> contactList) {
        this.contactList.addAll(contactList);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
     */
    public SimpleContact get(int index) {
        return contactList.get(index);
    }

    public int size() {
        return contactList.size();
    }

    @Override
    public String toString() {

        String concatenatedContacts = "";
        if (contactList != null) {
            int i=0;
            // Each contact is prefixed with its index, e.g. two contacts give
            // "Contacts=[[0:...][1:...]]".
            for(SimpleContact contact:contactList) {
                concatenatedContacts += "["+i+":"+contact.toString()+"]";
                i++;
            }
        }
        return "Contacts=["+concatenatedContacts+"]";
    }

}
