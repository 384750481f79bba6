/*
 * Orders trip display issues by their ts field, earliest first, for use as a sort comparator.
 */
package app.listeners;

import com.talvario.ixviria.app.TripDetailActivity;

import java.util.Comparator;

public final class DisplayIssueTimeComparator implements Comparator {

    public static final DisplayIssueTimeComparator INSTANCE = new DisplayIssueTimeComparator();

    @Override
    public final int compare(Object first, Object second) {
        TripDetailActivity.DisplayIssue t0 = (TripDetailActivity.DisplayIssue)first;
        TripDetailActivity.DisplayIssue t1 = (TripDetailActivity.DisplayIssue)second;
        String TAG = TripDetailActivity.TAG;
        // The two timestamps are subtracted and the result narrowed to int. For example, ts 1000
        // and 1500 give -500, so the first issue sorts before the second.
        int result = (int)(t0.ts - t1.ts);

        return result;
    }
}
