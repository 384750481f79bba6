/*
 * Shared comparator that orders rewards by status code, highest first, by subtracting the first
 * code from the second. For example, codes 1 and 3 give 2, so status 3 sorts ahead.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.ui.ActiveRewardsFragment;

import java.util.Comparator;

public final class StatusDescComparator implements Comparator {
    public static final StatusDescComparator instance = new StatusDescComparator();

    @Override
    public final int compare(Object first, Object second) {
        String tag = ActiveRewardsFragment.TAG;
        return ((Current) second).statusCd.intValue() - ((Current) first).statusCd.intValue();
    }
}
