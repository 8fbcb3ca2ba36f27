/*
 * Downloads images by URL on a fixed thread pool, decodes them at reduced size and keeps them in a
 * memory cache bounded by total bitmap bytes. requestDrawable first joins any request already
 * running for the same URL. Then it answers from the cache, or else queues a download that follows
 * redirects. Results, cache updates and listener calls are all posted to the main looper's
 * Handler. So mCache, mLRAList, mCurrentCacheSize and the pending-listener map change only there,
 * apart from requestDrawable's own bookkeeping. Eviction removes the oldest-added URLs first until
 * the byte total fits the limit again.
 */
package com.dalvelia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCache {
    private final String LOG_TAG = "KidsReviewImageCache";
    /**
     * Size of each read from the download stream, and the starting size of the buffer that
     * collects them.
     */
    private final int DEFAULT_READ_ARRAY_SIZE = 1024 * 512;
    /**
     * Byte budget for all cached bitmaps, 16 MiB; at 4 bytes per pixel, a 256x256 bitmap takes
     * 262144 bytes, so about 64 fit.
     */
    private final int DEFAULT_MAX_CACHE_SIZE = 1024*1024*16;
    /**
     * Only width() and height() of this Rect are used, as the target size for downsampling.
     */
    private final Rect DEFAULT_MAX_IMAGE_SIZE = new Rect(0, 0, 256, 256);
    private final int DEFAULT_TIMEOUT_MSECS = 10000;

    private Context mContext;
    /**
     * mCurrentCacheSize is the running sum of bitmap byte counts of cached entries, kept by
     * checkCache.
     */
    private int mMaxCacheSize = DEFAULT_MAX_CACHE_SIZE, mCurrentCacheSize, mMaxDownloaders;
    private Rect mMaxImageSize = DEFAULT_MAX_IMAGE_SIZE;
    private Map<String, BitmapDrawable> mCache;
    /**
     * URL to the listeners waiting for it; a key is present only while a request for that URL is
     * outstanding.
     */
    private Map<String, Set<ImageCacheListener>> mCurrentRequestListenersMap;
    /**
     * URLs in the order they were added to the cache; the head is evicted first.
     */
    private LinkedList<String> mLRAList;
    private Handler mHandler;
    private Executor mExecutor;

    public interface ImageCacheListener {
        void onLoadFinished(String url, Drawable drawable, Throwable error);
    }

    public ImageCache(Context context) {
        this(context, null, -1, -1);
    }

    public ImageCache(Context context, Rect maxImageSize) {
        this(context, maxImageSize, -1, -1);
    }

    public ImageCache(Context context, Rect maxImageSize, int maxCacheSize) {
        this(context, maxImageSize, maxCacheSize, -1);
    }

    public ImageCache(Context context, Rect maxImageSize, int maxCacheSize, int maxDownloaders) {
        if (maxImageSize != null)
            mMaxImageSize = maxImageSize;

        if(maxCacheSize != -1)
            mMaxCacheSize = maxCacheSize;

        // The pool size is capped at the processor count; any value other than -1 that is 0 or
        // below makes newFixedThreadPool throw IllegalArgumentException.
        final int processors = Runtime.getRuntime().availableProcessors();
        if(maxDownloaders != -1) {
            mMaxDownloaders = (maxDownloaders > processors)
                    ? processors
                    : maxDownloaders;
        }
        else {
            mMaxDownloaders = processors;
        }

        mCache = new HashMap<>();
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newFixedThreadPool(mMaxDownloaders);
        mCurrentRequestListenersMap = new HashMap<>();
        mLRAList = new LinkedList<>();

        mContext = context;
    }

    public boolean contains(String url) {
        return mCache.get(url) != null;
    }

    public void requestDrawable(final String urlString, ImageCacheListener listener) {
        Set<ImageCacheListener> listeners = mCurrentRequestListenersMap.get(urlString);
        if(listeners != null) {
            // A request for this URL is already under way and notifies the whole set.
            listeners.add(listener);
            return;
        } else {
            // The listener set is a HashSet, so the same listener registered twice for one URL is
            // notified once.
            listeners = new HashSet<>();
            listeners.add(listener);
            mCurrentRequestListenersMap.put(urlString, listeners);
        }

        // A cache hit still goes through the map and a posted Runnable, so the listener is called
        // later on the main thread, never inside this call, and requests arriving before then join
        // the same notification.
        if(contains(urlString)) {
            final Drawable drawable = mCache.get(urlString);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Set<ImageCacheListener> listeners = mCurrentRequestListenersMap.get(urlString);
                    mCurrentRequestListenersMap.remove(urlString);
                    if (listeners != null) {
                        for (ImageCacheListener listener : listeners)
                            listener.onLoadFinished(urlString, drawable, null);
                    }
                }
            });

            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlString);
                    while (true) {
                        connection = (HttpURLConnection) url.openConnection();
                        // HttpURLConnection follows ordinary redirects itself; the switch below
                        // handles redirect statuses that still reach the caller, reopening at the
                        // Location URL.
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(DEFAULT_TIMEOUT_MSECS);
                        connection.setReadTimeout(DEFAULT_TIMEOUT_MSECS);

                        int status = connection.getResponseCode();
                        switch (status) {
                            case HttpURLConnection.HTTP_OK:
                                break;

                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                            case HttpURLConnection.HTTP_SEE_OTHER:
                                String location = connection.getHeaderField("Location");
                                if (location != null) {
                                    connection.disconnect();
                                    url = new URL(location);
                                    continue;
                                }

                            default:
                                Log.e(LOG_TAG, "Unexpected server response: " + status);
                                throw new IOException("Sever returned status " + status);
                        }

                        // A null drawable, from undecodable bytes or a null size limit, is turned
                        // into an exception so waiting listeners get an error instead of nothing.
                        final BitmapDrawable drawable = decodeDrawable(connection.getInputStream());
                        if (drawable == null)
                            throw new IllegalArgumentException("Failed to parse drawable: " + urlString);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCache.put(urlString, drawable);
                                mLRAList.add(urlString);
                                Log.i(LOG_TAG, "Added to cache: " + urlString);
                                // The entry is added before eviction runs, so a single image
                                // larger than the whole budget evicts everything, itself included.
                                checkCache(drawable);
                                Log.i(LOG_TAG, "Cache size: " + mCurrentCacheSize);

                                Set<ImageCacheListener> listeners = mCurrentRequestListenersMap.get(urlString);
                                mCurrentRequestListenersMap.remove(urlString);
                                if (listeners != null) {
                                    for (ImageCacheListener listener : listeners)
                                        listener.onLoadFinished(urlString, drawable, null);
                                }
                            }
                        });
                        break;
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    // Every failure, including a redirect to a malformed URL, reaches each waiting
                    // listener with a null drawable and the exception.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Set<ImageCacheListener> listeners = mCurrentRequestListenersMap.get(urlString);
                            mCurrentRequestListenersMap.remove(urlString);
                            if (listeners != null) {
                                for (ImageCacheListener listener : listeners)
                                    listener.onLoadFinished(urlString, null, e);
                            }
                        }
                    });
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }

    public Drawable getDrawable(String urlString) {
        return mCache.get(urlString);
    }

    private void checkCache(BitmapDrawable drawable) {
        // The new drawable's bytes are counted first; then entries are dropped from the head of
        // mLRAList until the total is within mMaxCacheSize or the list is empty.
        mCurrentCacheSize += getBitmapSize(drawable);
        while (mCurrentCacheSize > mMaxCacheSize) {
            String key = mLRAList.peekFirst();
            if (key == null)
                break;

            // Only a key that is still cached subtracts its size.
            if (mCache.containsKey(key)) {
                BitmapDrawable drawableToRemove = mCache.get(key);
                mCurrentCacheSize -= getBitmapSize(drawableToRemove);
                mCache.remove(key);
                Log.i(LOG_TAG, "Removed from cache: " + key);
            }

            mLRAList.removeFirst();
        }
    }

    private int getBitmapSize(BitmapDrawable drawable) {
        int size = 0;
        if(drawable != null) {
            // Before KitKat only getByteCount exists; from KitKat on, getAllocationByteCount
            // reports the whole allocation, which can be larger for a reused bitmap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                size += drawable.getBitmap().getByteCount();
            } else {
                size += drawable.getBitmap().getAllocationByteCount();
            }
        }

        return size;
    }

    /**
     * Finds the power-of-two sample size that keeps both sampled dimensions above the target. For
     * example, 1000x800 against 256x256 has halves 500 and 400. Both exceed 256 at 1, so the size
     * becomes 2. At 2 the halves are 250 and 200, which stops the loop, and the image decodes to
     * about 500x400. Failed bounds decoding leaves -1 dimensions and a result of 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, Rect designatedSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > designatedSize.height() || width > designatedSize.width()) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > designatedSize.height()
                    && (halfWidth / inSampleSize) > designatedSize.width()) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the whole stream as an exact-length array, or null if reading throws; an empty
     * stream gives a zero-length array.
     */
    private byte[] readAllFromStream(InputStream stream) {
        byte data[] = null;
        try {
            byte chunk[] = new byte[DEFAULT_READ_ARRAY_SIZE];
            data = new byte[chunk.length];
            int readBytesCount = 0;
            while (true) {
                int currentReadBytesCount = stream.read(chunk);
                if (currentReadBytesCount == -1)
                    break;

                // One doubling always suffices: the filled part never exceeds data.length and a
                // read never exceeds the chunk length, which is at most data.length. A 1.2 MiB
                // stream grows the buffer from 512 KiB to 1 MiB to 2 MiB and is then trimmed by
                // copyOfRange.
                if(readBytesCount + currentReadBytesCount > data.length) {
                    byte[] newData = new byte[2*data.length];
                    System.arraycopy(data, 0, newData, 0, readBytesCount);
                    data = newData;
                }

                System.arraycopy(chunk, 0, data, readBytesCount, currentReadBytesCount);
                readBytesCount += currentReadBytesCount;
            }

            return Arrays.copyOfRange(data, 0, readBytesCount);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }

    }

    /**
     * The bytes are decoded twice, first only for bounds, then with the computed sample size.
     * Returns null when no size limit is set or the bytes are no image.
     */
    private BitmapDrawable decodeDrawable(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        if(mMaxImageSize != null) {
            // The whole body is held in memory because it is decoded twice, and an InputStream
            // could be read only once.
            byte[] data = readAllFromStream(bufferedInputStream);
            if(data == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options, mMaxImageSize);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
        }
        return null;
    }
}
