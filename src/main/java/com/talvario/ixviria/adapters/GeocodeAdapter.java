/*
 * Builds short, color-highlighted place descriptions for a trip from its start and end
 * DateTimePosition. getGeoLocation compares the two positions' country code, admin area and
 * locality, broadly from coarse to fine. Where they differ, it passes the differing pair to
 * formatFromTo for a two-line from/to text. Where they agree, it passes one shared place to
 * formatIn for a single "in" text. Both formatters color the place names with the city_text color
 * and rely on the labels and lengths that refresh caches.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.DateTimePosition;

/**
 * Formats the geocoded start and end positions of a trip into highlighted text,
 * skipping the parts that are the same for both positions.
 */

public class GeocodeAdapter {

    public final Context mContext;
    public final int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    /**
     * Holds the "in" label plus a trailing space, or is empty when the label is empty. The cached
     * lengths below serve as span offsets.
     */
    public String mGeolocationIn;
    public int mInLength;
    public String mGeolocationFrom;
    public int mFromLength;
    public String mGeolocationTo;
    public int mToLength;

    public GeocodeAdapter(Context context) {
        mContext = context;
        refresh();
    }

    /**
     * Runs from the constructor. The formatters use the cached lengths as span offsets, so the
     * strings and their lengths are always updated together here.
     */
    public void refresh() {
        mGeolocationFrom = mContext.getString(R.string.tripListFrom);
        mGeolocationTo = mContext.getString(R.string.tripListTo);
        mGeolocationIn = mContext.getString(R.string.tripListIn) + " ";
        // A length of 1 means the resource is empty and only the added space is left. The prefix
        // is then dropped, so formatIn starts directly with the value.
        if(mGeolocationIn.length() == 1) mGeolocationIn = "";
        mInLength = mGeolocationIn.length();
        mFromLength = mGeolocationFrom.length();
        mToLength = mGeolocationTo.length();
    }

    public enum Length {
        SHORT,
        LONG
    }

    /**
     * With LONG, a 4-character from label, a 2-character to label, from "AB" and to "CD", the text
     * is "From AB \nTo CD" (14 chars). Start 5 and end 7 cover "AB". toStart 10 and toEnd 13 give
     * a second span [11,14), which runs from the space after the to label to the end of the text.
     * With SHORT the from label is left out and start is 0.
     */
    public CharSequence formatFromTo(CharSequence from, CharSequence to, Length length) {
        StringBuilder txt = new StringBuilder();

        int start = 0;
        if(length == Length.LONG) {
            txt.append(mGeolocationFrom).append(" ");
            start = mFromLength + 1;
        }
        txt.append(from).append(" ");
        int end = start + from.length();
        txt.append("\n");  // line break
        txt.append(mGeolocationTo).append(" ");
        int toStart = end + 1 + mToLength;
        txt.append(to);
        int toEnd = toStart + to.length() + 1;

        // Two separate span objects are used because attaching the same span instance to a
        // Spannable a second time moves it instead of adding it.
        CharacterStyle highlightStyleFrom = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        CharacterStyle highlightStyleTo = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        SpannableString spannableText = new SpannableString(txt);

        spannableText.setSpan(highlightStyleFrom, start, end, flags);
        spannableText.setSpan(highlightStyleTo, toStart + 1, toEnd + 1, flags);

        return spannableText;
    }

    /**
     * Prefixes the value with the "in" prefix and highlights only the value. With the prefix "in "
     * (3 chars) and the value "Paris", the span is [3,8).
     */
    public CharSequence formatIn(CharSequence value) {
        SpannableString spannable1 = new SpannableString(mGeolocationIn+value);
        int start = mInLength;
        int end = start + value.length();
        CharacterStyle highlightStyle = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        spannable1.setSpan(highlightStyle, start, end, flags); // since mGeolocationIn already has " "
        return spannable1;
    }

    /**
     * Returns null when start is null, when none of the six fields is set, or in some cases where
     * the country codes are unusable. end must not be null: only start is checked before end's
     * getters are called.
     */
    public CharSequence getGeoLocation(DateTimePosition start, DateTimePosition end, Length length) {
        if (start == null)
            return null;

        if (start.getCountryCode() == null && end.getCountryCode() == null &&
                start.getAdminArea() == null && end.getAdminArea() == null &&
                    start.getLocality() == null && end.getLocality() == null)
            return null;

        if (start.getCountryCode() == null && end.getCountryCode() != null)
            return null;

        // Only the start has a country. It is described as "locality, admin area" when both are
        // known; otherwise nothing is shown.
        if (start.getCountryCode() != null && end.getCountryCode() == null) {
            if (start.getLocality() != null && start.getAdminArea() != null) {
                return formatIn(start.getLocality() + ", " + start.getAdminArea());
            }
            return null;
        }

        if (start.getCountryCode() == null && end.getCountryCode() == null)
            return null;

        // The countries differ, so the trip is shown as country to country and the finer fields
        // are ignored. The comparison is a case-sensitive String.equals.
        if (!start.getCountryCode().equals(end.getCountryCode()))
            return formatFromTo(start.getCountryCode(), end.getCountryCode(), length);

        // From here on the countries match. When exactly one side has an admin area, the admin
        // areas can't be compared, so the localities decide if both exist.
        if (((start.getAdminArea() == null && end.getAdminArea() != null) ||
                (start.getAdminArea() != null && end.getAdminArea() == null)) &&
                    start.getLocality() != null && end.getLocality() != null) {
            if (!start.getLocality().equals(end.getLocality()))
                return formatFromTo(start.getLocality(), end.getLocality(), length);
            else
                return formatIn(start.getLocality());
        }

        if (start.getAdminArea() == null && end.getAdminArea() != null)
            return formatIn(end.getAdminArea());

        if (start.getAdminArea() != null && end.getAdminArea() == null)
            return formatIn(start.getAdminArea());

        // Positions that carry only a country on both sides fall back to the country code.
        if (start.getAdminArea() == null && end.getAdminArea() == null &&
                start.getLocality() == null && end.getLocality() == null)
            return formatIn(start.getCountryCode());

        // Differing admin areas take precedence over localities, so two cities in different
        // regions are shown by region.
        if (start.getAdminArea() != null && end.getAdminArea() != null &&
                !start.getAdminArea().equals(end.getAdminArea()))
            return formatFromTo(start.getAdminArea(), end.getAdminArea(), length);

        if (start.getLocality() == null && end.getLocality() != null)
            return formatIn(end.getLocality());

        if (start.getLocality() != null && end.getLocality() == null)
            return formatIn(start.getLocality());

        if (start.getLocality() == null && end.getLocality() == null) {
            if (start.getAdminArea() == null && end.getAdminArea() == null)
                return formatIn(start.getCountryCode());
            if (start.getAdminArea() != null && end.getAdminArea() != null) {
                if (start.getAdminArea().equals(end.getAdminArea()))
                    return formatIn(start.getAdminArea());
                else
                    return formatFromTo(start.getAdminArea(), end.getAdminArea(), length);
            }
            if (start.getAdminArea() == null)
                return formatIn(end.getAdminArea());

            return formatIn(start.getAdminArea());
        }
        // Both localities are known here. Different localities give a city-to-city text, and equal
        // ones a single "in" text.
        if (!start.getLocality().equals(end.getLocality()))
            return formatFromTo(start.getLocality(), end.getLocality(), length); // different cities!
        else
            return formatIn(start.getLocality());
    }

}
