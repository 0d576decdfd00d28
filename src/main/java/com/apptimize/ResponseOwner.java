/*
 * Resolves the URL prefix once at construction. It then passes that prefix, together with a new
 * RequestFactory tied to this owner, into each MessageDispatcher and ConfigSyncer it creates.
 */
package com.apptimize;

/**
 * Starts the library's talk with the server at one URL prefix (a setting; null means
 * Endpoints.getDefault()): the MessageDispatcher and the ConfigSyncer it makes both make their HTTP
 * exchanges through its RequestFactory.
 */
public class ResponseOwner {

	final String urlPrefix;

	public ResponseOwner(String urlPrefix) {
		this.urlPrefix = urlPrefix == null ? Endpoints.getDefault() : urlPrefix;
	}

	public MessageDispatcher createDispatcher(String appKey, String sdkBuildName, String environment, DataStore dataStore,
			ConfigSyncer syncer, LifecycleHost host, boolean paused) {
		// Each call makes its own RequestFactory, so a dispatcher and a syncer never share one
		// instance.
		return new MessageDispatcher(appKey, sdkBuildName, environment, urlPrefix, new RequestFactory(this), dataStore, syncer, host, paused);
	}

	ConfigSyncer createSyncer(LifecycleHost env, DataStore store, RequestOwner requests) {
		return new ConfigSyncer(env, store, new RequestFactory(this), urlPrefix, requests);
	}
}
