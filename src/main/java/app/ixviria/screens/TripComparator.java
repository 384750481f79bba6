/*
 * Orders ProcessedTripSummary objects by start timestamp, newest first, because it compares the
 * second argument's timestamp against the first's.
 */
package app.ixviria.screens;

import com.talvario.sdk.types.ProcessedTripSummary;

import java.util.Comparator;

public final class TripComparator implements Comparator {
    public static final TripComparator INSTANCE = new TripComparator();

    @Override // java.util.Comparator
    public final int compare(Object o, Object o2) {
        return ((ProcessedTripSummary) o2).start.ts.compareTo(((ProcessedTripSummary) o).start.ts);
    }
}
