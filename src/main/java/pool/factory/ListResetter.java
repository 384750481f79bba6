/*
 * Empties a pooled List before reuse; any object passed in must be a List.
 */
package pool.factory;

import java.util.List;

public class ListResetter implements FactoryPools.Resetter {

    @Override
    public void reset(Object object) {
        ((List) object).clear();
    }
}
