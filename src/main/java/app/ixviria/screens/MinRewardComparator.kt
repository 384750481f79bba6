package app.ixviria.screens

import com.talvario.ixviria.api.model.AchievableReward
import d.h.e.f1.p.j_2
import java.util.Comparator

class MinRewardComparator<T> : Comparator<T> {
    /**
     * Orders by the min field; anything that is not an AchievableReward throws ClassCastException.
     */
    override fun compare(p0: T, p1: T): Int {
        return j_2.q((p0 as AchievableReward).min, (p1 as AchievableReward).min)
    }
}
