/*
 * Builds and wires all the library's parts for one Application, in dependency order, and start()
 * starts them. The constructor also publishes the core and the config cache into the facade's
 * static fields and initializes LocalStore with the host, so both are usable as soon as it
 * returns. The activity tracker's node factory is shared by the view tracker, as its listener, and
 * by the view hooks.
 */
package com.apptimize;

import android.app.Application;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates the library's parts for one Application and joins them as their constructors ask, setting
 * the facade's fields as it goes (call tracing when the build traces, the view and window hooks with
 * the activity tracker's node factory as the view hooks' listener); start() then starts them.
 */
final class ApptimizeManager {

	final Application application;
	final ErrorReporter reporter;
	final SdkCore core;
	final LifecycleHost host;
	final ConfigCache configCache;
	final MainThreadHelper mainThread;
	final ActivityLifecycleTracker lifecycle;
	final ActivityTracker activityTracker;
	final DataStore dataStore;
	final EntryUploader uploader;
	final ResponseOwner responseOwner;
	final ConfigSyncer syncer;
	final MessageDispatcher dispatcher;
	final ExperimentEvaluator evaluator;
	final ImageLoader imageLoader;
	final UserAttributeStore attributes;
	final ViewTracker viewTracker;
	final ViewHooks viewHooks;
	final WindowHooks windowHooks;
	AnrDetector anrDetector;

	ApptimizeManager(Application application, ClassLoader classLoader) {
		this.application = application;
		reporter = new ErrorReporter();
		// The core comes first, because the host is built on it and the facade's field must be set
		// before the other parts read it.
		core = new SdkCore(reporter);
		Apptimize.core = core;
		host = new LifecycleHost(reporter, new Storage(), core);
		// Initialized here, so calls to LocalStore.getInstance made after setup find the host.
		LocalStore.init(host);
		configCache = new ConfigCache(application, host, true, Apptimize.debugEnabled);
		Apptimize.callFilter = configCache;
		Apptimize.logger = configCache;
		mainThread = new MainThreadHelper();
		ApplicationRegistry registry = new ApplicationRegistry(application);
		lifecycle = new ActivityLifecycleTracker(registry, host, configCache);
		activityTracker = new ActivityTracker(classLoader, registry, new DataSource(), new Config(), new BindingQueue(),
				mainThread, new ResourceProvider(application), false);
		dataStore = new DataStore(AppUtils.getAppVersionName(application));
		uploader = new EntryUploader(host, Endpoints.getDefault());
		// The core's variant tracker sends through the uploader, so it can only be attached once
		// the uploader exists.
		core.getVariantTracker().attach(uploader);
		responseOwner = new ResponseOwner(Endpoints.getDefault());
		// The syncer uses the uploader's owner, and the dispatcher below uses the syncer, so these
		// three must be created in this order.
		syncer = responseOwner.createSyncer(host, dataStore, uploader.owner);
		dispatcher = responseOwner.createDispatcher(Apptimize.appKey, AppUtils.getSdkVersion(), "", dataStore, syncer, host, false);
		dispatcher.addListener(lifecycle);
		// A pool with one thread and an unbounded queue, so results-database work runs one task at
		// a time, in submission order.
		evaluator = new ExperimentEvaluator(new LazyDatabaseProvider(application, DbType.RESULTS,
				new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())), host);
		imageLoader = new ImageLoader(application, mainThread, ExecutorHolder.backgroundExecutor,
				new NetworkStatus(application), host);
		EventLogger.init(host, application, dataStore, activityTracker);
		attributes = new UserAttributeStore(dataStore);
		// Tracing is switched on only by the build flag; otherwise CallTracer.current stays as it
		// was and the tracing calls elsewhere are skipped when it is null.
		if (BuildFlags.tracingEnabled) {
			CallTracer.current = CallTracer.getInstance(application);
		}
		NodeFactory nodeFactory = activityTracker.bindingManager.getNodeFactory();
		viewTracker = new ViewTracker(new SdkSettings(mainThread), classLoader, host);
		viewTracker.addListener(nodeFactory);
		viewHooks = new ViewHooks(nodeFactory);
		windowHooks = new WindowHooks(mainThread, host);
	}

	/** Starts the parts; the core is initialized with the Application last. */
	void start() {
		// Host, attributes, uploader and evaluator start first. The ANR detector is created only
		// now, and the core runs initialize, start and activate last, in that order.
		host.start();
		attributes.init();
		uploader.start();
		evaluator.start();
		anrDetector = new AnrDetector(host, lifecycle);
		core.initialize(application);
		core.start();
		core.activate();
	}
}
