/*
 * Holds one plugin's metadata as a Properties table of string headers, filled either from a
 * plugin.properties file or from one JSON object of the remote plugin list. Each header is read
 * back through a typed getter, and numeric headers are parsed on every call. The public state
 * field is a bit set of the STATE_* flags plus the 0x08 update flag, and BundleManager reads and
 * changes it directly. Equality and hashing go by package name, so a remote entry and a local
 * entry for the same plugin compare equal.
 */
package core;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Bundle meta-info backed by properties
 */

public final class BundleInfo implements Bundle {
    public static final String BUNDLE_ASSETS_PROPERTIES = "assets/plugin.properties";
    public static final String BUNDLE_AUTO_STARTUP = "Bundle-AutoStartup";
    public static final String BUNDLE_FRAMEWORK_VERSION = "Framework-Version";
    public static final String BUNDLE_INSTALL_INDEX = "Bundle-InstallLevel";
    public static final String BUNDLE_LOCATION = "Bundle-Location";
    public static final String BUNDLE_MAIN_ACTIVITY = "Bundle-MainActivity";
    public static final String BUNDLE_NAME = "Bundle-Name";
    public static final String BUNDLE_PACKAGE_NAME = "Bundle-PackageName";
    public static final String BUNDLE_SIZE = "Bundle-Size";
    public static final String BUNDLE_UPDATE_URL = "Bundle-UpdateUrl";
    public static final String BUNDLE_VERSION = "Bundle-Version";
    public static final String BUNDLE_VERSION_CODE = "Bundle-VersionCode";
    public static final String EXPORT_SERVICE = "Export-Service";
    public static final String IMPORT_SERVICE = "Import-Service";
    public static final int STATE_DELETED = 0x01;
    public static final int STATE_INSTALLED = 0x02;
    public static final int STATE_LOADED = 0x10;
    public static final int STATE_LOADING = 0x04;
    /**
     * Bit flags that start as deleted until the manager marks the plugin installed or loading.
     * Callers OR and mask single bits, so several can be set at once: 0x02|0x08 gives 0x0A for an
     * installed plugin that has an update.
     */
    public int state = STATE_DELETED;
    /**
     * Checksum of the plugin apk, set during install and stored in plugin.cfg so a changed apk can
     * be detected on the next start.
     */
    public long checksum;
    Properties properties = new Properties();

    /**
     * Keeps the given Properties object itself rather than filling a new one.
     */
    static BundleInfo fromProperties(Properties prop) {
        BundleInfo info = new BundleInfo();
        info.properties = prop;
        return info;
    }

    //远端插件信息的JSONObject
    static BundleInfo fromJson(JSONObject json) {
        BundleInfo info = new BundleInfo();
        try {
            //拿出json内的所有key，
            Iterator<String> it = json.keys();
            // Every JSON value is stored as its toString() text, so a number such as 12 becomes
            // "12" and the getters parse it back. A JSONException ends the loop, but the partly
            // filled info is still returned.
            while (it.hasNext()) {
                String key = it.next();
                //key的对应value,塞入到properties
                info.properties.put(key, json.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public final String getName() {
        return properties.getProperty(BUNDLE_NAME);
    }

    public final String getVersion() {
        return properties.getProperty(BUNDLE_VERSION);
    }

    @Override
    public final int getVersionCode() {
        // The default of 0 is passed to BundleUtils.parseIntOrDefault, and BundleManager compares
        // this code against local and framework versions.
        return BundleUtils.parseIntOrDefault(properties.getProperty(BUNDLE_VERSION_CODE), 0);
    }

    @Override
    public final String getPackageName() {
        return properties.getProperty(BUNDLE_PACKAGE_NAME);
    }

    public final String getExportService() {
        return properties.getProperty(EXPORT_SERVICE);
    }

    @Override
    public final String updateUrl() {
        return properties.getProperty(BUNDLE_UPDATE_URL);
    }

    public final int getInstallLevel() {
        // This reads the value with get, not getProperty, and any value that is not a String
        // counts as level 0. BundleManager installs level 2 automatically on any network and level
        // 1 only on Wi-Fi.
        Object level = properties.get(BUNDLE_INSTALL_INDEX);
        return level instanceof String ? Integer.parseInt(level.toString()) : 0;
    }

    public final int getMinFrameworkVersion() {
        // -1 is the default handed to parseIntOrDefault, and BundleManager compares the result
        // with FrameworkInstanceImpl.FRAMEWORK_VERSION.
        return BundleUtils.parseIntOrDefault(properties.getProperty(BUNDLE_FRAMEWORK_VERSION), -1);
    }

    public final String getLocation() {
        return properties.getProperty(BUNDLE_LOCATION);
    }

    public final Bitmap getBundleIcon() {
        return null;
    }

    public final X509Certificate getCertigicate() {
        return null;
    }

    @Override
    public final void start() {

    }

    @Override
    public final void stop() {

    }

    @Override
    public final HashMap<String, String> getHeaders() {
        return null;
    }

    public final long getSize() {
        String size = properties.getProperty(BUNDLE_SIZE);
        // A missing or empty size gives 0.
        return TextUtils.isEmpty(size) ? 0 : Long.parseLong(size);
    }

    @Override
    public final boolean equals(Object o) {
        // Any Bundle with the same package name counts as equal, which lets getAllBundles skip a
        // local entry already listed from the remote map.
        if (o instanceof Bundle)
            return ((Bundle) o).getPackageName().equals(getPackageName());
        else return super.equals(o);
    }

    public final String getImportService() {
        return properties.getProperty(IMPORT_SERVICE);
    }

    public final boolean isAutoStartup() {
        Object autoStart = properties.get(BUNDLE_AUTO_STARTUP);
        // Only the exact lowercase String "true" enables auto start; "TRUE" or a value that is not
        // a String does not.
        return "true".equals(autoStart);
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final int hashCode() {
        // This matches equals by hashing the package name, and falls back to the identity hash
        // when the name is empty.
        return TextUtils.isEmpty(getPackageName()) ? super.hashCode() : getPackageName().hashCode();
    }

    @Override
    public final BundleContext getBundleContext() {
        return null;
    }

    @Override
    public final ClassLoader getClassLoader() {
        return null;
    }

    public final ServiceReference[] getRegisteredServices() {
        return null;
    }

    @Override
    public final PackageInfo getPackageInfo() {
        return null;
    }

    public final ServiceReference[] getServicesInUse() {
        return null;
    }

    public final boolean hasPermission(Object permission) {
        return false;
    }

    public final String getMainActivity() {
        return properties.getProperty(BUNDLE_MAIN_ACTIVITY);
    }

}
