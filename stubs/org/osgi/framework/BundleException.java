/*
 * Stand-in for the host framework's OSGi API in the flavour the host app ships (not served by
 * any registry: the served org.osgi.core has no getAndroidContext, no Bundle.getName and no String
 * version).
 */
package org.osgi.framework;

public class BundleException extends Exception {
    public BundleException(String message) {
        super(message);
    }
}
