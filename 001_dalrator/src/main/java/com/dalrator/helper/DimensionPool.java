/*
 * Reuses up to ten Dimension objects from a fixed array used as a stack, guarded by the class
 * lock. Every getInstance overload funnels into the width/height form, which pops or creates an
 * object and overwrites both fields. recycle pushes an object back unless ten are already held.
 */
package com.dalrator.helper;

import java.awt.Dimension;

public class DimensionPool {
    public static final int POOL_SIZE = 10;
    protected static Dimension[] s_pool = new Dimension[POOL_SIZE];
    protected static int s_poolCount = 0;

    public static Dimension getInstance() {
        return (getInstance(0, 0));
    }

    /**
     * Only dim's fields are copied, so dim itself is neither taken nor pooled; dim must not be
     * null.
     */
    public static Dimension getInstance(Dimension dim) {
        return (getInstance(dim.width, dim.height));
    }

    public static Dimension getInstance(int width, int height) {
        synchronized (DimensionPool.class) {
            Dimension r = null;
            if (s_poolCount == 0) {
                r = new Dimension();
            } else {
                --s_poolCount;
                r = s_pool[s_poolCount];
                // Clearing the slot keeps the array from holding an object the caller now owns.
                s_pool[s_poolCount] = null;
            }

            r.width = width;
            r.height = height;

            return r;
        }
    }

    public static void recycle(Dimension r) {
        synchronized (DimensionPool.class) {
            if ((r != null) && (s_poolCount < POOL_SIZE)) {
                s_pool[s_poolCount] = r;
                ++s_poolCount;
            }
        }
    }
}
