/*
 * Every bundle's context shares the one FrameworkState, so loading through any of them updates the
 * same list and map.
 */
package org.elteria.apkplug.frameworkImpl;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Loads, reloads and finds the bundles recorded in the framework state
 */
final class BundleContextImpl implements BundleContext {
	private final FrameworkState state;

	BundleContextImpl(FrameworkState state) {
		this.state = state;
	}

	@Override
	public final Bundle loadBundle(String packageName) {
		Bundle bundle = findBundle(packageName);
		if (bundle == null) {
			bundle = new PluginBundle(state, packageName);
			state.bundles.add(bundle);
			state.bundlesByPackage.put(packageName, bundle);
			// The bundle is started only after it is in both collections, so its activator's
			// onStart can already find it by package name. Loading a package that is already
			// present returns it without starting it again.
			bundle.start();
		}
		return bundle;
	}

	@Override
	public final Bundle reloadBundle(String packageName) {
		Bundle bundle = findBundle(packageName);
		if (bundle != null) {
			bundle.stop();
		}
		// stop removes the old bundle from the state, so loadBundle then builds a fresh
		// PluginBundle with a new class loader over the apk now on disk.
		return loadBundle(packageName);
	}

	@Override
	public final Bundle findBundle(String packageName) {
		return state.bundlesByPackage.get(packageName);
	}
}
