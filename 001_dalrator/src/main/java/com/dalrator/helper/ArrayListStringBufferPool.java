/*
 * Keeps up to 20 emptied ArrayList<StringBuffer> instances for reuse. getInstance takes the most
 * recently pooled list, or makes a new one when the pool is empty. recycle clears a list and puts
 * it back, dropping it once 20 are already held. Both methods lock on the class.
 */
package com.dalrator.helper;

import java.util.ArrayList;

public class ArrayListStringBufferPool {
    public static final int POOL_SIZE = 20;
    protected static ArrayList<ArrayList<StringBuffer>> s_pool = new ArrayList<ArrayList<StringBuffer>>();

    public static ArrayList<StringBuffer> getInstance() {
        synchronized(ArrayListStringBufferPool.class){
            ArrayList<StringBuffer> r = null;
            if (s_pool.size() == 0){
                r = new ArrayList<StringBuffer>();
            } else {
                r = s_pool.remove(s_pool.size()-1);
            }
            return r;
        }
    }

    public static void recycle(ArrayList<StringBuffer> r) {
        synchronized(ArrayListStringBufferPool.class) {
            if (r != null){
                r.clear();
                if (s_pool.size() < POOL_SIZE){
                    s_pool.add(r);
                }
            }
        }
    }
}
