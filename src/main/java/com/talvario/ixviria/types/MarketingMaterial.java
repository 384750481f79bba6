/*
 * Holds one piece of marketing content as plain text, a URL, HTML and a list of text lines, all
 * public and mutable.
 */
package com.talvario.ixviria.types;

import java.util.List;

public class MarketingMaterial {
    public String text;
    public String url;
    public List<String> text_array;
    public String html;
    /**
     * Parameter order is text, url, html, text_array, which differs from the field order.
     */
    public MarketingMaterial(String text, String url, String html, List<String> text_array) {
        this.text = text;
        this.url = url;
        this.html = html;
        this.text_array = text_array;
    }

    @Override
    public String toString() {
        return "MarketingMaterial ["
                + "text=" + text + ", "
                + "url=" + url + ", "
                + "text_array=" + text_array + ", "
                + "html=" + html
                + "]";
    }
}
