// A small replacement, written for this app from its callers, for the image loader library the app
// was built with: it binds image URLs and content/file Uris to ImageViews, loading them on background
// threads through the application's content handler, with a memory cache.
package com.google.android.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images for ImageViews. Every public method except the static helpers is called on the main
 * thread; loads run on a pool of {@code taskLimit} threads and their results are delivered on the
 * main thread, to the views still bound to the same image.
 */
public class ImageLoader {

    /** The name under which the application serves its loader from {@code getSystemService}. */
    public static final String IMAGE_LOADER_SERVICE = "com.google.android.imageloader";

    /** A quarter of the heap, at most 32 MB. */
    public static final long DEFAULT_CACHE_SIZE = Math.min(Runtime.getRuntime().maxMemory() / 4, 32L * 1024 * 1024);

    public enum BindResult {
        /** The image came from the memory cache and is already on the view. */
        OK,
        /** The image is being loaded; it is set on the view when it arrives. */
        LOADING,
        /** There is no image to load. */
        ERROR
    }

    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    /** Rewrites the URL of an image before it is loaded for the given view. */
    public interface IResizeService {
        String resize(ImageView imageView, String url);
    }

    /** Returns the loader that the application serves under {@link #IMAGE_LOADER_SERVICE}. */
    public static ImageLoader get(Context context) {
        ImageLoader loader = (ImageLoader) context.getApplicationContext().getSystemService(IMAGE_LOADER_SERVICE);
        if (loader == null) {
            throw new IllegalStateException("The application serves no " + IMAGE_LOADER_SERVICE);
        }
        return loader;
    }

    private final ExecutorService executor;
    private final URLStreamHandlerFactory streamHandlerFactory;
    private final ContentHandler bitmapHandler;
    private final Handler handler;
    private final LruCache<String, Entry> cache;
    private final Map<ImageView, String> views = new WeakHashMap<ImageView, String>();
    private final Map<String, Job> pending = new HashMap<String, Job>();
    private IResizeService resizeService;

    /**
     * @param taskLimit the number of images loaded at once
     * @param streamHandlerFactory gives the URL stream handlers, or null for the platform's
     * @param bitmapHandler reads a connection into a Bitmap, or null for a plain {@link BitmapContentHandler}
     * @param prefetchHandler not used: this loader does not prefetch
     * @param cacheSize the memory cache's size in bytes of bitmap data
     * @param handler the main thread's handler, or null to make one
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamHandlerFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        this.streamHandlerFactory = streamHandlerFactory;
        this.bitmapHandler = bitmapHandler != null ? bitmapHandler : new BitmapContentHandler();
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(taskLimit, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ImageLoader-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
        this.cache = new LruCache<String, Entry>((int) Math.max(1, Math.min(cacheSize, Integer.MAX_VALUE))) {
            @Override
            protected int sizeOf(String key, Entry entry) {
                return entry.bytes;
            }
        };
    }

    public void setResizeService(IResizeService resizeService) {
        this.resizeService = resizeService;
    }

    /** Binds an image in a list row; the row's view gets the image when it arrives. */
    public BindResult bind(BaseAdapter adapter, ImageView view, String url) {
        // The adapter is ignored here and the image is set on the view directly, unlike the
        // library's loader, which notifies the adapter once the image arrives.
        return bind(view, url, 1, false, true, null);
    }

    public BindResult bind(BaseAdapter adapter, ImageView view, Uri uri) {
        return bind(view, uri != null ? uri.toString() : null, 1, false, true, null);
    }

    public BindResult bind(ImageView view, String url, Callback callback) {
        return bind(view, url, 1, false, true, callback);
    }

    public BindResult bind(ImageView view, Uri uri, Callback callback) {
        return bind(view, uri != null ? uri.toString() : null, 1, false, true, callback);
    }

    /** Binds a content or file Uri decoded as {@link #getCorrectlyOrientedImage} does. */
    public BindResult bind(ImageView view, Uri uri, double scale, boolean square, boolean limit, Callback callback) {
        return bind(view, uri != null ? uri.toString() : null, scale, square, limit, callback);
    }

    private BindResult bind(ImageView view, String url, double scale, boolean square, boolean limit, Callback callback) {
        drop(view);
        if (url != null && resizeService != null) {
            url = resizeService.resize(view, url);
        }
        if (url == null) {
            view.setImageDrawable(null);
            if (callback != null) {
                callback.onImageError(view, null, new IllegalArgumentException("No image URL"));
            }
            return BindResult.ERROR;
        }
        String key = isUri(url) ? url + "#" + scale + "/" + square + "/" + limit : url;
        views.put(view, key);
        Entry entry = cache.get(key);
        if (entry != null && entry.bitmap.isRecycled()) {
            cache.remove(key);
            entry = null;
        }
        if (entry != null) {
            view.setImageBitmap(entry.bitmap);
            if (callback != null) {
                callback.onImageLoaded(view, url);
            }
            return BindResult.OK;
        }
        view.setImageDrawable(null);
        Job job = pending.get(key);
        if (job == null) {
            job = new Job(view.getContext().getApplicationContext(), key, url, scale, square, limit);
            pending.put(key, job);
            job.future = executor.submit(job);
        }
        job.requests.add(new Request(view, url, callback));
        return BindResult.LOADING;
    }

