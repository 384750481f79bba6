package app.ixviria.screens;

import com.talvario.ixviria.api.model.DrivingPointsInfo;
import com.talvario.ixviria.groups.GroupManager;

import g.b.d0.e_2;

/**
 * Stateless, so one shared INSTANCE serves every caller. The input must be a String; anything else
 * throws ClassCastException.
 */
public final class DrivingPointsParser implements e_2 {
    public static final DrivingPointsParser INSTANCE = new DrivingPointsParser();

    @Override // g.b.d0.e_2
    public final Object apply(Object obj) {
        int i = DashboardFragment2.defaultValue;
        return (DrivingPointsInfo) GroupManager.getGson().d((String) obj, DrivingPointsInfo.class);
    }
}
