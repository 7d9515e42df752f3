/*
 * A plug-in's entry point, called when its bundle is started and when it is stopped.
 */
package org.osgi.framework;

/**
 * Implemented by a plug-in, named in its plugin.properties under Bundle-Activator
 */
public interface BundleActivator {

    void onStart(BundleContext context);

    void onStop(BundleContext context);
}
