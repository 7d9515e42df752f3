/*
 * Wraps either the host app or one installed plugin apk as a Bundle. A plugin reads its headers
 * from bundles/<package>/plugin.properties, gets a DexClassLoader over bundles/<package>.apk whose
 * parent is the host's loader, and builds its Bundle-Activator class when one is named. start and
 * stop call that activator, and stop also drops the bundle from the shared FrameworkState, which
 * is how BundleContextImpl unloads it.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;
import android.content.pm.PackageInfo;

import core.BundleInfo;
import core.BundleUtils;
import core.ConfigFile;
import core.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The system bundle (the host app) or a bundle loaded from an installed apk
 */
final class PluginBundle implements Bundle {
	static final String BUNDLE_ACTIVATOR = "Bundle-Activator";

	final FrameworkState state;
	private final String packageName;
	private final Properties properties;
	private final ClassLoader classLoader;
	private final BundleContext bundleContext;
	private final String apkPath;
	BundleActivator activator;
	private boolean started;

	/**
	 * The system bundle
	 */
	PluginBundle(FrameworkState state, Context context) {
		this.state = state;
		packageName = context.getPackageName();
		// The host bundle has no headers, so its version code reads 0, its update URL is null and
		// it has no activator.
		properties = new Properties();
		classLoader = context.getClassLoader();
		bundleContext = new BundleContextImpl(state);
		apkPath = context.getPackageCodePath();
	}

	/**
	 * A bundle of bundles/<packageName>.apk, with native libraries in bundles/<packageName>/
	 */
	PluginBundle(FrameworkState state, String packageName) {
		this.state = state;
		this.packageName = packageName;
		File dir = state.context.getDir("bundles", Context.MODE_PRIVATE);
		File libDir = new File(dir, packageName);
		apkPath = new File(dir, packageName + ".apk").getAbsolutePath();
		// A missing properties file gives an empty set, which means version 0 and no activator.
		properties = ConfigFile.loadPropertiesFile(new File(libDir, "plugin.properties"));
		// libDir serves both as the output directory for optimised dex and as the native library
		// search path.
		classLoader = new DexClassLoader(apkPath, libDir.getAbsolutePath(),
				libDir.getAbsolutePath(), state.context.getClassLoader());
		bundleContext = new BundleContextImpl(state);
		String activatorName = properties.getProperty(BUNDLE_ACTIVATOR);
		if (activatorName != null) {
			try {
				// The class needs a public no-argument constructor. Any failure, including a class
				// that is not a BundleActivator, is logged and leaves activator null, so the
				// bundle still loads without one.
				activator = (BundleActivator) classLoader.loadClass(activatorName).newInstance();
			} catch (Exception e) {
				Log.info("DEX", "activator error " + activatorName + ": " + e);
			}
		}
	}

	@Override
	public final int getVersionCode() {
		// A missing or non-numeric version code reads as 0.
		return BundleUtils.parseIntOrDefault(properties.getProperty(BundleInfo.BUNDLE_VERSION_CODE), 0);
	}

	@Override
	public final String getPackageName() {
		return packageName;
	}

	@Override
	public final String updateUrl() {
		return properties.getProperty(BundleInfo.BUNDLE_UPDATE_URL);
	}

	@Override
	public final void start() {
		// started is set before onStart runs, so getState already reports loaded inside the
		// activator.
		started = true;
		if (activator != null) {
			activator.onStart(bundleContext);
		}
	}

	@Override
	public final void stop() {
		if (activator != null) {
			activator.onStop(bundleContext);
		}
		started = false;
		// The bundle is removed from both collections, so findBundle no longer sees it and a later
		// loadBundle builds a new instance.
		state.bundles.remove(this);
		state.bundlesByPackage.remove(packageName);
	}

	@Override
	public final HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		// stringPropertyNames also includes default values. Each call builds a new map, so changes
		// to it do not reach the bundle.
		for (String name : properties.stringPropertyNames()) {
			headers.put(name, properties.getProperty(name));
		}
		return headers;
	}

	@Override
	public final int getState() {
		return started ? BundleInfo.STATE_LOADED : BundleInfo.STATE_INSTALLED;
	}

	@Override
	public final BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public final ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public final PackageInfo getPackageInfo() {
		// The apk is parsed on every call, and getPackageArchiveInfo returns null when it cannot
		// parse the file.
		return state.context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
	}
}
