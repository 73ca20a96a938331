/*
 * Stand-in for the host framework's OSGi API in the flavour the host app ships (not served by
 * any registry: the served org.osgi.core has no getAndroidContext, no Bundle.getName and no String
 * version).
 */
package org.osgi.framework;

import java.util.Dictionary;

public interface Bundle {
    int UNINSTALLED = 1;
    int INSTALLED = 2;
    int RESOLVED = 4;
    int STARTING = 8;
    int STOPPING = 16;
    int ACTIVE = 32;

    String getName();

    String getVersion();

    int getState();

    Dictionary getHeaders();

    void stop() throws BundleException;

    void uninstall() throws BundleException;
}