    /** Forgets the view's image; its load is cancelled when no other view waits for it. */
    public void unbind(ImageView view) {
        String key = drop(view);
        Job job = key != null ? pending.get(key) : null;
        if (job != null && job.requests.isEmpty()) {
            job.future.cancel(false);
            pending.remove(key);
        }
    }

    private String drop(ImageView view) {
        String key = views.remove(view);
        Job job = key != null ? pending.get(key) : null;
        if (job != null) {
            for (Iterator<Request> i = job.requests.iterator(); i.hasNext();) {
                if (i.next().view == view) {
                    i.remove();
                }
            }
        }
        return key;
    }

    private void deliver(Job job, Bitmap bitmap, Throwable error) {
        if (pending.get(job.key) == job) {
            pending.remove(job.key);
        }
        if (bitmap != null) {
            cache.put(job.key, new Entry(bitmap));
        }
        for (Request request : job.requests) {
            if (!job.key.equals(views.get(request.view))) {
                continue;
            }
            if (bitmap != null) {
                request.view.setImageBitmap(bitmap);
                if (request.callback != null) {
                    request.callback.onImageLoaded(request.view, request.url);
                }
            } else if (request.callback != null) {
                request.callback.onImageError(request.view, request.url, error);
            }
        }
    }

    /** The stream handler for a protocol from the factory given to the constructor, or null. */
    public URLStreamHandler getURLStreamHandler(String protocol) {
        return streamHandlerFactory != null ? streamHandlerFactory.createURLStreamHandler(protocol) : null;
    }

    /** The part of the URL before its first colon, or null. */
    public static String getProtocol(String url) {
        int colon = url.indexOf(':');
        return colon > 0 ? url.substring(0, colon) : null;
    }

    /** Whether the string is a local Uri (content, file or resource) rather than a web URL. */
    public static boolean isUri(String url) {
        String protocol = url != null ? getProtocol(url) : null;
        return ContentResolver.SCHEME_CONTENT.equals(protocol) || ContentResolver.SCHEME_FILE.equals(protocol)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(protocol);
    }

    public static void clear(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The clockwise rotation, in degrees (0, 90, 180 or 270), that turns the image upright: the
     * media store's orientation column for content Uris, else the image's EXIF orientation.
     */
    public static int getOrientation(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                // a provider without that column: fall back to EXIF
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            if (in != null) {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
                }
            }
        } catch (IOException e) {
            // unreadable: taken as upright
        } finally {
            closeQuietly(in);
        }
        return 0;
    }

    /**
     * Decodes a content or file Uri turned upright.
     *
     * @param scale the image is decoded at 1/scale of its size (4 gives a quarter of the width); it
     *            is never enlarged, so a scale under 1 keeps the full size
     * @param square crops the centred square of the image
     * @param limit keeps the longer side within the screen's longer side
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, double scale, boolean square, boolean limit)
            throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(resolver, uri, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        double factor = 1 / Math.max(scale, 1);
        if (limit) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
            double side = Math.max(width, height) * factor;
            if (screen > 0 && side > screen) {
                factor *= screen / side;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * factor <= 1) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(resolver, uri, options);
        if (decoded == null) {
            throw new IOException("Image could not be decoded: " + uri);
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        float f = Math.max(1, (int) (width * factor)) / (float) w;
        int x = 0;
        int y = 0;
        int cw = w;
        int ch = h;
        if (square) {
            cw = ch = Math.min(w, h);
            x = (w - cw) / 2;
            y = (h - ch) / 2;
        }
        int orientation = getOrientation(context, uri);
        if (f == 1f && orientation % 360 == 0 && cw == w && ch == h) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(f, f);
        matrix.postRotate(orientation);
        Bitmap result = Bitmap.createBitmap(decoded, x, y, cw, ch, matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static class Entry {
        final Bitmap bitmap;
        /** Recorded once: a bitmap recycled later by the app must not change the cache's sizes. */
        final int bytes;

        Entry(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.bytes = Math.max(1, bitmap.getByteCount());
        }
    }

    private static class Request {
        final ImageView view;
        final String url;
        final Callback callback;

        Request(ImageView view, String url, Callback callback) {
            this.view = view;
            this.url = url;
            this.callback = callback;
        }
    }

    /** One load of one image for all the views waiting for it. */
    private class Job implements Runnable {
        final Context context;
        final String key;
        final String url;
        final double scale;
        final boolean square;
        final boolean limit;
        final List<Request> requests = new ArrayList<Request>();
        Future<?> future;

        Job(Context context, String key, String url, double scale, boolean square, boolean limit) {
            this.context = context;
            this.key = key;
            this.url = url;
            this.scale = scale;
            this.square = square;
            this.limit = limit;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                if (isUri(url)) {
                    bitmap = getCorrectlyOrientedImage(context, Uri.parse(url), scale, square, limit);
                } else {
                    URLConnection connection = new URL(null, url, getURLStreamHandler(getProtocol(url))).openConnection();
                    connection.setConnectTimeout(10000);
                    bitmap = (Bitmap) bitmapHandler.getContent(connection);
                    if (bitmap == null) {
                        throw new IOException("No image at " + url);
                    }
                }
            } catch (Throwable t) {
                error = t;
            }
            final Bitmap result = bitmap;
            final Throwable failure = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(Job.this, result, failure);
                }
            });
        }
    }
}
