/*
 * Receives a bundle apk that the HTTP client writes into dlFile, then moves it to newFile and has
 * the manager install it. A failed download deletes the partial file instead. Both paths end in
 * finish, so the pending entry, the bundle's loading bit and the listener are always handled in
 * the same way whatever the outcome.
 */
package core;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.elteria.apkplug.service.AsyncEventListener;
import org.osgi.framework.Bundle;

/**
 * 下载插件apk，下载完成后安装
 */
final class BundleDownloadHandler extends FileAsyncHttpResponseHandler {
    private final BundleManager manager;
    private final File dlFile;
    private final Bundle bundle;
    private final File newFile;
    private final AsyncEventListener listener;
    private final String bundleName;
    private final boolean isReload;

    BundleDownloadHandler(BundleManager manager, File dlFile, Bundle bundle, File newFile,
                          AsyncEventListener listener, String bundleName, boolean isReload) {
        // The parent writes the response body into dlFile, the same file this handler later
        // renames or deletes.
        super(dlFile);
        this.manager = manager;
        this.dlFile = dlFile;
        this.bundle = bundle;
        this.newFile = newFile;
        this.listener = listener;
        this.bundleName = bundleName;
        this.isReload = isReload;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, File file) {
        // The && short-circuits: if the rename fails, installBundle is never called and the result
        // is false. The file argument is not used, because dlFile is the same file.
        boolean installed = dlFile.renameTo(newFile)
                && manager.installBundle(newFile.getAbsolutePath(), isReload);
        finish(installed);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        Log.info("DEX", "download failed " + bundleName + ": " + throwable);
        dlFile.delete();
        finish(false);
    }

    /**
     * The bundle passed to the constructor must be a BundleInfo or the cast below throws, and only
     * its loading bit is cleared. The pending entry is removed and the bit dropped before the
     * listener runs, so the listener already sees the download as over.
     */
    private void finish(boolean success) {
        manager.pendingDownloads.remove(bundleName);
        ((BundleInfo) bundle).state &= ~BundleInfo.STATE_LOADING;
        if (listener != null) {
            listener.onEvent(success, bundleName);
        }
    }
}
