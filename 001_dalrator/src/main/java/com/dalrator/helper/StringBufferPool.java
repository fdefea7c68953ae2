/*
 * Reuses up to a hundred StringBuffer objects from a fixed array used as a stack, with both
 * methods synchronized on the class. recycle empties a buffer before storing it, so getInstance
 * can append the starting text to a popped buffer and return exactly that text.
 */
package com.dalrator.helper;

public class StringBufferPool {
    public static final int POOL_SIZE = 100;
    protected static StringBuffer[] s_pool = new StringBuffer[POOL_SIZE];
    protected static int s_poolCount = 0;

    public static StringBuffer getInstance() {
        return (getInstance(""));
    }

    public static StringBuffer getInstance(StringBuffer sb) {
        return (getInstance(sb.toString()));
    }

    public static synchronized StringBuffer getInstance(String str) {
        StringBuffer r = null;
        if (s_poolCount == 0) {
            r = new StringBuffer();
        } else {
            --s_poolCount;
            r = s_pool[s_poolCount];
            s_pool[s_poolCount] = null;
        }
        r.append(str);

        return r;
    }

    public static synchronized void recycle(StringBuffer r) {
        if (r != null) {
            r.setLength(0);

            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount] = r;
                ++s_poolCount;
            }
        }
    }
}
