/*
 * Per-bundle access to the framework's bundles, which are looked up and loaded by package name.
 */
package org.osgi.framework;

/**
 * Loads, reloads and finds the bundles of a framework
 */
public interface BundleContext {

    Bundle loadBundle(String packageName);

    Bundle reloadBundle(String packageName);

    Bundle findBundle(String packageName);
}
