/*
 * Boots a plugin framework on Android: start reads a version number from the core jar, checks the
 * dex checksum, builds a FrameworkState holding the system bundle, then swaps the main thread's
 * instrumentation by reflection. shutdown undoes that swap, stops the bundles' activators and
 * drops the state. start must therefore come before shutdown and the system-bundle getters, and a
 * second start throws until shutdown has cleared the state.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;
import android.content.ContextWrapper;

import core.BundleUtils;
import core.FieldAccessor;
import core.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.elteria.apkplug.framework.FrameworkInstance;

public class FrameworkInstanceImpl implements FrameworkInstance {

	public FrameworkInstanceImpl() {
		Log.setEnabled(false);
	}

	/**
	 * Returns the integer stored under versionCode, or -1 when loading or parsing fails; a missing
	 * key, for example, makes parseInt throw, so -1 is kept.
	 */
	private static int readVersionCode(InputStream is) {
		int versionCode = -1;
		byte[] data = BundleUtils.readEntry(is, "framework.properties");
		Properties properties = new Properties();
		ByteArrayInputStream source = null;
		try {
			source = new ByteArrayInputStream(data);
			properties.load(source);
			versionCode = Integer.parseInt(properties
					.getProperty("versionCode"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BundleUtils.closeQuietly(source);
		}
		return versionCode;
	}

	/**
	 * Static, so each start overwrites it for every instance with the value read from the jar,
	 * which may be -1.
	 */
	public static int FRAMEWORK_VERSION = 4;

	FrameworkState state;
	ServiceFactory serviceFactory = null;
	/**
	 * When true, injectInstrumentation leaves the main thread's instrumentation in place.
	 */
	private boolean autoTestMode = false;

	public boolean isAutoTestMode() {
		return autoTestMode;
	}

	public void setLogEnabled(boolean enabled) {
		Log.setEnabled(enabled);
	}

	public final void shutdown() {
		// Restore the original instrumentation
		FieldAccessor.set("android.app.ActivityThread", "mInstrumentation",
				state.mainThread, state.instrumentation);
		// Null entries are skipped, and only bundles with an activator get onStop, each with its
		// own context, before both collections are cleared.
		for (Bundle bundle : state.bundles) {
			if (bundle == null)
				continue;
			PluginBundle pluginBundle = (PluginBundle) bundle;
			if (pluginBundle.activator != null) {
				pluginBundle.activator.onStop(bundle.getBundleContext());
			}
		}
		state.bundles.clear();
		state.bundlesByPackage.clear();

		this.state = null;
	}

	public final Bundle getSystemBundle() {
		// start adds the system bundle first, so index 0 holds it; an empty list gives null.
		return state.bundles.size() > 0 ? state.bundles.get(0) : null;
	}

	@Override
	public final BundleContext getSystemBundleContext() {
		return getSystemBundle().getBundleContext();
	}

	public final int getFrameworkStatus() {
		return 0;
	}

	public final void start(Context context) {
		if (state != null)
			throw new RuntimeException("framework has started");

		// Read the framework version from the installed core jar
		File coreDir = context.getDir("core", Context.MODE_PRIVATE);
		File coreJar = new File(coreDir, "framework.jar");
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(coreJar);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FRAMEWORK_VERSION = readVersionCode(stream);

		BundleUtils.closeQuietly(stream);
		// Verify the checksum of classes.dex
		try {
			long sum = BundleUtils.checksum(BundleUtils.openEntry(coreJar,
					"classes.dex"));
			// On a mismatch or a read failure, state stays null, so the framework counts as not
			// started and a later start may try again.
			if (-3853553L != sum) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		state = new FrameworkState();
		state.context = context;
		state.bundles.clear();
		state.bundlesByPackage.clear();

		// Add system bundle
		Bundle systemBundle = new PluginBundle(state, context);
		systemBundle.start();
		// Adding it before any other bundle puts it at index 0, which getSystemBundle relies on.
		state.bundles.add(systemBundle);
		state.bundlesByPackage.put(systemBundle.getPackageName(),
				systemBundle);

		// Find the main thread for injection
		state.mainThread = getMainThread(context);

		// Inject to system, keeping the original instrumentation
		state.instrumentation = injectInstrumentation(state.mainThread,
				systemBundle, autoTestMode);
	}

	private static Object injectInstrumentation(Object activityThread,
			Bundle bundle, boolean autoTest) {
		Object instrumentation = new FieldAccessor("android.app.ActivityThread",
				"mInstrumentation").get(activityThread);
		// A JUnit report test runner that is already installed is kept. Otherwise the replacement
		// happens only outside auto-test mode. Either way, the instrumentation found beforehand is
		// returned so shutdown can restore it.
		if ("com.zutubi.android.junitreport.JUnitReportTestRunner"
				.equals(instrumentation.getClass().getName())) {
		} else if (!autoTest) {
			// Inject instrumentation
			FieldAccessor.set("android.app.ActivityThread", "mInstrumentation",
					activityThread, new PluginInstrumentation(bundle, null));
		}

		return instrumentation;
	}

	/**
	 * Reads mBase from the wrapper, then that context's mMainThread, retrying under the
	 * ApplicationContext class name when the ContextImpl lookup yields null.
	 */
	private static Object getMainThread(Context context) {
		final Context base = (Context) new FieldAccessor(
				ContextWrapper.class.getName(), "mBase").get(context);
		Object thread = new FieldAccessor("android.app.ContextImpl", "mMainThread")
				.get(base);
		if (null == thread) {
			thread = new FieldAccessor("android.app.ApplicationContext", "mMainThread")
					.get(base);
		}

		return thread;
	}

}
