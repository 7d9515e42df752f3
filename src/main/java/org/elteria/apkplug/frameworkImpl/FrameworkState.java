/*
 * Shared mutable state of one started framework. context must be set before any plugin bundle is
 * built, and bundles and bundlesByPackage are kept in step by their callers.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * The state of a started framework
 */
final class FrameworkState {
	Context context;
	// Index 0 is the system bundle.
	final List<Bundle> bundles = new ArrayList<Bundle>();
	final HashMap<String, Bundle> bundlesByPackage = new HashMap<String, Bundle>();
	Object mainThread;
	Object instrumentation;
}
