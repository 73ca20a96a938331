/*
 * Stand-in for the host framework's OSGi API in the flavour the host app ships (not served by
 * any registry: the served org.osgi.core has no getAndroidContext, no Bundle.getName and no String
 * version).
 */
package org.osgi.framework;

import android.content.Context;

import java.util.Dictionary;

public interface BundleContext {
    Context getAndroidContext();

    void registerService(String clazz, Object service, Dictionary properties);

    ServiceReference[] getServiceReferences(String clazz, String filter);

    Object getService(ServiceReference reference);

    boolean ungetService(ServiceReference reference);

    Bundle[] getBundles();

    void addBundleListener(BundleListener listener);

    void removeBundleListener(BundleListener listener);
}
