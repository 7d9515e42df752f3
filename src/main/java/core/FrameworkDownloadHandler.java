/*
 * Fetches a new framework file into tempFile and, on success, renames it over frameworkFile. On
 * failure the partial file is deleted. Either way manager.frameworkUpdating is cleared, so the
 * manager can tell that the update has ended.
 */
package core;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * 下载新版本框架，下次启动时使用
 */
final class FrameworkDownloadHandler extends FileAsyncHttpResponseHandler {
    private final BundleManager manager;
    private final File tempFile;
    private final File frameworkFile;

    FrameworkDownloadHandler(BundleManager manager, File tempFile, File frameworkFile) {
        super(tempFile);
        this.manager = manager;
        this.tempFile = tempFile;
        this.frameworkFile = frameworkFile;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, File file) {
        // The result of the rename is only logged, not acted on.
        Log.print("framework downloaded: " + tempFile.renameTo(frameworkFile));
        manager.frameworkUpdating = false;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        Log.print("framework download failed: " + throwable);
        tempFile.delete();
        manager.frameworkUpdating = false;
    }
}
