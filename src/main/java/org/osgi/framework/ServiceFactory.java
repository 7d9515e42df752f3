package org.osgi.framework;

/**
 * Makes the services of a framework
 */
public interface ServiceFactory {
}
