/*
 * Drives a real BundleManager under Robolectric against a local HTTP server that serves apks and
 * catalogues from a temporary folder. Each test builds bundles on disk or on the server with
 * TestBundles, calls the manager, and waits for the listener events collected in heard before it
 * checks files in the bundles directory, the plugin.cfg records and the manager's lists. The tests
 * cover start-up, the remote catalogue, remote installs with signature and archive checks, and a
 * started framework that loads, starts and uninstalls bundles.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestHandle;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.elteria.apkplug.framework.FrameworkFactory;
import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;
import org.elteria.apkplug.frameworkImpl.Frameworks;
import org.elteria.apkplug.service.AsyncEventListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {
    private static final String ASSET_PLUGIN = "org.elteria.assetplugin";
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private Application context;
    private File bundles;
    private HttpServer server;
    private BundleManager manager;
    private final List<String> heard = new ArrayList<>();
    /**
     * Events are recorded as "<success> <subject>", such as "true init" or "false org.elteria.f".
     */
    private final AsyncEventListener listener = (success, subject) -> heard.add(success + " " + subject);

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        bundles = context.getDir("bundles", Context.MODE_PRIVATE);
        TestBundles.trustHost(context);
        server = TestBundles.serve(served.getRoot());
        // With the framework version at 4, a catalogue entry that asks for Framework-Version 5 is
        // left out.
        FrameworkInstanceImpl.FRAMEWORK_VERSION = 4;
        // The activator's event list is static, so without this clear, events from an earlier test
        // would remain.
        TestBundles.Activator.events.clear();
        // A new manager is made for each test, so no bundle state carries over between tests.
        manager = new BundleManager();
    }

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for requests to finish.
        server.stop(0);
    }

    private void init() throws Exception {
        manager.init(context, listener);
        // init returns before start-up has finished on its worker thread, so the test waits for
        // the init event.
        TestBundles.waitFor(() -> heard.contains("true init"));
        assertTrue(manager.isBootCompleted());
    }

    private String[] names(Bundle[] list) {
        return Arrays.stream(list).map(Bundle::getPackageName).toArray(String[]::new);
    }

    private BundleInfo servedPlugin(String packageName, String alias, String properties, String... libraries) throws Exception {
        String props = "Bundle-PackageName=" + packageName + "\n" + properties;
        TestBundles.plugin(new File(served.getRoot(), packageName + ".apk"), alias, props, libraries);
        // The BundleInfo gets the same headers as the served apk plus an update URL that points at
        // it. For example, org.elteria.p with Bundle-VersionCode=1 yields package org.elteria.p,
        // version 1 and the server URL of org.elteria.p.apk.
        Properties info = ConfigFile.loadFile((props + "\nBundle-UpdateUrl=" + TestBundles.url(server, packageName + ".apk")).getBytes());
        return BundleInfo.fromProperties(info);
    }

    private ConfigFile pluginConfig() {
        // The file is read fresh from disk on each call, so assertions see what the manager saved.
        return new ConfigFile(new File(bundles, "plugin.cfg").getPath());
    }

    @Test
    public void initReadsInstalledBundlesAndInstallsAssetBundles() throws Exception {
        TestBundles.installed(context, "org.elteria.kept", "Bundle-VersionCode=3\n");
        TestBundles.installed(context, "org.elteria.noapk", "");
        // The bundle's record stays but its apk is gone.
        new File(bundles, "org.elteria.noapk.apk").delete();
        ConfigFile config = pluginConfig();
        // This record does not match the checksum of the apk.
        config.putEntry("org.elteria.kept", "12345");
        config.putEntry("org.elteria.noapk", "1");
        config.save();

        init();
        // Only the init event reaches the listener during start-up.
        assertEquals(Arrays.asList("true init"), heard);
        List<String> installed = Arrays.asList(names(manager.getInstalledBundles()));
        assertEquals(2, installed.size());
        assertTrue(installed.containsAll(Arrays.asList("org.elteria.kept", ASSET_PLUGIN)));
        assertEquals(3, manager.getBundleInfo("org.elteria.kept").getVersionCode());
        // A bundle whose apk is missing is not listed at all.
        assertNull(manager.getBundleInfo("org.elteria.noapk"));
        // the changed apk and the missing one lose their records; the asset bundle gets one
        config = pluginConfig();
        assertFalse(config.hasEntry("org.elteria.kept"));
        assertFalse(config.hasEntry("org.elteria.noapk"));
        // Records hold the apk's byte checksum as decimal text.
        assertEquals(String.valueOf(BundleUtils.fileChecksum(new File(bundles, ASSET_PLUGIN + ".apk").getPath())),
                config.getEntry(ASSET_PLUGIN));
        // Installing from assets also unpacks plugin.properties into the package's directory.
        assertTrue(new File(bundles, ASSET_PLUGIN + "/plugin.properties").exists());
    }

    @Test
    public void refreshKeepsTheCatalogueUpdatesBundlesAndTheFramework() throws Exception {
        TestBundles.installed(context, "org.elteria.a", "Bundle-VersionCode=1\n");
        init();
        // The server holds version 2 of the installed bundle a, made with alias host.
        servedPlugin("org.elteria.a", "host", "Bundle-VersionCode=2\n");
        Files.write(new File(served.getRoot(), "framework.jar").toPath(), "new framework".getBytes());
        // The catalogue mixes an update for a, a new bundle b, an entry c that needs
        // Framework-Version 5, and a framework entry whose URL points at framework.jar.
        String catalogue = "[{\"Bundle-PackageName\":\"org.elteria.a\",\"Bundle-VersionCode\":2,\"Bundle-InstallLevel\":2,"
                + "\"Bundle-UpdateUrl\":\"" + TestBundles.url(server, "org.elteria.a.apk") + "\"},"
                + "{\"Bundle-PackageName\":\"org.elteria.b\",\"Bundle-VersionCode\":5,\"Bundle-InstallLevel\":1,"
                + "\"Bundle-UpdateUrl\":\"" + TestBundles.url(server, "org.elteria.b.apk") + "\"},"
                + "{\"Bundle-PackageName\":\"org.elteria.c\",\"Framework-Version\":5},"
                + "{\"Bundle-PackageName\":\"framework\",\"Bundle-VersionCode\":9,"
                + "\"Bundle-UpdateUrl\":\"" + TestBundles.url(server, "framework.jar") + "\"}]";
        Files.write(new File(served.getRoot(), "catalogue.json").toPath(), catalogue.getBytes(StandardCharsets.UTF_8));
        String url = TestBundles.url(server, "catalogue.json");
        int[] stateOfA = new int[1];
        manager.refreshRemoteBundleInfo(url, (success, subject) -> {
            heard.add(success + " " + subject);
            // The state of a is captured while the catalogue event is delivered, so the test can
            // check that the 0x08 bit is set at that moment.
            stateOfA[0] = manager.getBundleInfo("org.elteria.a").getState();
        });
        File framework = new File(context.getDir("core", Context.MODE_PRIVATE), "framework.jar");
        // These effects come from background requests, so the test polls until the framework file
        // exists, the framework flag has cleared, and a is installed at version 2.
        TestBundles.waitFor(() -> framework.exists() && !manager.frameworkUpdating
                && manager.getInstalledBundles().length == 2
                && manager.localBundles.get("org.elteria.a").getVersionCode() == 2);

        assertTrue(heard.contains("true " + url));
        assertTrue((stateOfA[0] & 0x08) != 0);
        assertEquals("new framework", new String(Files.readAllBytes(framework.toPath())));
        // installed first, then by version; b waits for Wi-Fi, c for a newer framework
        assertArrayEquals(new String[]{"org.elteria.a", ASSET_PLUGIN, "org.elteria.b"}, names(manager.getAllBundles()));
        // b is listed but not installed, and is in the deleted state.
        assertEquals(BundleInfo.STATE_DELETED, manager.getBundleInfo("org.elteria.b").getState());

        // A failed fetch reports false with its URL and leaves the three listed bundles in place.
        manager.refreshRemoteBundleInfo(TestBundles.url(server, "missing.json"), listener);
        TestBundles.waitFor(() -> heard.contains("false " + TestBundles.url(server, "missing.json")));
        assertEquals(3, manager.getAllBundles().length);
    }

    @Test
    public void remoteInstallUnpacksTheBundleAndRefusesAForeignSignature() throws Exception {
        init();
        BundleInfo plugin = servedPlugin("org.elteria.p", "host", "Bundle-VersionCode=1\n",
                "lib/armeabi-v7a/libp.so", "lib/x86/libp86.so");
        // Made with a different alias, so its signer differs from the host's signer.
        BundleInfo foreign = servedPlugin("org.elteria.f", "other", "");
        // a signed archive whose library is corrupt (an invalid deflate block after its name) does not install
        String library = "lib/armeabi-v7a/libc.so";
        BundleInfo corrupt = servedPlugin("org.elteria.c", "host", "", library);
        File apk = new File(served.getRoot(), "org.elteria.c.apk");
        byte[] data = Files.readAllBytes(apk.toPath());
        data[new String(data, StandardCharsets.ISO_8859_1).indexOf(library) + library.length()] = 7;
        Files.write(apk.toPath(), data);

        RequestHandle request = manager.installRemoteBundlePackage(plugin, listener);
        // A second request for a bundle that is still downloading returns the same handle rather
        // than starting another download.
        assertSame(request, manager.installRemoteBundlePackage(plugin, listener));
        manager.installRemoteBundlePackage(foreign, listener);
        manager.installRemoteBundlePackage(corrupt, listener);
        // heard already holds the init event, so four events means one each for p, f and c.
        TestBundles.waitFor(() -> heard.size() == 4);

        assertTrue(heard.containsAll(Arrays.asList("true org.elteria.p", "false org.elteria.f", "false org.elteria.c")));
        assertTrue(new File(bundles, "org.elteria.p/plugin.properties").exists());
        // Native libraries are unpacked flat into the package directory, without their lib/<abi>/
        // path.
        assertTrue(new File(bundles, "org.elteria.p/libp.so").exists());
        assertFalse(new File(bundles, "org.elteria.c/plugin.properties").exists());
        // The x86 library is not unpacked.
        assertFalse(new File(bundles, "org.elteria.p/libp86.so").exists());
        // The .apk.temp download file is gone once the install has finished.
        assertFalse(new File(bundles, "org.elteria.p.apk.temp").exists());
        assertEquals(String.valueOf(BundleUtils.fileChecksum(new File(bundles, "org.elteria.p.apk").getPath())),
                pluginConfig().getEntry("org.elteria.p"));
        assertEquals(Arrays.asList(ASSET_PLUGIN, "org.elteria.p"), Arrays.asList(names(manager.getInstalledBundles())));
        // The loading bit is cleared and no download is left pending.
        assertEquals(0, plugin.getState() & BundleInfo.STATE_LOADING);
        assertTrue(manager.pendingDownloads.isEmpty());
    }

    @Test
    public void startedFrameworkLoadsAutoStartBundlesAndUninstalls() throws Exception {
        // A started framework makes the manager load bundles into it. It is shut down in finally
        // so that later tests do not see it.
        FrameworkInstanceImpl framework = Frameworks.begin(context);
        try {
            // b imports the service that a exports, so a loads first
            TestBundles.installed(context, "org.elteria.b", "Bundle-AutoStartup=true\nImport-Service=S\n");
            TestBundles.installed(context, "org.elteria.a", "Bundle-AutoStartup=true\nExport-Service=S\n"
                    + "Bundle-Activator=core.TestBundles$Activator\n");
            init();
            // The host package comes first as the system bundle, followed by a and then b.
            assertEquals(Arrays.asList(context.getPackageName(), "org.elteria.a", "org.elteria.b"), Frameworks.loaded());

            manager.installRemoteBundlePackage(servedPlugin("org.elteria.auto", "host", "Bundle-AutoStartup=true\n"), listener);
            TestBundles.waitFor(() -> heard.contains("true org.elteria.auto"));
            // A remotely installed auto-start bundle is loaded into the running framework.
            assertNotNull(framework.getSystemBundleContext().findBundle("org.elteria.auto"));

            assertTrue(manager.unInstallPlugin("org.elteria.a"));
            // The activator of a saw start at load time and stop at uninstall.
            assertEquals(Arrays.asList("start", "stop"), TestBundles.Activator.events);
            assertNull(framework.getSystemBundleContext().findBundle("org.elteria.a"));
            assertFalse(new File(bundles, "org.elteria.a.apk").exists());
            assertFalse(new File(bundles, "org.elteria.a").exists());
            assertNull(manager.getBundleInfo("org.elteria.a"));
            // Uninstalling sends a broadcast that names the package.
            Intent intent = shadowOf(context).getBroadcastIntents().get(0);
            assertEquals("org.elteria.apkplugin.INTENT_ACTION_BUNDLE_UNINSTALLED", intent.getAction());
            assertEquals("org.elteria.a", intent.getStringExtra(BundleInfo.BUNDLE_PACKAGE_NAME));
        } finally {
            framework.shutdown();
        }
    }
}
