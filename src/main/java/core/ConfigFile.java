/*
 * Keeps string key/value pairs in a properties file. The constructor reads the file once, the get,
 * put and remove methods work on that in-memory copy, and nothing reaches disk until save rewrites
 * the whole file. A missing or unreadable file starts as an empty set, and read or write errors
 * are printed and swallowed rather than thrown.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 以properties格式保存在文件中的键值
 */
public final class ConfigFile {
    private final File file;
    private final Properties properties;

    ConfigFile(String path) {
        file = new File(path);
        properties = loadPropertiesFile(file);
    }

    static Properties loadFile(byte[] data) {
        // null data gives an empty set rather than an exception.
        return data == null ? new Properties() : load(new ByteArrayInputStream(data));
    }

    public static Properties loadPropertiesFile(File file) {
        try {
            return load(new FileInputStream(file));
        } catch (IOException e) {
            // FileNotFoundException lands here, so a file that does not exist yet simply loads as
            // empty.
            return new Properties();
        }
    }

    private static Properties load(InputStream is) {
        Properties properties = new Properties();
        try {
            properties.load(is);
        } catch (IOException e) {
            // Pairs read before the error stay in the returned set.
            e.printStackTrace();
        } finally {
            BundleUtils.closeQuietly(is);
        }
        return properties;
    }

    final boolean hasEntry(String key) {
        return properties.containsKey(key);
    }

    final String getEntry(String key) {
        return properties.getProperty(key);
    }

    final void putEntry(String key, String value) {
        properties.setProperty(key, value);
    }

    final void removeEntry(String key) {
        properties.remove(key);
    }

    final void save() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // With a null comment, no comment of the caller's own is written to the file.
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            BundleUtils.closeQuietly(out);
        }
    }
}
