package com.bratatro.mooreader.Managers;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * One memory cache of decoded images for the whole process, keyed by local file path and sized
 * to an eighth of the heap.
 */
public class FunkyCache {

    private static final FunkyCache instance = new FunkyCache();

    private final LruCache<String, Bitmap> cache;

    private FunkyCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    public static FunkyCache getInstance() {
        return instance;
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * A failed decode hands in null, which is not kept.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
