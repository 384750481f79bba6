/*
 * Stateless RxJava mapping function that turns a JSON string into a DrivingPointsInfo through
 * GroupManager's shared Gson, so the single INSTANCE can be reused; non-String input throws
 * ClassCastException.
 */
package app.ixviria.screens;

import com.talvario.ixviria.api.model.DrivingPointsInfo;
import com.talvario.ixviria.groups.GroupManager;

import io.reactivex.functions.Function;

public final class DrivingPointsParser implements Function {
    public static final DrivingPointsParser INSTANCE = new DrivingPointsParser();

    @Override // io.reactivex.functions.Function
    public final Object apply(Object obj) {
        return (DrivingPointsInfo) GroupManager.getGson().fromJson((String) obj, DrivingPointsInfo.class);
    }
}
