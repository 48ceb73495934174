/*
 * A lazily created, process-wide holder of a map from string keys to VastAdController objects; the
 * map starts null.
 */
package com.dorvero.android.ads.common.vast.registry;

import com.dorvero.android.ads.api.VastAdController;

import java.util.HashMap;

public final class VastRegistry {
	public HashMap<String, VastAdController> adListeners;

	public static VastRegistry instance;

	private VastRegistry() {
	}

	public synchronized static VastRegistry getInstance() {
		if (instance == null) {
			instance = new VastRegistry();
		}
		return instance;
	}
}
