/*
 * Stand-in for the host framework's OSGi API in the flavour the host app ships (not served by
 * any registry: the served org.osgi.core has no getAndroidContext, no Bundle.getName and no String
 * version).
 */
package org.osgi.framework;

public class BundleEvent {
    public static final int INSTALLED = 1;
    public static final int STARTED = 2;
    public static final int STOPPED = 4;
    public static final int UPDATED = 8;
    public static final int UNINSTALLED = 16;

    private final int type;
    private final Bundle bundle;

    public BundleEvent(int type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public int getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
