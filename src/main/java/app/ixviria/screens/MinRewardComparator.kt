/*
 * Orders rewards from smallest to largest min value; each item must be an AchievableReward.
 */
package app.ixviria.screens

import com.talvario.ixviria.api.model.AchievableReward
import java.util.Comparator

class MinRewardComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as AchievableReward).min, (p1 as AchievableReward).min)
    }
}
