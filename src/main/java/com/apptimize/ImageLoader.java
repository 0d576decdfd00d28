/*
 * Resolves image requests to URIs and loads their bitmaps. processRequests flattens the requests
 * and passes each ConditionRule value whose key has a ResponseProcessor to that processor; the
 * processors share one UriParser, and its gathered URIs are the result. fetchUris starts a new
 * generation, marks URIs not yet in bitmaps as pending and routes them by scheme either to the
 * listener, whose reply comes back through onImageMessage, or to the ImageFetcher. Stored bitmaps
 * leave the pending set, and once it empties for the current generation a RequestFinishedTask is
 * queued on the dispatcher and the disk cache is flushed.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements TaskCallback, SyncTarget {
    private static final String[] strings = new String[28];

    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    static final String tag = ImageLoader.class.getSimpleName();
    private static final Set<String> knownKeys = Collections.unmodifiableSet(new KnownKeySet());
    private Map<String, ResponseProcessor> processors;
    private final Context appContext;
    private UriParser parser;
    private final UiThreadDispatcher dispatcher;
    ImageListener listener;
    /**
     * Loaded drawables by URI; fetchUris skips URIs found here, and isLoaded checks requested URIs
     * against it.
     */
    Map<URI, Drawable> bitmaps = new HashMap<>();
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<>();

    /**
     * URIs of the current generation still awaited; the generation finishes when this set is
     * empty.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Generation in which each URI was sent to the listener, so onImageMessage reports the reply
     * under that generation even after a newer one starts.
     */
    private Map<URI, Integer> generationByUri = new HashMap<>();
    final ImageFetcher fetcher;
    final DiskCache diskCache = new DiskCache(this);

    /**
     * Completion callbacks by generation; fetchUris clears it before adding the new generation's
     * list, so it holds at most the latest generation.
     */
    Map<Integer, List<Counter>> callbacksByGeneration = new ConcurrentHashMap<>();
    /**
     * Incremented by each fetchUris call; onRequestFinished ignores any other value, so late
     * results from a superseded load cannot finish the current one.
     */
    private int generation = 0;
    final LifecycleHost host;
    ResumeHook resumeSyncHook;
    FeatureHandler syncHook;
    public static boolean debug;

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isKnownKey(String key) {
        return knownKeys.contains(key);
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    private void evictUri(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(tag, strings[24], e);
        }
        if (uri != null) diskCache.evict(uri);
    }

    /**
     * After verifyServiceProcess, fetches this one URI as a new generation with a UriLoadCallback,
     * which supersedes any load in progress; an unparsable string is only logged.
     */
    private void loadFromUrl(String uriString) {
        host.getCore().verifyServiceProcess();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(tag, strings[6], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(uri);
            fetchUris(uris, new UriLoadCallback(this));
        }
    }

    /**
     * If a hook's method lookup fails, the error is logged, and that hook and any bound after it
     * stay null. The processors built for the known keys share the one parser.
     */
    public ImageLoader(Context context,
                       UiThreadDispatcher dispatcher,
                       ExecutorService executor,
                       NetworkStatus network,
                       final LifecycleHost host) {
        boolean flag = debug;
        appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.host = host;
        try {
            syncHook = new MethodBinder(this).bind(strings[27], ImageLoader.class.getDeclaredMethod("", String.class)).bind(host.getCore());
            resumeSyncHook = new ResumeBinder(this).bind(strings[25], ImageLoader.class.getDeclaredMethod("", String.class)).bind(host.getCore());
        } catch (NoSuchMethodException e) {
            Logger.error(tag, strings[26], e);
        }
        ImageCallback callback = new ImageCallback(this);
        fetcher = new ImageFetcher(callback, context, executor, network, diskCache);
        this.parser = new UriParser(this);
        processors = new HashMap<>();
        for (String key : knownKeys) {
            processors.put(key, ResponseProcessor.create(this.parser));
            if (flag) {
                break;
            }
        }
        if (Counter.count != 0) {
            debug = !flag;
        }
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers only a value that is an instance of the converter's type; otherwise it throws
     * JSONException, which processRequests catches to retry. Example: a String converter given an
     * Integer throws.
     */
    private static <S, T> void deliverValue(ValueConverter<S, T> converter, Object givenValue) throws JSONException {
        Logger.info(tag, strings[3] + converter + strings[4] + givenValue);
        if (converter.getType().isInstance(givenValue)) {
            converter.deliver(converter.getType().cast(givenValue));
            if (!debug) {
                return;
            }
        }
        throw new JSONException(strings[5] + givenValue);
    }

    /**
     * Synchronized because each call resets and then reads the shared parser. Other rule kinds and
     * keys without a processor are skipped; a JSONException or RequestException ends the pass, but
     * the URIs gathered before it are still returned.
     */
    private synchronized List<URI> processRequests(List<ImageRequest> requests) {
        boolean flag = debug;
        List<AbstractRule> items = ImageRequest.flatten(requests);
        parser.reset();
        try {
            for (AbstractRule item : items) {
                if (item instanceof ConditionRule) {
                    ConditionRule rule = (ConditionRule) item;
                    if (processors.containsKey(rule.getKey())) {
                        ResponseProcessor processor = processors.get(rule.getKey());
                        try {
                            deliverValue(processor, rule.getValue());
                        } catch (JSONException ex) {
                            // Retry with the converter for the rule's declared type; a second failure aborts processing
                            ValueConverter converter = processor.getConverter(rule.getType());
                            // With no converter for the declared type, the rule falls through to
                            // the warning below and is skipped.
                            if (converter != null) {
                                deliverValue(converter, rule.getValue());
                                if (!flag) {
                                    continue;
                                }
                            }
                            Logger.warn(tag, strings[0], ex);
                        }
                    }
                }
                if (flag) {
                    break;
                }
            }
        } catch (JSONException | RequestException ex) {
            Logger.warn(tag, strings[2], ex);
        }

        Logger.info(tag, strings[1] + parser.getUris());
        return parser.getUris();
    }

    /**
     * With no URIs, the callback runs at once on the caller's thread and no generation starts;
     * otherwise fetchUris registers it with a new generation.
     */
    public void loadRequests(List<ImageRequest> requests, Counter callback) {
        List<URI> uris = processRequests(requests);
        if (uris.isEmpty()) {
            callback.run();
            if (!debug) {
                return;
            }
        }
        fetchUris(uris, callback);
    }

    /**
     * A new generation clears the pending set and removes earlier generations' callbacks, so only
     * the newest load can finish.
     */
    private synchronized void fetchUris(List<URI> uriList, Counter callback) {
        boolean flag = debug;
        generation++;
        pendingUris.clear();
        callbacksByGeneration.clear();
        for (URI uri : uriList) {
            if (!bitmaps.containsKey(uri) || flag) {
                Logger.debug(tag, strings[17] + uri);
                pendingUris.add(uri);
                String scheme = uri.getScheme();
                // A strings[15] URI records its generation and goes to the listener; with no
                // listener set it is neither sent nor removed. strings[12] and strings[16] go to
                // the fetcher, strings[14] leaves pending at once, and other schemes are only
                // logged.
                dispatch:
                {
                    if (scheme.equals(strings[15])) {
                        if (listener == null) {
                            break dispatch;
                        }
                        generationByUri.put(uri, generation);
                        listener.onFetch(uri);
                        if (!flag) {
                            break dispatch;
                        }
                    }
                    if (scheme.equals(strings[12]) || scheme.equals(strings[16])) {
                        fetcher.load(uri, generation);
                        if (!flag) {
                            break dispatch;
                        }
                    }
                    if (scheme.equals(strings[14])) {
                        pendingUris.remove(uri);
                        if (!flag) {
                            break dispatch;
                        }
                    }
                    Logger.verbose(tag, strings[13] + uri);
                }
            }
            if (flag) {
                break;
            }
        }
        // The callback list exists before onRequestFinished may queue the finish task. Example:
        // two URIs already in bitmaps leave nothing pending, so the task is queued within this
        // call.
        callbacksByGeneration.put(generation, new ArrayList<Counter>());
        callbacksByGeneration.get(generation).add(callback);
        onRequestFinished(generation);
    }

    /**
     * Called at the end of fetchUris and after each stored bitmap. Example: with generation 3
     * current, a bitmap tagged 2 is stored, but 2 != 3, so nothing is queued.
     */
    private synchronized void onRequestFinished(int requestGeneration) {
        if (requestGeneration != generation) {
            return;
        }
        if (pendingUris.isEmpty()) {
            RequestFinishedTask task = new RequestFinishedTask(this, requestGeneration);
            dispatcher.queueTask(task);
            DiskCache.flush(diskCache);
        }
    }

    /**
     * Evicts the URI's disk entry, indexes the drawable both ways and clears the URI from pending;
     * deciding whether the generation is finished is left to callers.
     */
    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.evict(uri);
        bitmaps.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void storeBitmapForGeneration(URI uri, Bitmap bitmap, int requestGeneration) {
        Logger.trace(tag, strings[11] + uri);
        storeBitmap(uri, bitmap);
        onRequestFinished(requestGeneration);
    }

    /**
     * Input without the required prefix throws IOException; the text after the prefix is
     * Base64-decoded.
     */
    private byte[] decodeDataUri(String dataString) throws IOException {
        if (!dataString.startsWith(strings[9])) {
            throw new IOException(strings[10] + dataString);
        }
        String base64 = dataString.substring(strings[8].length());
        return Base64.decode(base64);
    }

    /**
     * Writes the decoded bytes to the disk cache, then stores the bitmap under the generation
     * recorded when the URI was sent; a URI never sent to the listener is only logged. JSON,
     * decoding and URI errors are logged and dropped.
     */
    public void onImageMessage(JSONObject response) {
        try {
            byte[] content = decodeDataUri(response.getString(strings[22]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            URI uri = new URI(response.getString(strings[23]));
            diskCache.store(uri, content);
            if (generationByUri.containsKey(uri)) {
                storeBitmapForGeneration(uri, bitmap, generationByUri.get(uri));
                if (!debug) {
                    return;
                }
            }
            Logger.trace(tag, strings[18] + uri);
        } catch (JSONException ex) {
            Logger.debug(tag, strings[21], ex);
        } catch (IOException ex) {
            Logger.debug(tag, strings[19], ex);
        } catch (URISyntaxException ex) {
            Logger.debug(tag, strings[20], ex);
        }
    }

    @Override
    public void onEnd(ImageTask currentTask, Counter callback) {
        loadRequests(currentTask.getItems(), callback);
    }

    /**
     * Reads bitmaps from disk only, starting no generation, then runs the callback synchronously.
     * The loop stops at the first URI for which readFromDisk returns null, so later URIs are not
     * read.
     */
    @Override
    public void onBegin(ImageTask currentTask, Counter callback) {
        boolean flag = debug;
        for (URI uri : processRequests(currentTask.getItems())) {
            Bitmap bitmap = fetcher.readFromDisk(uri);
            if (bitmap == null) {
                Logger.verbose(tag, String.format(strings[7], uri));
                if (!flag) {
                    break;
                }
            }
            storeBitmap(uri, bitmap);
            if (flag) {
                break;
            }
        }
        callback.run();
    }

    public ListenerHandle createListener() {
        return new ListenerImpl(this);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Requests that yield no URIs count as loaded; the first URI missing from bitmaps returns
     * false. It also resets the shared parser through processRequests.
     */
    public synchronized boolean isLoaded(List<ImageRequest> requests) {
        boolean flag = debug;
        for (URI uri : processRequests(requests)) {
            if (!bitmaps.containsKey(uri)) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }

    @Override
    public long getCacheAge() {
        return 0;
    }
}
