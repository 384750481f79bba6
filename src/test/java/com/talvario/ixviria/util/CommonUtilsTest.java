package com.talvario.ixviria.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CommonUtilsTest {
    /** Numbers formatted under Arabic come out with Western digits; other characters stay. */
    @Test
    public void arabicDigitsAreShownAsWesternDigits() {
        assertEquals("2497 / 1,250.75", CommonUtils.replaceArabicDigits("\u0662\u0664\u0669\u0667 / \u0661,\u0662\u0665\u0660.\u0667\u06F5"));
    }
}
