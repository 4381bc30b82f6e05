/*
 * Process-wide holder of one Volley RequestQueue and an ImageLoader backed by an in-memory bitmap
 * cache. getInstance creates the single instance on its first call and keeps the context from that
 * call. addRequest sends requests through the lazily created queue.
 */
package com.nordevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static RequestManager instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Context appContext;

    public RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // The cache budget is in bytes: 10 MiB = 10,485,760.
            int cacheSize = 10 * 1024 * 1024;
            private final LruCache<String, Bitmap>
                    bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                protected int sizeOfBitmap(String key, Bitmap bitmap) {
                    // Byte cost of one bitmap, e.g. 100x100 ARGB_8888: 400 row bytes x 100 =
                    // 40,000 bytes, so about 262 such images fit.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return bitmapCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmapCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances; a context passed
     * after the first call is ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (null == instance) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (null == requestQueue) {
            // Created on first use from the application context of the stored context.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());

        }
        return requestQueue;
    }

    public <T> void addRequest(Request<T> request) {
        getRequestQueue().add(request);
    }
}
