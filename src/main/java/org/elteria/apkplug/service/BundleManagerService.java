/*
 * The host-facing bundle manager: it starts up with a context, fetches the remote catalogue,
 * downloads a single bundle and returns its request, uninstalls by package name, and lists all
 * bundles or only the installed ones.
 */
package org.elteria.apkplug.service;

import android.content.Context;

import com.loopj.android.http.RequestHandle;

import org.osgi.framework.Bundle;

/**
 * Keeps the host's set of bundles: installed, remote, downloaded and uninstalled
 */
public interface BundleManagerService {

    void init(Context context, AsyncEventListener listener);

    void refreshRemoteBundleInfo(String url, AsyncEventListener listener);

    RequestHandle installRemoteBundlePackage(Bundle bundle, AsyncEventListener listener);

    boolean unInstallPlugin(String packageName);

    boolean isBootCompleted();

    Bundle getBundleInfo(String packageName);

    Bundle[] getAllBundles();

    Bundle[] getInstalledBundles();
}
