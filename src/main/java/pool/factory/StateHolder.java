package pool.factory;

/**
 * Released state of a pooled object. FactoryPools sets it when an object goes back to its pool and
 * clears it when the object is handed out again.
 */
public abstract class StateHolder {

    public static final class Default extends StateHolder {
        public volatile boolean released;
    }
}
