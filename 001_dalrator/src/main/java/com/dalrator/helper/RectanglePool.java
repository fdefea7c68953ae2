/*
 * Reuses up to five Rectangle objects from a fixed array used as a stack, guarded by the class
 * lock. Every getInstance overload turns its arguments into x, y, width and height and calls the
 * four-int form. That form pops or creates a rectangle and overwrites all four fields, so a reused
 * rectangle never keeps its old bounds. recycle pushes one back unless five are already held.
 */
package com.dalrator.helper;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class RectanglePool {
    public static final int POOL_SIZE = 5;
    protected static Rectangle[] s_pool = new Rectangle[POOL_SIZE];
    protected static int s_poolCount = 0;

    public static Rectangle getInstance() {
        return (getInstance(0, 0, 0, 0));
    }

    /**
     * Takes only the size, with the origin at 0,0; dim must not be null.
     */
    public static Rectangle getInstance(Dimension dim) {
        return (getInstance(0, 0, dim.width, dim.height));
    }

    public static Rectangle getInstance(int x, int y) {
        return (getInstance(x, y, 0, 0));
    }

    /**
     * Takes only the position, giving a zero-size rectangle at p.
     */
    public static Rectangle getInstance(Point p) {
        return (getInstance(p.x, p.y, 0, 0));
    }

    public static Rectangle getInstance(Point p, Dimension dim) {
        return (getInstance(p.x, p.y, dim.width, dim.height));
    }

    /**
     * Copies rect's bounds into a different pooled object; rect itself stays with the caller and
     * is not pooled.
     */
    public static Rectangle getInstance(Rectangle rect) {
        return (getInstance(rect.x, rect.y, rect.width, rect.height));
    }

    public static Rectangle getInstance(int x, int y, int width, int height) {
        synchronized (RectanglePool.class) {
            Rectangle r = null;
            if (s_poolCount == 0) {
                r = new Rectangle();
            } else {
                --s_poolCount;
                r = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }
            r.x = x;
            r.y = y;
            r.width = width;
            r.height = height;
            return r;
        }
    }

    public static void recycle(Rectangle r) {
        synchronized (RectanglePool.class) {
            if ((r != null) && (s_poolCount < POOL_SIZE)) {
                s_pool[s_poolCount] = r;
                ++s_poolCount;
            }
        }
    }
}
