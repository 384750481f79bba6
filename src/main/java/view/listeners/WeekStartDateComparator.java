package view.listeners;

import com.talvario.ixviria.api.model.Week;

import java.util.Comparator;

/**
 * Compares {@link Week} by its start date, from youngest to oldest
 */
public final class WeekStartDateComparator implements Comparator<Week> {
    public static final WeekStartDateComparator INSTANCE = new WeekStartDateComparator();

    @Override
    public int compare(Week lhs, Week rhs) {
        // Comparing rhs to lhs reverses the natural order; swapping the two would sort the oldest
        // week first.
        return rhs.getStartDate().compareTo(lhs.getStartDate());
    }
}
