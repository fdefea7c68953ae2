/*
 * Holds one shared ImageCache, created lazily under the class lock, which maps string ids to
 * ImageIcon objects. getImage returns null for an id that has not been added since the last clear.
 */
package com.dalrator.helper;

import java.util.HashMap;

import javax.swing.ImageIcon;

public final class ImageCache {
    protected static ImageCache s_imageCache = null;

    /**
     * Adding an id that is already present replaces its earlier icon, and clear empties the map
     * for every user of the shared instance.
     */
    protected HashMap<String, ImageIcon> m_cache = new HashMap<String, ImageIcon>();

    protected ImageCache() {
    }

    public static ImageCache getInstance() {
        synchronized (ImageCache.class) {
            if (s_imageCache == null) {
                s_imageCache = new ImageCache();
            }
            return (s_imageCache);
        }
    }

    public void clear() {
        m_cache.clear();
    }

    public ImageIcon getImage(String id) {
        return (m_cache.get(id));
    }

    public void addImage(String id, ImageIcon icon) {
        m_cache.put(id, icon);
    }
}
