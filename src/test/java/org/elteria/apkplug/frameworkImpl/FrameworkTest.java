/*
 * Robolectric tests of FrameworkInstanceImpl: start reading versionCode from core/framework.jar,
 * Log output gated by setLogEnabled, loading, reloading and stopping bundles, and putting back the
 * ActivityThread instrumentation on shutdown. Tests that need a running framework go through
 * Frameworks.begin, which builds the state start would build, and then call shutdown so state is
 * null again. setUp clears the activator's event list so each test sees only its own start and
 * stop calls.
 */
package org.elteria.apkplug.frameworkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import core.FieldAccessor;
import core.Log;
import core.TestBundles;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elteria.apkplug.framework.FrameworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private Context context;
    private FrameworkInstanceImpl framework;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
        TestBundles.Activator.events.clear();
    }

    private Object instrumentation() {
        // Reads ActivityThread.mInstrumentation from the main thread held in state, so state must
        // be set, as begin does.
        return new FieldAccessor("android.app.ActivityThread", "mInstrumentation").get(framework.state.mainThread);
    }

    @Test
    public void startReadsTheVersionAndStaysUnstartedOffTheCheck() throws Exception {
        // The jar holds framework.properties with versionCode=7 and a classes.dex entry.
        File jar = new File(context.getDir("core", Context.MODE_PRIVATE), "framework.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("framework.properties"));
            out.write("versionCode=7\n".getBytes());
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write("dex\n".getBytes());
        }
        // start reads version 7 yet leaves state null, because the check does not pass here.
        framework.start(context);
        assertEquals(7, FrameworkInstanceImpl.FRAMEWORK_VERSION);
        assertNull(framework.state);

        // With the jar gone, start sets the version to -1 and still builds no state.
        jar.delete();
        framework.start(context);
        assertEquals(-1, FrameworkInstanceImpl.FRAMEWORK_VERSION);
        assertNull(framework.state);
    }

    @Test
    public void logReachesAndroidsLogOnlyWhenEnabled() {
        // A new instance leaves logging off, so the first message must not reach ShadowLog.
        new FrameworkInstanceImpl();
        Log.info("DEX", "hidden");
        framework.setLogEnabled(true);
        Log.info("DEX", "shown");
        framework.setLogEnabled(false);
        assertEquals(1, ShadowLog.getLogsForTag("DEX").size());
        assertEquals("shown", ShadowLog.getLogsForTag("DEX").get(0).msg);
    }

    @Test
    public void bundlesLoadReloadStopAndShutDown() throws Exception {
        // begin replaces the main thread's instrumentation with a PluginInstrumentation.
        Object injected = new FieldAccessor("android.app.ActivityThread", "mInstrumentation")
                .get(Frameworks.begin(context).state.mainThread);
        assertTrue(injected instanceof PluginInstrumentation);
        // The instrumentation that was replaced; shutdown must put this exact object back.
        Object original = framework.state.instrumentation;
        TestBundles.installed(context, "org.elteria.plugin", "Bundle-Activator=core.TestBundles$Activator\n");
        // An activator class that does not exist still yields a bundle, which is then stopped, and
        // it adds no events.
        TestBundles.installed(context, "org.elteria.other", "Bundle-Activator=no.such.Activator\n");
        BundleContext bundles = framework.getSystemBundleContext();

        Bundle bundle = bundles.loadBundle("org.elteria.plugin");
        // Loading an already loaded package returns the same bundle.
        assertSame(bundle, bundles.loadBundle("org.elteria.plugin"));
        assertSame(bundle, bundles.findBundle("org.elteria.plugin"));
        // Reloading stops the old bundle and starts a new one, giving start, stop, start.
        Bundle reloaded = bundles.reloadBundle("org.elteria.plugin");
        assertSame(reloaded, bundles.findBundle("org.elteria.plugin"));
        assertTrue(reloaded != bundle);
        bundles.loadBundle("org.elteria.other").stop();
        assertNull(bundles.findBundle("org.elteria.other"));
        assertNull(bundles.findBundle("org.elteria.missing"));
        assertEquals(Arrays.asList("start", "stop", "start"), TestBundles.Activator.events);

        Object mainThread = framework.state.mainThread;
        framework.shutdown();
        // shutdown stops the bundle still loaded, adding the last stop.
        assertEquals(Arrays.asList("start", "stop", "start", "stop"), TestBundles.Activator.events);
        assertNull(framework.state);
        assertSame(original, new FieldAccessor("android.app.ActivityThread", "mInstrumentation").get(mainThread));
    }

    public static class PluginActivity extends Activity {
    }

    @Test
    public void pluginInstrumentationCreatesActivitiesOfLoadedBundles() throws Exception {
        Frameworks.begin(context);
        TestBundles.installed(context, "org.elteria.plugin", "");
        framework.getSystemBundleContext().loadBundle("org.elteria.plugin");
        PluginInstrumentation instrumentation = (PluginInstrumentation) instrumentation();
        try {
            // This loader has no URLs and no parent, so it cannot find PluginActivity; the
            // activity can only come from the classes of the loaded bundle.
            Activity activity = instrumentation.newActivity(new URLClassLoader(new URL[0], null),
                    PluginActivity.class.getName(), new Intent());
            assertTrue(activity instanceof PluginActivity);
        } finally {
            // Runs even when an assertion fails, so later tests find the original instrumentation
            // back.
            framework.shutdown();
        }
    }
}
