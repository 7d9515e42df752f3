/*
 * Everything the framework and the manager need from a bundle: its headers and version, its
 * lifecycle calls, its context and class loader, and package info read from its apk.
 */
package org.osgi.framework;

import android.content.pm.PackageInfo;

import java.util.HashMap;

/**
 * A plug-in bundle: its meta-info and, once loaded, its context and class loader
 */
public interface Bundle {

    int getVersionCode();

    String getPackageName();

    String updateUrl();

    void start();

    void stop();

    HashMap<String, String> getHeaders();

    int getState();

    BundleContext getBundleContext();

    ClassLoader getClassLoader();

    PackageInfo getPackageInfo();
}
