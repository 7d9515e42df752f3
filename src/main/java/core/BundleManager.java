/*
 * Central plugin registry that keeps installed (local) and advertised (remote) BundleInfo maps
 * keyed by package name, a map from exported service names to the providing plugin, and pending
 * downloads. init must run first; it builds the installer, downloader and plugin.cfg config and
 * posts InitRunnable to a worker thread. An install goes from the apk file through
 * BundleInstaller.prepareBundle into localBundles and plugin.cfg, then registers exports and loads
 * the plugin into the framework. A remote list update flags updates, installs plugins
 * automatically by install level, and can start a framework download. Plugins that import services
 * are started only after the plugins exporting them.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.loopj.android.http.RequestHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.framework.Bundle;
import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.framework.FrameworkInstance;
import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;
import org.elteria.apkplug.service.AsyncEventListener;
import org.elteria.apkplug.service.BundleManagerService;

public final class BundleManager implements BundleManagerService {
    private BundleInstaller installer;
    HttpDownloader downloader;
    ConfigFile pluginConfig;
    Context context;
    /**
     * Plugins from the last remote list; updateRemoteBundles rebuilds it, and getBundleInfo looks
     * here before localBundles.
     */
    HashMap<String, Bundle> remoteBundles = new HashMap<>();
    /**
     * 存着包名package 和 对应的Bundle实例键值
     */
    HashMap<String, Bundle> localBundles = new HashMap<>();
    /**
     * 正在进行的下载请求，按包名存放，防止重复下载
     */
    HashMap<String, RequestHandle> pendingDownloads = new HashMap<>();
    /**
     * Bound to workerThread in init; InitRunnable is posted here.
     */
    Handler workerHandler;
    private HandlerThread workerThread;
    boolean bootCompleted;
    /**
     * 是否正在更新框架
     */
    boolean frameworkUpdating;
    /**
     * 宿主apk的签名
     */
    private String  hostSignature;
    /**
     * 导出服务名到提供该服务的插件的映射
     */
    private HashMap<String, Bundle> exportServices = new HashMap<>();
    /**
     * 是否初始化
     */
    private boolean initialized;
    /**
     * 主线程的handler
     */
    Handler mainHandler = new Handler();

    /**
     * 初始化
     */
    public final void init(final Context context, AsyncEventListener listener) {

        // Only the first call has any effect; later calls with another context or listener are
        // ignored. The fields set here must exist before other methods run, as
        // refreshRemoteBundleInfo needs downloader.
        if (!initialized) {
            initialized = true;
            this.context = context;
            /**通过包名获取签名记录在hostSignature中*/
            hostSignature = BundleUtils.computeSignature(context, context.getPackageName());
            /**创建工作线程*/
            workerThread = new HandlerThread("bundlemanager");
            /**线程开启*/
            workerThread.start();
            // Tasks posted here run one after another on the worker thread, not on the main
            // thread.
            workerHandler = new Handler(workerThread.getLooper());
            /**文件下载类*/
            downloader = new HttpDownloader(context);

            /*获取文件夹*/
            File pluginDir = context.getDir("bundles", Context.MODE_PRIVATE);
            // plugin.cfg maps package names to the checksum of the installed apk, and
            // loadLocalBundles checks these against the files.
            pluginConfig = new ConfigFile(pluginDir.getAbsolutePath() + File.separator + "plugin.cfg");

            installer = new BundleInstaller();

            // This must be set before any install, because parseBundle compares each plugin's
            // signature to it.
            installer.signature = hostSignature;
            /**把需要要处理的事情交给workerHandler*/
            workerHandler.post(new InitRunnable(this, context, listener));

        }
    }

    /**
     * 获取远程插件信息
     */
    public final void refreshRemoteBundleInfo(final String url, AsyncEventListener listener) {
        Log.print("refreshRemoteBundleInfo");
        // RemoteBundleInfoHandler receives the response, and the listener is passed through to it.
        this.downloader.httpClient.get(url, new RemoteBundleInfoHandler(this, "utf-8", listener));
    }

    /**
     * 这里是下载远程APK
     * @param bundle 使用BundleInfo接口
     */
    public final RequestHandle installRemoteBundlePackage(Bundle bundle, AsyncEventListener listener) {
        return this.downloadBundle(bundle, listener, false);
    }

    /**
     * 下载远程apk，并进行安装到将本地
     * <p>
     * 同一包名的插件正在下载时，返回已有的下载请求
     * @param bundle 使用BundleInfo接口
     */
    final RequestHandle downloadBundle(final Bundle bundle, final AsyncEventListener listener, boolean isReload) {
        // Callers must pass a BundleInfo, because of the cast on the next line. The loading bit is
        // set even when a request is already pending, and then the first request handle is
        // returned.
        final String bundleName = bundle.getPackageName();
        RequestHandle pending = this.pendingDownloads.get(bundleName);
        ((BundleInfo) bundle).state |= BundleInfo.STATE_LOADING;
        if (pending != null) {
            //相同的插件正在下载中
            Log.print("the same bundle is loading " + bundleName);
        } else {//持有一个包名为相同名字的插件，防止重复下载
            File dir = this.context.getDir("bundles", Context.MODE_PRIVATE);
            // The download goes to <package>.apk.temp, and BundleDownloadHandler receives both the
            // temp file and the final <package>.apk.
            final File dlFile = new File(dir, bundle.getPackageName() + ".apk.temp");
            final File newFile = new File(dir, bundle.getPackageName() + ".apk");
            // The time parameter is the current minute (milliseconds / 60000), so 120000 ms gives
            // time=2 and requests within the same minute share one URL.
            pending = this.downloader.download(bundle.updateUrl() + "?time=" + System.currentTimeMillis() / 60000, new BundleDownloadHandler(this, dlFile, bundle, newFile, listener, bundleName, isReload));
            // Stored by package name so later calls for the same package reuse this handle.
            this.pendingDownloads.put(bundleName, pending);
        }

        return pending;
    }

    /**
     * 从assets/bundles下的插件包中读取plugin.properties
     */
    private Properties loadAssetProperties(String packageName) {
        // Opens the asset bundles/<name> as a zip and loads its assets/plugin.properties. On an IO
        // error the Properties comes back empty, which installAssetBundles treats as having no
        // package name.
        Properties assetsProp = new Properties();
        try {
            InputStream propStream = this.context.getAssets().open("bundles" + File.separator + packageName);
            if (propStream != null) {
                byte[] data = BundleUtils.readEntry(propStream, BundleInfo.BUNDLE_ASSETS_PROPERTIES);
                propStream = new ByteArrayInputStream(data);
                assetsProp.load(propStream);
                propStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return assetsProp;
    }

    /**
     * 安装assets中内置的插件，本地没有或版本较旧时才安装
     */
    final void installAssetBundles() {
        try {
            String[] assetNames = this.context.getAssets().list("bundles");
            File dir = this.context.getDir("bundles", Context.MODE_PRIVATE);
            Log.info("DEX", "install assets bundle");
            // A failure to create the target file skips only that asset. An IOException from
            // listing, opening or copying an asset ends the whole loop through the outer catch.
            for (String assetName : assetNames) {
                Properties properties = this.loadAssetProperties(assetName);
                String packageName = properties.getProperty(BundleInfo.BUNDLE_PACKAGE_NAME);
                if (!TextUtils.isEmpty(packageName)) {
                    File apkFile = new File(dir, packageName + ".apk");
                    File bundleDir = new File(dir, packageName);
                    // The asset is reinstalled when the apk or its extracted folder is missing, or
                    // when its version code is above the extracted one, such as asset 5 over
                    // installed 4.
                    if (!apkFile.exists() || !bundleDir.exists() || isNewerVersion(properties, bundleDir)) {
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        try {
                            apkFile.createNewFile();
                        } catch (IOException e) {
                            continue;
                        }
                        Log.info("DEX", "install assets bundle " + assetName);
                        BundleUtils.writeToFile(this.context.getAssets().open("bundles" + File.separator + assetName), apkFile);
                        // isReplace is false, so an auto-start plugin is loaded rather than
                        // reloaded.
                        this.installBundle(apkFile.getAbsolutePath(), false);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析远程插件信息，必要时更新框架或自动安装、更新插件
     */
    final void updateRemoteBundles(JSONArray array) {
        // A null or empty list leaves the previous remote map untouched; otherwise the map is
        // cleared and rebuilt.
        if (array != null && array.length() > 0) {
            this.remoteBundles.clear();
            for (int i = 0; i < array.length(); i++) {
                try {
                    BundleInfo info = BundleInfo.fromJson(array.getJSONObject(i));
                    if (info != null) {
                        // The entry named framework describes the framework itself, so it is never
                        // put into remoteBundles.
                        if ("framework".equals(info.getPackageName())) {
                            Log.print("find framework");
                            // frameworkUpdating stops a later list refresh from starting a second
                            // framework download.
                            if (info.getVersionCode() > FrameworkInstanceImpl.FRAMEWORK_VERSION && !this.frameworkUpdating) {
                                this.frameworkUpdating = true;
                                File frameworkFile = new File(this.context.getDir("core", Context.MODE_PRIVATE), "framework.jar");
                                File tempFile = new File(this.context.getDir("bundles", Context.MODE_PRIVATE), "framework.jar.temp");
                                // The jar downloads to a temp file in bundles, and framework.jar
                                // in the core directory is passed to FrameworkDownloadHandler as
                                // the target.
                                this.downloader.download(info.updateUrl() + "?time=" + System.currentTimeMillis() / 60000,
                                        new FrameworkDownloadHandler(this, tempFile, frameworkFile));
                            }
                        } else if (info.getMinFrameworkVersion() > FrameworkInstanceImpl.FRAMEWORK_VERSION) {
                            // Plugins that need a newer framework are skipped and not listed as
                            // remote.
                            Log.info("DEX", "framework is too old for this bundle:" + info.getPackageName());
                        } else {
                            // A remote plugin already installed locally starts as installed. If
                            // its version code is higher, both entries get the 0x08 update flag,
                            // so remote 7 over local 6 gives state 0x0A.
                            if (this.localBundles.containsKey(info.getPackageName())) {
                                info.state = BundleInfo.STATE_INSTALLED;
                                Bundle localBundle = this.localBundles.get(info.getPackageName());
                                if (info.getVersionCode() > localBundle.getVersionCode()) {
                                    // 0x08: 有新版本可更新
                                    info.state |= 8;
                                    ((BundleInfo) localBundle).state |= 8;
                                }
                            }
                            this.remoteBundles.put(info.getPackageName(), info);
                            Log.info("DEX", "remote bundle " + info.getPackageName());
                            Log.print("install_level=" + info.getInstallLevel());
                            // Level 2 installs on any network, level 1 only on Wi-Fi, and other
                            // levels never install automatically.
                            boolean autoInstall = info.getInstallLevel() == 2
                                    || (NetworkUtils.isWifiConnected(this.context) && info.getInstallLevel() == 1);
                            // A plugin not installed locally still has the initial deleted bit and
                            // is downloaded fresh. An installed one with the update flag is
                            // downloaded with isReload true.
                            if (autoInstall && this.canInstall(info)) {
                                if ((info.state & BundleInfo.STATE_DELETED) != 0) {
                                    this.installRemoteBundlePackage(info, null);
                                    Log.info("DEX", "auto install" + info.getPackageName());
                                } else if ((info.state & 8) != 0) {
                                    this.downloadBundle(info, null, true);
                                    // Clearing the deleted bit leaves the installed, update and
                                    // loading bits as they are.
                                    info.state &= ~BundleInfo.STATE_DELETED;
                                    Log.info("DEX", "auto update " + info.getPackageName());
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 先加载其导入服务所在的插件，再加载本插件
     */
    private void startBundle(BundleInfo bundle) {
        FrameworkInstance framework = FrameworkFactory.getInstance().getFramework();
        // The loaded bit is set before recursing, so an import cycle or a repeat call stops
        // instead of looping. A service with no provider gives null, which this check skips, and
        // each provider is loaded before this plugin.
        if (bundle != null && bundle.isAutoStartup() && (bundle.state & BundleInfo.STATE_LOADED) == 0) {
            bundle.state |= BundleInfo.STATE_LOADED;
            String importServices = bundle.getImportService();
            if (!TextUtils.isEmpty(importServices)) {
                for (String service : importServices.split(",")) {
                    startBundle((BundleInfo) this.exportServices.get(service));
                }
            }
            framework.getSystemBundleContext().loadBundle(bundle.getPackageName());
            Log.info("DEX", "bundle loaded " + bundle.getPackageName());
        }
    }


    /**
     * 设置插件apk的状态
     */
    private void setBundleState(String bundleName, int state) {
        // Acts only on plugins present in localBundles. A state other than installed or deleted
        // changes nothing but still saves plugin.cfg.
        BundleInfo localInfo = (BundleInfo) this.localBundles.get(bundleName);
        BundleInfo remoteInfo = (BundleInfo) this.remoteBundles.get(bundleName);
        if (localInfo != null) {//等于2的时候，记录插件名字和校验值
            if (state == BundleInfo.STATE_INSTALLED) {
                // The stored checksum lets loadLocalBundles later spot an apk that changed.
                this.pluginConfig.putEntry(bundleName, String.valueOf(localInfo.checksum));
                localInfo.state = BundleInfo.STATE_INSTALLED;
                if (remoteInfo != null) {
                    remoteInfo.state = BundleInfo.STATE_INSTALLED;
                }
            } else if (state == BundleInfo.STATE_DELETED) {//等于1的时候，删除插件记录
                this.pluginConfig.removeEntry(bundleName);
                localInfo.state = BundleInfo.STATE_DELETED;
                if (remoteInfo != null) {
                    remoteInfo.state = BundleInfo.STATE_DELETED;
                }
            }
            this.pluginConfig.save();
        }
    }

    /**
     * 安装插件apk，并注册其导出的服务
     */
    boolean installBundle(String path, boolean isReplace) {
        // Returns false when prepareBundle rejects the apk, for example because of a signature
        // mismatch, a missing package name or a failed extraction.
        BundleInfo info = this.installer.prepareBundle(path);
        if (info != null) {
            // The plugin is added here before setBundleState, which only updates plugins already
            // in this map.
            this.localBundles.put(info.getPackageName(), info);
            this.setBundleState(info.getPackageName(), BundleInfo.STATE_INSTALLED);
            if (info.isAutoStartup()) {
                FrameworkInstance framework = FrameworkFactory.getInstance().getFramework();
                // Exports are registered before the load, so the service map already lists this
                // plugin.
                this.registerExports(info);
                if (isReplace) {
                    framework.getSystemBundleContext().reloadBundle(info.getPackageName());
                } else {
                    framework.getSystemBundleContext().loadBundle(info.getPackageName());
                }
            }

            Log.info("DEX", "install success " + info.getPackageName());
        }
        return info != null;
    }

    /**
     * 是否是新版本
     */
    private static boolean isNewerVersion(Properties updatePluginProp, File destDir) {
        // Returns true when no plugin.properties has been extracted yet. It returns false when the
        // candidate needs a newer framework, its version code is not above the installed one, or
        // reading fails, so candidate 3 against installed 3 gives false.
        File file = new File(destDir, "plugin.properties");
        boolean update = true;
        if (file.exists()) {
            try {
                Properties properties;
                int versionCode = BundleUtils.parseIntOrDefault(updatePluginProp.getProperty(BundleInfo.BUNDLE_VERSION_CODE), 0);
                int minFrameworkVersion = BundleUtils.parseIntOrDefault(updatePluginProp.getProperty(BundleInfo.BUNDLE_FRAMEWORK_VERSION), -1);
                if (minFrameworkVersion > FrameworkInstanceImpl.FRAMEWORK_VERSION) {
                    Log.print("framework version is too low:" + updatePluginProp.getProperty(BundleInfo.BUNDLE_PACKAGE_NAME));
                    update = false;
                } else {
                    properties = new Properties();
                    InputStream fileInputStream = new FileInputStream(file);
                    properties.load(fileInputStream);
                    int installedVersionCode = BundleUtils.parseIntOrDefault(properties.getProperty(BundleInfo.BUNDLE_VERSION_CODE), 0);
                    fileInputStream.close();
                    if (versionCode <= installedVersionCode) {
                        update = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                update = false;
            }
        }
        return update;
    }

    /**
     * 读取本地已安装的插件，校验值不符的apk记录会被删除
     */
    final void loadLocalBundles() {
        File dir = this.context.getDir("bundles", Context.MODE_PRIVATE);
        // Plain files are apks checked against plugin.cfg, and folders are extracted plugins read
        // from their plugin.properties. A folder is accepted only when a matching <package>.apk
        // exists.
        for (File file : dir.listFiles()) {
            if (!file.isDirectory()) {
                long checksum = BundleUtils.fileChecksum(file.getAbsolutePath());
                // Strips a trailing .apk, so com.x.apk becomes com.x, while .temp files keep their
                // full name.
                String name = file.getName().replaceAll("\\.apk$", "");
                // A recorded checksum that no longer ends with the file's current checksum means
                // the apk changed, so its record is dropped.
                if (this.pluginConfig.hasEntry(name) && !this.pluginConfig.getEntry(name).endsWith(String.valueOf(checksum))) {
                    this.pluginConfig.removeEntry(name);
                    this.pluginConfig.save();
                }
            } else {
                Properties properties = ConfigFile.loadPropertiesFile(new File(file, File.separator + "plugin.properties"));
                if (properties.size() != 0) {
                    BundleInfo info = BundleInfo.fromProperties(properties);
                    if (!new File(dir, info.getPackageName() + ".apk").exists()) {
                        this.pluginConfig.removeEntry(info.getPackageName());
                        this.pluginConfig.save();
                        Log.print("no apk " + info.getPackageName());
                    } else {
                        // Marked installed with its exports registered, but not started here;
                        // startLocalBundles does that.
                        info.state = BundleInfo.STATE_INSTALLED;
                        this.localBundles.put(info.getPackageName(), info);
                        this.registerExports(info);
                    }
                }
            }
        }
    }

    /**
     * 注册插件导出的服务
     */
    final void registerExports(BundleInfo bundle) {
        String exportServices = bundle.getExportService();
        if (!TextUtils.isEmpty(exportServices)) {
            // Names are split on commas after trimming only the whole string. A later plugin
            // exporting the same name replaces the earlier provider.
            for (String service : exportServices.trim().split(",")) {
                this.exportServices.put(service, bundle);
            }
        }
    }

    /**
     * 加载所有本地插件
     */
    final void startLocalBundles() {
        for (String packageName : this.localBundles.keySet()) {
            // Only auto-startup plugins that are not yet loaded are loaded, because startBundle
            // checks both.
            this.startBundle((BundleInfo) this.localBundles.get(packageName));
        }
    }

    /**
     * True when the plugin imports nothing or every imported service has a registered provider, so
     * Import-Service a,b fails if b is not exported.
     */
    final boolean canInstall(BundleInfo bundle) {
        String importServices = bundle.getImportService();
        if (!TextUtils.isEmpty(importServices)) {
            for (String service : importServices.split(",")) {
                if (this.exportServices.get(service) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean isBootCompleted() {
        return bootCompleted;
    }

    public final Bundle getBundleInfo(String packageName) {
        // Remote info is returned first, so a plugin listed both ways is seen with the remote
        // entry's state flags.
        Bundle bundle = this.remoteBundles.get(packageName);
        if (bundle == null) {
            return this.localBundles.get(packageName);
        }
        return bundle;
    }

    public final Bundle[] getAllBundles() {
        List<Bundle> list = new ArrayList<>();
        // Local entries equal to a remote one (same package name) are skipped, so each package
        // appears once before sorting with BundleVersionComparator.
        list.addAll(this.remoteBundles.values());
        for (Bundle bundle : this.localBundles.values()) {
            if (!list.contains(bundle)) {
                list.add(bundle);
            }
        }
        Collections.sort(list, new BundleVersionComparator(this));
        Bundle[] bundles = new Bundle[list.size()];
        list.toArray(bundles);
        return bundles;
    }

    public final boolean unInstallPlugin(String bundleName) {
        FrameworkInstance framework = FrameworkFactory.getInstance().getFramework();
        // Stops the running instance if the framework finds it, then deletes the files.
        // setBundleState must run before the remove, since it only acts on entries in
        // localBundles.
        Bundle bundle = framework.getSystemBundleContext().findBundle(bundleName);
        if (bundle != null) {
            bundle.stop();
        }
        BundleInstaller.deleteBundleFiles(this.context, bundleName);
        this.setBundleState(bundleName, BundleInfo.STATE_DELETED);
        this.localBundles.remove(bundleName);
        Intent intent = new Intent();
        // Broadcasts the uninstall with the package name under the Bundle-PackageName extra.
        intent.setAction("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_UNINSTALLED");
        intent.putExtra(BundleInfo.BUNDLE_PACKAGE_NAME, bundleName);
        this.context.sendBroadcast(intent);
        return true;
    }

    public final Bundle[] getInstalledBundles() {
        // Copies the local plugins into a new array, so later map changes do not affect it.
        Bundle[] bundles = new Bundle[this.localBundles.size()];
        this.localBundles.values().toArray(bundles);
        return bundles;
    }
}
