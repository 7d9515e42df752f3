package org.elteria.apkplug.service;

/**
 * The host's callback, called on the main thread when a piece of work has ended
 */
public interface AsyncEventListener {

    /**
     * @param success whether the work succeeded
     * @param subject what it concerned: a package name, the catalogue's url, or "init"
     */
    void onEvent(boolean success, String subject);
}
