/*
 * Holds an enquiry code and its description, both public and set together by the constructor.
 */
package com.talvario.ixviria.api.model;

public class Category {

    public int clientEnquiryCd;


    public String clientEnquiryDescr;
    public Category(int clientEnquiryCd, String clientEnquiryDescr) {
        this.clientEnquiryCd = clientEnquiryCd;
        this.clientEnquiryDescr = clientEnquiryDescr;
    }
}
