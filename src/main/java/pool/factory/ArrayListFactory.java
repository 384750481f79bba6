/*
 * Creates a new, empty ArrayList on every call, for use as a pool factory.
 */
package pool.factory;

import java.util.ArrayList;

public class ArrayListFactory implements FactoryPools.Factory {

    @Override
    public Object create() {
        return new ArrayList<>();
    }
}
