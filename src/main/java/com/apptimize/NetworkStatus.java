/*
 * Asks ConnectivityManager for the active network. A missing manager, no active network, or a
 * network that is not connected all count as offline.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network, so that images are not downloaded while offline. */
public class NetworkStatus {

	private final Context context;

	public NetworkStatus(Context context) {
		// Holds the application context, so the status object does not keep an activity alive.
		this.context = context.getApplicationContext();
	}

	public boolean isOffline() {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
			return info == null || !info.isConnected();
		} catch (SecurityException e) {
			// Without the network-state permission the state is unknown: try the download.
			return false;
		}
	}
}
