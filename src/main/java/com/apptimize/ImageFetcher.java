/*
 * Loads bitmaps for URIs on a shared executor and hands each one to a callback with the caller's
 * generation number. Construction queues an init task, and load and prefetch queue further tasks.
 * When a task delivers an image, a URI with one of two stored schemes is first read from a file
 * cache. If that read gives nothing, the image is downloaded and saved. DiskCache coordinates
 * concurrent downloads of one URI, and deliver releases its entry after either path. Every disk
 * access relaxes the thread's StrictMode policy and restores it afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageFetcher {
    private static final String LOG_TAG = ImageFetcher.class.getSimpleName();
    /**
     * Log messages, the two scheme names tested by isRemote and the cache subdirectory name, all
     * masked with a different key cycle from other classes.
     */
    private static final String[] messages = {
            decode("W*O5\"U-703I.R^e]\\[\\o9)5 0(5E8\"IW)oX0d4^kc\\\\e9 -0(>8\".h29<8)Z=\"[o``a_vawe$\"U!\"33^"),
            decode("\\7_UY^_KRl.#>xRpv}ry0##>4#;ArptmmJ}oOqv\":/"),
            decode("Pp+l8!8;l>&-!*2,x$lg"),
            decode("h^_<4=2>&471hX`m7_7*&6r%1#)2#kcaM]\\"),
            decode("Pp+l8!8;l"),
            decode("h^_<4=2>"),
            decode("^~ozkfwfX_:b~ox{{n&M<&$i{?)+z--ex\\%($.5&,c-O<$*!nWZxm#=#;a\\&d-\"=mY||fIv-.~ucF}un{og"),
            decode("X2^t$,)m,'%O"),
            decode("v(1-=6&|qIL3;.<tmttor%23*9{img"),
    };

    /**
     * Runs the init, load and prefetch tasks, so disk and network work stay off the caller's
     * thread.
     */
    private ExecutorService executor;
    private ImageCallback callback;
    private final DiskCache diskCache;
    private final NetworkStatus networkStatus;
    Context context;

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        // Unmasks by XOR with a key chosen by index mod 5, so index 9 uses the default key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ImageFetcher(
            ImageCallback callback,
            Context context,
            ExecutorService executor,
            NetworkStatus networkStatus,
            DiskCache diskCache) {
        this.callback = callback;
        this.context = context;
        this.executor = executor;
        this.networkStatus = networkStatus;
        this.diskCache = diskCache;
        // Submitted first, so on a single-threaded executor the init work runs before any later
        // load.
        this.executor.submit(new InitTask(this));
    }

    public void load(URI uri, int generation) {
        this.executor.submit(new LoadTask(this, uri, generation));
    }

    final void deliver(URI uri, int generation) {
        // Other schemes skip the file cache and are always downloaded.
        if (isRemote(uri)) {
            Bitmap bitmap = readFromDisk(uri);
            if (bitmap != null) {
                // Releases the URI's cache entry before the callback on a cache hit; the download
                // path releases it too, so each delivery releases once.
                diskCache.release(uri);
                callback.onImageLoaded(uri, bitmap, generation);
                return;
            }
        }

        Bitmap bitmap = download(uri);
        diskCache.release(uri);
        // A failed or offline download is dropped without notifying the callback.
        if (bitmap != null)
            callback.onImageLoaded(uri, bitmap, generation);
    }

    private Bitmap download(URI uri) {
        // When offline, returns before touching any pending state, so deliver's release is the
        // only cache call made.
        if (networkStatus.isOffline()) {
            Logger.info(LOG_TAG, messages[2] + uri);
            return null;
        }

        // Another request for the same image is underway; wait for it and use the cached file.
        if (diskCache.isPending(uri)) {
            // The result may still be null if the other request failed to write the file.
            diskCache.awaitPending(uri);
            return readFromDisk(uri);
        }

        try {
            AppUtils.tagThreadStats();
            URL url = uri.toURL();
            URLConnection conn = url.openConnection();
            // Connect and read each allow 15 seconds, so a slow server can take up to about 30
            // seconds before a timeout.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();
            byte[] buffer = CryptoUtils.readAll(new BufferedInputStream(conn.getInputStream()));
            // The bytes are cached before decoding, so an undecodable response is stored and later
            // reads of it also give null.
            writeToDisk(uri, buffer);
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (MalformedURLException ex) {
            // MalformedURLException and SocketTimeoutException are subclasses of IOException, so
            // they must be caught before it or the code will not compile.
            Logger.error(LOG_TAG, messages[0], ex);
        } catch (SocketTimeoutException ex) {
            Logger.notice(LOG_TAG, messages[1] + uri);
        } catch (IOException ex) {
            Logger.warn(LOG_TAG, messages[3], ex);
        }
        return null;
    }

    public Bitmap readFromDisk(URI uri) {
        File file = new File(getCacheDirectory(context), toFileName(uri));
        // Relaxing writes also allows disk reads; the finally restores the old policy even on the
        // early return for a missing file.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists())
                return null;

            InputStream stream = null;
            try {
                stream = new BufferedInputStream(new FileInputStream(file));
                // BitmapFactory returns null for data it cannot decode, and that null is returned
                // unchanged.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                return bitmap;
            } catch (Exception ex) {
                Logger.error(LOG_TAG, messages[8] + uri, ex);
                try {
                    if (stream != null)
                        stream.close();
                } catch (Exception closeEx) {
                    // ignored, the read already failed
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return null;
    }

    public void writeToDisk(URI uri, byte[] image) {
        File file = new File(getCacheDirectory(context), toFileName(uri));
        try {
            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                // FileOutputStream replaces any existing file, so a repeat download overwrites the
                // cached copy.
                FileChannel channel = new FileOutputStream(file).getChannel();
                try {
                    channel.write(ByteBuffer.wrap(image));
                } finally {
                    channel.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception ex) {
            // Errors are only logged, so a failed write leaves the download result unaffected.
            Logger.error(LOG_TAG, messages[6] + uri, ex);
        }
    }

    public boolean isRemote(URI uri) {
        String scheme = uri.getScheme();
        // String.equals is case-sensitive, so the scheme must match the stored names exactly.
        return scheme.equals(messages[5]) || scheme.equals(messages[4]);
    }

    public static File getCacheDirectory(Context context) {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Only builds the path under the app's files directory and creates nothing;
            // ensureCacheDirectory makes the directory.
            return new File(context.getFilesDir().getPath(), messages[7]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final void ensureCacheDirectory() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates one level and its return value is ignored, so an existing directory is
            // not an error.
            getCacheDirectory(this.context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final String toFileName(URI uri) {
        // Flattens the whole URI into one file name, for example "a/b/c.png" becomes "a_b_c.png".
        return uri.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> uris) {
        // One task is queued for the whole set rather than one per URI.
        this.executor.submit(new PrefetchTask(this, uris));
    }

}
