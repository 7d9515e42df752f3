package org.osgi.framework;

/**
 * A reference to a service that a bundle registers or uses
 */
public interface ServiceReference {
}
