/*
 * Orders bundles for listing. Those whose package name is a key in manager.localBundles come
 * first, and within each group higher version codes come first.
 */
package core;

import java.util.Comparator;

import org.osgi.framework.Bundle;

/**
 * 已安装的插件在前，其余按版本号从高到低
 */
final class BundleVersionComparator implements Comparator<Bundle> {
    private final BundleManager manager;

    BundleVersionComparator(BundleManager manager) {
        this.manager = manager;
    }

    @Override
    public final int compare(Bundle a, Bundle b) {
        boolean aInstalled = manager.localBundles.containsKey(a.getPackageName());
        boolean bInstalled = manager.localBundles.containsKey(b.getPackageName());
        if (aInstalled != bInstalled) {
            return aInstalled ? -1 : 1;
        }
        // The arguments are swapped to sort in descending order: versions 5 and 2 give -1, so 5
        // comes first. Integer.compare avoids the overflow that a subtraction could hit.
        return Integer.compare(b.getVersionCode(), a.getVersionCode());
    }
}
