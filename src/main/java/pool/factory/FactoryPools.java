/*
 * Builds object pools that make a new object whenever the pool is empty and track whether each
 * poolable object is in use. create wraps a synchronized pool of the given size in a ResettingPool
 * that uses a resetter doing nothing. acquire takes a pooled object or builds one with the factory
 * and marks it in use; release marks it released, runs the resetter, then hands it to the
 * underlying pool. The flag lives on the object's StateHolder, which must be a StateHolder.Default
 * or the casts throw.
 */
package pool.factory;

import android.util.Log;

import androidx.core.util.Pools;

import com.common.resources.util.MessageBuilder;

public final class FactoryPools {
    /**
     * Shared resetter that leaves objects unchanged; create passes it through a raw cast so this
     * one instance fits any element type.
     */
    public static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    /**
     * Pooled objects expose the holder whose released flag acquire clears and release sets.
     */
    public interface Poolable {
        StateHolder getStateHolder();
    }

    /**
     * Prepares an object for reuse before it goes back into the pool, as ListResetter does by
     * emptying a List.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    public interface Factory<T> {
        T create();
    }

    /**
     * size caps how many released objects the pool keeps; once it is full, release stores nothing
     * and returns false.
     */
    public static <T extends Poolable> Pools.Pool<T> create(int size, Factory<T> factory) {
        return new ResettingPool<T>(new Pools.SynchronizedPool<T>(size),
                factory, (Resetter) NO_OP_RESETTER);
    }

    public static final class ResettingPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public ResettingPool(Pools.Pool<T> pool, Factory<T> factory,
                             Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // An empty pool gives null, which sends the call to the factory, and each such
            // creation is logged at verbose level.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools",
                            MessageBuilder.begin("Created new ").append(result.getClass()).toString());
                }
            }
            // Objects taken from the pool and newly made ones are both marked as in use here.
            if (result instanceof Poolable) {
                ((StateHolder.Default) ((Poolable) result).getStateHolder()).released = false;
            }
            return result;
        }

        @Override
        public boolean release(T object) {
            if (object instanceof Poolable) {
                // marks the object as released while it sits in the pool
                ((StateHolder.Default) ((Poolable) object).getStateHolder()).released = true;
            }
            // The object is reset before it enters the pool, so the next acquire gets it already
            // cleared.
            resetter.reset(object);
            // False means the underlying pool did not keep the object.
            return pool.release(object);
        }
    }
}
