/*
 * Reuses up to ten Calendar objects through a fixed array used as a stack, guarded by the class
 * lock. getInstance takes the top one or creates one, and recycle puts one back unless the pool is
 * full.
 */
package com.dalrator.helper;

import java.util.Calendar;

public class CalendarPool {
    public static final int POOL_SIZE = 10;
    protected static Calendar[] s_pool = new Calendar[POOL_SIZE];
    protected static int s_poolCount = 0;

    public static Calendar getInstance() {
        synchronized (CalendarPool.class) {
            Calendar r = null;
            if (s_poolCount == 0) {
                r = Calendar.getInstance();
            } else {
                --s_poolCount;
                r = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
                // A pooled Calendar still holds the time it had when recycled, so it is reset to
                // the current time, as a fresh Calendar.getInstance would be.
                r.setTimeInMillis(System.currentTimeMillis());
            }
            return r;
        }
    }

    public static void recycle(Calendar r) {
        synchronized (CalendarPool.class) {
            if ((r != null) && (s_poolCount < POOL_SIZE)) {
                s_pool[s_poolCount] = r;
                ++s_poolCount;
            }
        }
    }

}
