/*
 * Reuses up to five IntKey objects from a fixed array used as a stack, guarded by the class lock.
 * getInstance pops or creates one and sets its key, and recycle pushes one back unless the pool is
 * full.
 */
package com.dalrator.helper;

public class IntKeyPool {
    public static final int POOL_SIZE = 5;
    protected static IntKey[] s_pool = new IntKey[POOL_SIZE];
    protected static int s_poolCount = 0;

    public static IntKey getInstance() {
        return (getInstance(0));
    }

    public static IntKey getInstance(int key) {
        synchronized (IntKeyPool.class) {
            IntKey r = null;
            if (s_poolCount == 0) {
                r = new IntKey();
            } else {
                --s_poolCount;
                r = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }

            // Always overwritten, so a reused key never carries the value it held before it was
            // recycled.
            r.m_key = key;

            return r;
        }
    }

    public static void recycle(IntKey r) {
        synchronized (IntKeyPool.class) {
            if ((r != null) && (s_poolCount < POOL_SIZE)) {
                s_pool[s_poolCount] = r;
                ++s_poolCount;
            }
        }
    }
}
