/*
 * Lets Android create activities whose classes live in plugin apks.
 */
package org.elteria.apkplug.frameworkImpl;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.osgi.framework.Bundle;

/**
 * Creates activities whose classes are in loaded bundles
 */
final class PluginInstrumentation extends Instrumentation {
	private final PluginBundle systemBundle;
	private final ClassLoader classLoader;

	/**
	 * @param classLoader the loader tried first for an activity class; null for the one Android
	 *            hands in
	 */
	PluginInstrumentation(Bundle systemBundle, ClassLoader classLoader) {
		this.systemBundle = (PluginBundle) systemBundle;
		this.classLoader = classLoader;
	}

	@Override
	public Activity newActivity(ClassLoader cl, String className, Intent intent)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		try {
			// The loader given at construction wins over the one Android passes. Only a
			// ClassNotFoundException leads to the fallback, and other failures propagate at once.
			return super.newActivity(classLoader != null ? classLoader : cl, className, intent);
		} catch (ClassNotFoundException e) {
			// Every bundle in the framework is tried in list order, starting with the system
			// bundle, and the first loader that finds the class is used. If none does, the
			// original exception is rethrown.
			for (Bundle bundle : systemBundle.state.bundles) {
				if (bundle == null)
					continue;
				try {
					return super.newActivity(bundle.getClassLoader(), className, intent);
				} catch (ClassNotFoundException ignored) {
				}
			}
			throw e;
		}
	}
}
