/*
 * Shared comparator that orders Current items by expiryDate, latest first.
 */
package app.listeners.cards;

import com.talvario.ixviria.api.response.Current;

import java.util.Comparator;

public final class ExpiryDateComparator implements Comparator<Current> {

    public static final ExpiryDateComparator instance = new ExpiryDateComparator();

    @Override
    public final int compare(final Current lhs, final Current rhs) {
        // Comparing rhs to lhs reverses natural order: if A expires before B, compare(A, B) is
        // positive, so B sorts ahead of A. A null expiryDate on rhs throws.
        return rhs.expiryDate.compareTo(lhs.expiryDate);
    }
}
