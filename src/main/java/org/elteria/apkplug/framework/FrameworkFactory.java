/*
 * Holds one framework per loaded class. The FrameworkInstanceImpl is built eagerly when the class
 * initialises, and getFramework always returns that same object.
 */
package org.elteria.apkplug.framework;

import org.elteria.apkplug.frameworkImpl.FrameworkInstanceImpl;

/**
 * Holds the one framework of the process
 */
public final class FrameworkFactory {
    private static final FrameworkFactory instance = new FrameworkFactory();
    private final FrameworkInstance framework = new FrameworkInstanceImpl();

    public static FrameworkFactory getInstance() {
        return instance;
    }

    public final FrameworkInstance getFramework() {
        return framework;
    }
}
