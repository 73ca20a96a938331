/*
 * Stand-in for the host framework's service agent (not served by any registry): finds a service
 * registered in the bundle context under the given class and filter.
 */
package org.apkplug.Bundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OSGIServiceAgent {
    public static final int real_time = 0;

    private final BundleContext context;
    private final Class cls;
    private final String filter;

    public OSGIServiceAgent(BundleContext context, Class cls, String filter, int mode) {
        this.context = context;
        this.cls = cls;
        this.filter = filter;
    }

    public Object getService() {
        ServiceReference[] references = context.getServiceReferences(cls.getName(), filter);
        return references.length > 0 ? context.getService(references[0]) : null;
    }
}
