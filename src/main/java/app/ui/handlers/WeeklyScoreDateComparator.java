/*
 * Shared comparator that orders weekly driver scores newest first. It compares the second score's
 * cycle start date to the first's, which reverses the dates' natural ordering.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.model.WeeklyDriverScore;
import com.talvario.ixviria.ui.DriveFragment;

import java.util.Comparator;

public final class WeeklyScoreDateComparator implements Comparator {
    public static final WeeklyScoreDateComparator instance = new WeeklyScoreDateComparator();

    @Override
    public final int compare(Object first, Object second) {
        WeeklyDriverScore weeklyDriverScore = (WeeklyDriverScore) first;
        WeeklyDriverScore weeklyDriverScore2 = (WeeklyDriverScore) second;
        String tag = DriveFragment.TAG;
        return weeklyDriverScore2.cycleStartDate.compareTo(weeklyDriverScore.cycleStartDate);
    }
}
