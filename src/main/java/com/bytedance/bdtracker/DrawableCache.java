/*
 * Holds up to 32 drawables keyed by URL. LruCache counts each entry as size 1 because sizeOf is
 * not overridden, and evicts the least recently used.
 */
package com.bytedance.bdtracker;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Memory cache of loaded images by URL. It keeps the most recently used ones and drops the
 * others past its bound.
 */
public class DrawableCache extends LruCache<String, Drawable> {
    private static final int MAX_ENTRIES = 32;

    public DrawableCache() {
        super(MAX_ENTRIES);
    }
}
