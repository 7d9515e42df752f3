/*
 * Builds a started FrameworkState by hand: a started system bundle registered under its package,
 * the main thread and a PluginInstrumentation injected into it, reached by reflection on
 * FrameworkInstanceImpl's private static methods. Being in the same package lets it set state and
 * its fields directly. loaded reads the bundle list of that state, so begin must run first.
 */
package org.elteria.apkplug.frameworkImpl;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.elteria.apkplug.framework.FrameworkFactory;
import org.osgi.framework.Bundle;

/**
 * Begins tests behind the framework's check: sets the state that start builds once the check has
 * passed. The program itself never does this.
 */
public final class Frameworks {

    public static FrameworkInstanceImpl begin(Context context) throws Exception {
        FrameworkInstanceImpl framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
        FrameworkState state = new FrameworkState();
        state.context = context;
        PluginBundle system = new PluginBundle(state, context);
        // Started before it is added to bundles and bundlesByPackage.
        system.start();
        state.bundles.add(system);
        state.bundlesByPackage.put(system.getPackageName(), system);
        Method getMainThread = FrameworkInstanceImpl.class.getDeclaredMethod("getMainThread", Context.class);
        Method inject = FrameworkInstanceImpl.class.getDeclaredMethod("injectInstrumentation", Object.class,
                Bundle.class, boolean.class);
        getMainThread.setAccessible(true);
        inject.setAccessible(true);
        state.mainThread = getMainThread.invoke(null, context);
        // The returned object is the instrumentation replaced, kept so shutdown can put it back.
        state.instrumentation = inject.invoke(null, state.mainThread, system, false);
        // Assigned last, so the framework sees the state only once it is complete.
        framework.state = state;
        return framework;
    }

    /** The package names of the loaded bundles, in load order. */
    public static List<String> loaded() {
        FrameworkInstanceImpl framework = (FrameworkInstanceImpl) FrameworkFactory.getInstance().getFramework();
        List<String> names = new ArrayList<>();
        // Throws NullPointerException when no state is set, such as before begin or after
        // shutdown.
        for (Bundle bundle : framework.state.bundles) {
            names.add(bundle.getPackageName());
        }
        return names;
    }
}
