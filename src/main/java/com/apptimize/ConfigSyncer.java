/*
 * Downloads the config JSON from the URL prefix plus CONFIG_PATH. When applying is on, it pushes
 * the experiments, parameters and optional state into the data store. sync only posts a
 * SyncRetryTask to the request owner. The step switches live in an enum map guarded by the
 * syncer's lock and are set through runSteps or finishSync.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the config with the server, on the request thread (SyncRetryTask, which retries a failed
 * download). The config is a JSON object at the URL prefix's CONFIG_PATH: EXPERIMENTS (each applied
 * to the data store), PARAMETERS (the variables' values) and an optional STATE (the experiment
 * state). Each step is switched on or off for the next fetch: it downloads while DOWNLOAD is on and
 * applies what it downloaded while APPLY is on.
 */
public class ConfigSyncer {

	static final String TAG = ConfigSyncer.class.getSimpleName();
	static final String CONFIG_PATH = "/config";
	static final String EXPERIMENTS = "experiments";
	static final String PARAMETERS = "parameters";
	static final String STATE = "state";

	private final LifecycleHost env;
	private final DataStore store;
	private final ResponseProvider provider;
	private final String urlPrefix;
	private final RequestOwner requests;
	private final Map<SyncSteps, Boolean> steps = new EnumMap<SyncSteps, Boolean>(SyncSteps.class);
	private int failures;

	public ConfigSyncer(LifecycleHost env, DataStore store, ResponseProvider provider, String urlPrefix, RequestOwner requests) {
		this.env = env;
		this.store = store;
		this.provider = provider;
		// A null prefix falls back to the default from Endpoints.
		this.urlPrefix = urlPrefix == null ? Endpoints.getDefault() : urlPrefix;
		this.requests = requests;
	}

	/** Asks for a sync; it runs on the request thread. */
	public void sync() {
		requests.post(new SyncRetryTask(this, env));
	}

	synchronized void runSteps(SyncSteps first, boolean firstOn, SyncSteps second, boolean secondOn, SyncSteps third, boolean thirdOn) {
		steps.put(first, firstOn);
		steps.put(second, secondOn);
		steps.put(third, thirdOn);
	}

	synchronized boolean isOn(SyncSteps step) {
		// Boolean.TRUE.equals treats a step that was never set as off, so a fresh syncer downloads
		// nothing until DOWNLOAD is switched on.
		return Boolean.TRUE.equals(steps.get(step));
	}

	/** One attempt: downloads the config and takes the steps that are on; false when it failed. */
	boolean tryFetch() {
		// With DOWNLOAD off, the attempt returns false, the same as a failed fetch.
		if (!isOn(SyncSteps.DOWNLOAD)) {
			return false;
		}
		try {
			String body = provider.createResponse(URI.create(urlPrefix + CONFIG_PATH), new RequestHeaders().set("Accept", "application/json"),
					Collections.<Pair<String, String>>emptyList()).execute();
			JSONObject config = new JSONObject(body);
			if (isOn(SyncSteps.APPLY)) {
				JSONArray experiments = config.optJSONArray(EXPERIMENTS);
				// A missing experiments array skips the loop. A non-object element makes
				// getJSONObject throw, which fails the attempt while the experiments already
				// applied stay applied.
				for (int i = 0; experiments != null && i < experiments.length(); i++) {
					store.apply(Experiment.fromJson(experiments.getJSONObject(i), env));
				}
				Map<String, Object> parameters = new HashMap<String, Object>();
				JSONObject values = config.optJSONObject(PARAMETERS);
				// A missing parameters object yields an empty map, and setParameters is still
				// called with it.
				for (Iterator<String> keys = values == null ? Collections.<String>emptyIterator() : values.keys(); keys.hasNext(); ) {
					String key = keys.next();
					parameters.put(key, values.get(key));
				}
				store.setParameters(parameters);
				if (config.has(STATE)) {
					// The state is parsed with a new Config, so it gets a fresh clock and empty
					// settings.
					store.setExperimentState(ExperimentState.fromJson(config.getJSONObject(STATE), new Config()));
				}
			}
			return true;
		} catch (IOException | JSONException | RuntimeException e) {
			Logger.warn(TAG, String.valueOf(e.getMessage()));
			return false;
		}
	}

	synchronized void reportFailure() {
		failures++;
		// Each failure records a distinct event name made of the tag and the running count, for
		// example "ConfigSyncer3" for the third failure.
		EventLogger.record(TAG + failures);
	}

	/** Ends a sync: the data store's listeners hear of the new config. */
	void finish() {
		store.reload();
	}

	static void finishSync(ConfigSyncer syncer, SyncSteps first, boolean firstOn, SyncSteps second, boolean secondOn) {
		synchronized (syncer) {
			// Sets two switches under the syncer's lock, like runSteps with two steps.
			syncer.steps.put(first, firstOn);
			syncer.steps.put(second, secondOn);
		}
	}

	synchronized int getFailures() {
		return failures;
	}
}
