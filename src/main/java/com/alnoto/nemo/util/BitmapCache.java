package com.alnoto.nemo.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory bitmap cache keyed by path or uri, least recently used entries dropped first once
 * the bytes held pass the limit. A null bitmap may be stored to remember that none exists.
 */
public class BitmapCache {

    private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(32, 0.75f, true);
    private final long maxBytes;
    private long bytes;

    public BitmapCache(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public synchronized boolean isCached(String key) {
        return map.containsKey(key);
    }

    public synchronized Object get(String key) {
        return map.get(key);
    }

    public Object getCached(String key) {
        return get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Bitmap old = map.put(key, bitmap);
        bytes += sizeOf(bitmap) - sizeOf(old);
        Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
        while (bytes > maxBytes && it.hasNext()) {
            Map.Entry<String, Bitmap> e = it.next();
            if (e.getKey().equals(key)) {
                continue;
            }
            bytes -= sizeOf(e.getValue());
            it.remove();
        }
    }

    public void bitmapSize(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    private static long sizeOf(Bitmap bitmap) {
        return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
