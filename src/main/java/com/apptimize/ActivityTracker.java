/*
 * Tracks activities, pages and arbitrary objects of an Android app as ViewTreeNode trees, keeping
 * one tracker and one handler list per key in three TrackerCache instances. The constructor wires
 * an EventSource, a HandlerRegistry filled by initServices, a BindingManager and a DataUpdater,
 * then registers listeners on the application registry and the binding queue. Most work is posted
 * or enqueued on MainThreadHelper as task objects, and the tracker and handler getters check that
 * they run on the main thread. Handler lists are synced into or removed from the BindingQueue, and
 * getViewsJson serializes the trackers of an enabled activity together with the cached page
 * trackers.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {
    /**
     * Set to the simple class name at the end of the static initializer and used as the tag for
     * Logger calls.
     */
    static final String logTag;

    /**
     * When true, the loops in getViewsJson and getPageObjects stop after their first page entry,
     * and each constructor run increments Counter.count.
     */
    public static boolean debugMode;

    /**
     * Filled by the static initializer; entries serve as the first argument to HandlerFactory and
     * as JSON keys and a log message in applyActivityConfig.
     */
    private static final String[] strings;

    final BindingQueue bindingQueue;

    final MainThreadHelper mainThread;
    final boolean filterEnabled;
    final BindingManager bindingManager;
    final DataUpdater dataUpdater;
    /**
     * Caches keyed by tracked object, page reference and activity; each holds a tracker and a
     * handler list per key, and the matching get method reads and fills it lazily.
     */
    final TrackerCache<Object> objectCaches = new TrackerCache<Object>(true);
    TrackerCache<PageRef> pageCaches = new TrackerCache(false);
    private final TrackerCache<Activity> activityCaches = new TrackerCache<Activity>(true);
    private final ListenerHub listenerHub;
    private EventSource eventSource;
    private HandlerRegistry registry;
    ResourceProvider resourceProvider;
    /**
     * Weak keys let an entry disappear once its view is otherwise unreachable; each value records
     * whether the activity passed isActivityEnabled when putActivityVisibility ran.
     */
    final Map<Object, Boolean> visibilityMap= new WeakHashMap();
    IdGenerator idGenerator = IdGenerator.create();

    /**
     * Created lazily by getSharedTracker, so later calls on this tracker return the same instance.
     */
    private SharedTrackerImpl sharedTracker = null;

    /**
     * Registers each handler family into the registry; the resource-based families share one
     * Resources object fetched up front, and two families also receive the provider itself.
     */
    private static void initServices(HandlerRegistry reg, ResourceProvider provider) {
        Resources resources = provider.getResources();
        ResourceHandlers.register(reg, resources);
        ProvidedResourceHandlers.register(reg, resources, provider);
        CoreHandlers.register(reg);
        ViewHandlers.register(reg);
        TextHandlers.register(reg);
        ImageHandlers.register(reg);
        LayoutHandlers.register(reg);
        ListHandlers.register(reg);
        ButtonHandlers.register(reg);
        BackgroundHandlers.register(reg);
        VisibilityHandlers.register(reg);
        ProviderHandlers.register(reg, provider);
    }

    /**
     * Order matters here: the registry gets the BindingManager before initServices fills it, and
     * the DataUpdater exists before the data source and resourceProvider are wired to it. If the
     * binding queue already has a current entry, a non-forced refresh is posted before the
     * ForwardingCallback is added for later changes. The extra app and binding listeners are
     * registered only while AgentCore reports active.
     */
    public ActivityTracker(ClassLoader loader, ApplicationRegistry appRegistry, DataSource dataSource, Config opts, BindingQueue bindingQueue, MainThreadHelper mainThread, ResourceProvider resourceProvider, boolean filterEnabled) {
        boolean debug = debugMode;

        this.mainThread = mainThread;
        this.resourceProvider = resourceProvider;
        this.bindingQueue = bindingQueue;
        this.eventSource = new EventSource(mainThread, opts);
        this.eventSource.addListener(new SourceListener(this));
        this.registry = new HandlerRegistry();

        this.listenerHub = new ListenerHub(this);

        this.bindingManager = new BindingManager(loader, this.registry, mainThread, this.listenerHub, opts);
        this.filterEnabled = filterEnabled;

        this.registry.setBindingManager(this.bindingManager);
        initServices(this.registry, resourceProvider);
        this.dataUpdater = new DataUpdater(this, dataSource, opts.getSettings(), mainThread);
        if (appRegistry != null) {
            appRegistry.register(new AppListener(this));
        }
        if (dataSource != null) {
            dataSource.setTracker(getSharedTracker());
        }
        resourceProvider.setDataUpdater(this.dataUpdater);
        if(bindingQueue.getCurrent() != null) {
            scheduleRefresh(false);
        }
        bindingQueue.addListener(new ForwardingCallback(this));
        if (AgentCore.isActive()) {
            if(appRegistry != null) {
                appRegistry.register(new ActiveAppListener(this));
            }
            this.bindingManager.getNotifier().addListener(new BindingListener(this));
        }
        if (debug) {
            Counter.count++;
        }
    }

    /**
     * Posts a RefreshViewsTask; force is passed through, true from refreshAll and false from the
     * constructor.
     */
    void scheduleRefresh(boolean force) {
        this.mainThread.post(new RefreshViewsTask(this, force));
    }

    /**
     * Returns an empty array for an activity that fails isActivityEnabled; otherwise the
     * activity's tracker comes first, followed by the cached page trackers, which are not filtered
     * by activity.
     */
    public JSONArray getViewsJson(Activity activity) throws JSONException {
        boolean debug = debugMode;
        this.mainThread.checkActivity(activity);
        this.mainThread.checkMainThread();
        JSONArray ret = new JSONArray();
        if (isActivityEnabled(activity)) {
            ret.put(getTracker(activity).toJson());
            for (ViewTreeNode child: this.pageCaches.trackers()) {
                ret.put(child.toJson());
                if (debug) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the cached node when present, else builds one with ViewTreeNode.forActivity and
     * caches it; getPageTracker and getObjectTracker follow the same pattern for their own caches.
     */
    private ViewTreeNode getTracker(Activity act) {
        this.mainThread.checkActivity(act);
        this.mainThread.checkMainThread();
        ViewTreeNode existing = this.activityCaches.getTracker(act);
        if (existing != null) {
            return existing;
        }
        ViewTreeNode tracker = ViewTreeNode.forActivity(act, this.idGenerator, this.bindingManager);
        this.activityCaches.putTracker(act, tracker);
        return tracker;
    }

    /**
     * activity and pageView are used only when the page has no cached tracker yet; later calls
     * return the cached node unchanged.
     */
    ViewTreeNode getPageTracker(Activity activity, PageRef page, View pageView) {
        this.mainThread.checkMainThread();
        ViewTreeNode existing = this.pageCaches.getTracker(page);
        if (existing != null) {
            return existing;
        }
        ViewTreeNode tracker = ViewTreeNode.forPage(page, activity, pageView, this.idGenerator, this.bindingManager);
        this.pageCaches.putTracker(page, tracker);
        return tracker;
    }

    /**
     * view and clientHandle affect only the first call for a given object; once cached, the
     * tracker is returned as is even if different arguments are passed.
     */
    final ViewTreeNode getObjectTracker(Object obj, View view, Integer clientHandle) {
        this.mainThread.checkMainThread();
        ViewTreeNode existing = this.objectCaches.getTracker(obj);
        if (existing != null) {
            return existing;
        }
        ViewTreeNode tracker = ViewTreeNode.forObject(obj, view, clientHandle, this.idGenerator, this.bindingManager);
        this.objectCaches.putTracker(obj, tracker);
        return tracker;
    }

    /**
     * Builds the handler root from the activity's class with no second class, wraps it in an
     * ActivityHandlerList and caches it; getPageHandlers passes the activity's class as the second
     * argument, and getObjectHandlers adds the client handle.
     */
    final List<Child> getActivityHandlers(Activity activity) {
        this.mainThread.checkActivity(activity);
        this.mainThread.checkMainThread();
        List<Child> handlers = this.activityCaches.getHandlers(activity);
        if (handlers != null) {
            return handlers;
        }
        Child root = HandlerFactory.create(strings[5], activity.getClass(), null);
        handlers = new ActivityHandlerList(this, root);
        this.activityCaches.putHandlers(activity, handlers);
        return handlers;
    }

    List<Child> getPageHandlers(Activity activity, PageRef page) {
        this.mainThread.checkMainThread();
        List<Child> handlers = this.pageCaches.getHandlers(page);
        if (handlers != null) {
            return handlers;
        }
        Child child = HandlerFactory.create(strings[0], page.getPage().getClass(), activity.getClass());
        handlers =new PageHandlerList(this, child);
        this.pageCaches.putHandlers(page, handlers);
        return handlers;
    }

    List<Child> getObjectHandlers(Object obj, Integer clientHandle) {
        this.mainThread.checkMainThread();
        List<Child> handlers =  this.objectCaches.getHandlers(obj);
        if (handlers != null) {
            return handlers;
        }
        Child root = HandlerFactory.createWithHandle(strings[1], obj.getClass(), null, clientHandle);
        handlers = new ObjectHandlerList(this, root);
        this.objectCaches.putHandlers(obj, handlers);
        return handlers;
    }

    /**
     * Unwraps each cached PageRef key into its page object and returns them in a new list.
     */
    public List<Object> getPageObjects() {
        boolean debug = debugMode;
        List<Object> pages = new ArrayList();
        for (PageRef page : this.pageCaches.keys()) {
            pages.add(page.getPage());
            if (debug) {
                break;
            }
        }
        return pages;
    }

    /**
     * Concatenates activity, page and object trackers, in that order, into a new list.
     */
    final List<ViewTreeNode> getAllTrackers() {
        List trackers = new ArrayList();
        trackers.addAll(this.activityCaches.trackers());
        trackers.addAll(this.pageCaches.trackers());
        trackers.addAll(this.objectCaches.trackers());
        return trackers;
    }

    /**
     * Unlike the constructor's refresh, this one is forced and is preceded by clearing the
     * helper's pending work.
     */
    final void refreshAll() {
        this.mainThread.clearPending();
        scheduleRefresh(true);
    }

    final void requestSync() {
        this.mainThread.enqueue(new SyncTask(this));
    }

    /**
     * Sets the updater's current key from the configuration, parses the item array and asks
     * resourceProvider to load it, passing a fresh handle from idGenerator that ItemsCallback
     * receives with the same list. A JSONException from a missing or malformed array is logged and
     * loading is skipped, but dataUpdater.refresh still runs.
     */
    void applyActivityConfig(Activity activity, JSONObject configuration) {
        this.mainThread.checkActivity(activity);
        this.mainThread.checkMainThread();
        this.dataUpdater.setCurrentKey(configuration.optString(strings[4]));
        try {
            List<Item> activityItems = Item.fromJsonArray(configuration.getJSONArray(strings[3]));
            Integer handle = this.idGenerator.next();
            this.resourceProvider.loadItems(activityItems, new ItemsCallback(this, handle, activityItems));
        } catch (JSONException e) {
            Logger.error(logTag, strings[2], e);
        }
        this.dataUpdater.refresh();
    }

    void applyConfig(JSONObject configuration) {
        this.dataUpdater.update(configuration);
    }

    /**
     * Each call adds a new LayoutListener and ScrollForwarder to the view's observer. A null
     * observer skips only the listeners, and a null tracker skips only id assignment; the data
     * refresh runs in every case.
     */
    void attachListeners(ViewTreeNode tracker, View view) {
        this.mainThread.checkMainThread();
        ViewTreeObserver obs = view.getViewTreeObserver();
        if (obs != null) {
            obs.addOnGlobalLayoutListener(new LayoutListener(this));
            obs.addOnScrollChangedListener(new ScrollForwarder(this));
        }
        if (tracker != null) {
            tracker.assignIds(this.idGenerator);
        }
        this.dataUpdater.refresh();
    }

    final void flush() {
        this.dataUpdater.refresh();
    }

    /**
     * Records the activity with the helper, then posts an ActivityTask, which calls bindActivity
     * on the main thread.
     */
    void registerActivity(Activity activity) {
        this.mainThread.addActivity(activity);
        this.mainThread.post(new ActivityTask(this));
    }

    /**
     * Removes only a handler list that is already cached; the cache entry stays, so a later
     * getActivityHandlers returns the same list. removeObjectHandlers behaves the same way.
     */
    final void removeActivityHandlers(Activity activity) {
        List<Child> handlers = this.activityCaches.getHandlers(activity);
        if (handlers != null) {
            this.bindingQueue.remove(handlers);
        }
    }

    final void notifyActivity(Activity activity) {
        this.mainThread.notifyActivity(activity);
    }

    void putActivityVisibility(Object view, Activity activity) {
        this.visibilityMap.put(view, isActivityEnabled(activity));
    }

    void syncObjectHandlers(Object obj) {
        List<Child> handlers =  this.objectCaches.getHandlers(obj);
        if (handlers != null) {
            this.bindingQueue.sync(handlers);
        }
    }

    void bindObject(Object obj, View view, Integer clientHandle) {
        this.mainThread.enqueue(new BindObjectTask(this, obj, view, clientHandle));
    }

    void removeObjectHandlers(Object obj) {
        List<Child> handlers = this.objectCaches.getHandlers(obj);
        if (handlers != null) {
            this.bindingQueue.remove(handlers);
        }
    }

    void bindPage(PageRef page, View view) {
        this.mainThread.post(new BindPageTask(this, page, view));
    }

    /**
     * Takes the page's handlers out of the binding queue immediately, then posts a RemovePageTask
     * for the page.
     */
    void removePage(PageRef page) {
        List<Child> handlers =  this.pageCaches.getHandlers(page);
        if (handlers != null) {
            this.bindingQueue.remove(handlers);
        }
        this.mainThread.post(new RemovePageTask(this, page));
    }

    /**
     * With filtering off every activity is enabled without consulting AppUtils; with it on, only
     * activities that AppUtils reports as explicitly enabled pass.
     */
    final boolean isActivityEnabled(Activity activity) {
        return !this.filterEnabled || AppUtils.isExplicitlyEnabled(activity);
    }

    public SharedTracker getSharedTracker() {
        if (this.sharedTracker == null) {
            this.sharedTracker = new SharedTrackerImpl(this);
        }
        return this.sharedTracker;
    }


    /** Run by ActivityTask on the main thread: tracks the views of the activity that was registered last. */
    final void bindActivity() {
        Activity activity = this.mainThread.getActivity();
        // Returns without binding when there is no current activity, when it has no window, or
        // when it is filtered out.
        if (activity == null || activity.getWindow() == null || !isActivityEnabled(activity)) {
            return;
        }
        // Handlers are fetched or created first, listeners are attached and ids assigned next, and
        // the queue is synced last.
        List<Child> handlers = getActivityHandlers(activity);
        attachListeners(getTracker(activity), activity.getWindow().getDecorView());
        this.bindingQueue.sync(handlers);
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // The key cycles through five values by character position, so position 5 reuses the key
        // of position 0, and each decoded string is interned.
        String[] encoded = {"", "", "", "", "", ""};
        String[] temp = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] c = encoded[index].toCharArray();
            for (int i = 0; i < c.length; i++) {
                int q;
                switch (i % 5) {
                    case 0:
                        q = 45;
                        break;
                    case 1:
                        q = 98;
                        break;
                    case 2:
                        q = 85;
                        break;
                    case 3:
                        q = 120;
                        break;
                    default:
                        q = 111;
                        break;
                }
                c[i] = (char) (c[i] ^ q);
            }
            temp[index] = new String(c).intern();
        }
        strings = temp;
        logTag = ActivityTracker.class.getSimpleName();
    }
}
