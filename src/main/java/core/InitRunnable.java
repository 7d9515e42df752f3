/*
 * Runs the manager's start-up in order: read bundles already on disk, install those shipped in
 * assets, then start the local ones. Only after that is bootCompleted set and the listener told,
 * through manager.mainHandler, with the subject "init".
 */
package core;

import android.content.Context;

import org.elteria.apkplug.service.AsyncEventListener;

/**
 * 在工作线程中读取本地插件、安装assets中的插件并启动自启动插件
 */
final class InitRunnable implements Runnable {
    private final BundleManager manager;
    private final Context context;
    private final AsyncEventListener listener;

    InitRunnable(BundleManager manager, Context context, AsyncEventListener listener) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final void run() {
        manager.loadLocalBundles();
        manager.installAssetBundles();
        manager.startLocalBundles();
        // Set before the post, so isBootCompleted is already true inside the listener.
        manager.bootCompleted = true;
        Log.info("DEX", "boot completed " + context.getPackageName());
        if (listener != null) {
            manager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(true, "init");
                }
            });
        }
    }
}
