/*
 * The framework contract that a host drives: start it with a context, shut it down, reach the
 * system bundle and its context, and switch logging.
 */
package org.elteria.apkplug.framework;

import android.content.Context;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plug-in framework that a host app starts
 */
public interface FrameworkInstance {

    void start(Context context);

    void shutdown();

    Bundle getSystemBundle();

    BundleContext getSystemBundleContext();

    void setLogEnabled(boolean enabled);
}
