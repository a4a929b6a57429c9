// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a URL (http(s), file:// or a path) on a background thread and delivers the bitmap on the main thread.
 */
public class RequestBuilder {
    /**
     * Unlike Glide, nothing is cached here: every into() reads and decodes the source again on one
     * of these two daemon threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "glide-stub");
        t.setDaemon(true);
        return t;
    });
    private String url;
    private int width, height;

    RequestBuilder() {
    }

    public RequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Glide merges the given options into the request's own, but this stub takes only the override
     * size. A later apply() without override therefore resets the size to 0, meaning no limit.
     */
    public RequestBuilder apply(RequestOptions options) {
        width = options.getOverrideWidth();
        height = options.getOverrideHeight();
        return this;
    }

    public <Y extends Target<Bitmap>> Y into(Y target) {
        Object token = new Object();
        synchronized (RequestManager.PENDING) {
            RequestManager.PENDING.put(target, token);
        }
        String u = url;
        int w = width, h = height;
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(read(u), w, h);
            } catch (Exception | OutOfMemoryError ignored) {
                // delivered as a failure
            }
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> deliver(target, token, result));
        });
        return target;
    }

    private static void deliver(Target<Bitmap> target, Object token, Bitmap bitmap) {
        synchronized (RequestManager.PENDING) {
            if (RequestManager.PENDING.get(target) != token) {
                return;
            }
            RequestManager.PENDING.remove(target);
        }
        if (bitmap != null) {
            target.onResourceReady(bitmap, null);
        } else {
            target.onLoadFailed(null);
        }
    }

    private static byte[] read(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            in = connection.getInputStream();
        } else {
            String path = url.startsWith("file://") ? url.substring(7) : url;
            File file = new File(path);
            int query = path.indexOf('?');
            if (!file.exists() && query > 0) {
                file = new File(path.substring(0, query));
            }
            in = new FileInputStream(file);
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Decodes within width x height (power-of-two inSampleSize); a size <= 0 means no limit. */
    private static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / sample > width || options.outHeight / sample > height) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
