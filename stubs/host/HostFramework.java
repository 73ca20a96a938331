/*
 * Stand-in for the host app's plug-in framework (the host is not part of this project): a bundle
 * context over the Android application context that holds the bundles, tells bundle listeners of
 * their changes and keeps a service registry searched by "(key=value,...)" filters.
 */
package host;

import android.content.Context;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;

public class HostFramework implements BundleContext {
    private final Context androidContext;
    private final List<HostBundle> bundles = new CopyOnWriteArrayList<>();
    private final List<BundleListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Registration> services = new CopyOnWriteArrayList<>();

    public HostFramework(Context androidContext) {
        this.androidContext = androidContext;
    }

    @Override
    public Context getAndroidContext() {
        return androidContext;
    }

    @Override
    public void registerService(String clazz, Object service, Dictionary properties) {
        services.add(new Registration(clazz, service, properties == null ? new Hashtable() : properties));
    }

    @Override
    public ServiceReference[] getServiceReferences(String clazz, String filter) {
        List<ServiceReference> found = new ArrayList<>();
        for (Registration registration : services) {
            if (registration.clazz.equals(clazz) && registration.matches(filter)) {
                found.add(registration);
            }
        }
        return found.toArray(new ServiceReference[0]);
    }

    @Override
    public Object getService(ServiceReference reference) {
        return ((Registration) reference).service;
    }

    @Override
    public boolean ungetService(ServiceReference reference) {
        return services.contains(reference);
    }

    @Override
    public Bundle[] getBundles() {
        return bundles.toArray(new Bundle[0]);
    }

    @Override
    public void addBundleListener(BundleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Installs a new bundle, or updates the one of that name to the given version and id; either
     * way the bundle is left installed, not started.
     */
    public HostBundle install(String name, String version, String plugId) {
        for (HostBundle bundle : bundles) {
            if (bundle.name.equals(name)) {
                bundle.version = version;
                bundle.headers.put("plug_id", plugId);
                bundle.state = Bundle.INSTALLED;
                fire(BundleEvent.UPDATED, bundle);
                return bundle;
            }
        }
        HostBundle bundle = new HostBundle(name, version, plugId);
        bundles.add(bundle);
        fire(BundleEvent.INSTALLED, bundle);
        return bundle;
    }

    private void fire(int type, Bundle bundle) {
        BundleEvent event = new BundleEvent(type, bundle);
        // Listeners run at once on the calling thread, whereas an OSGi framework delivers
        // BundleEvents to plain BundleListeners asynchronously.
        for (BundleListener listener : listeners) {
            listener.bundleChanged(event);
        }
    }

    public class HostBundle implements Bundle {
        private final String name;
        private String version;
        private int state = Bundle.INSTALLED;
        private final Hashtable<String, String> headers = new Hashtable<>();

        HostBundle(String name, String version, String plugId) {
            this.name = name;
            this.version = version;
            headers.put("plug_id", plugId);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public Dictionary getHeaders() {
            return headers;
        }

        public void start() {
            if (state != Bundle.ACTIVE) {
                state = Bundle.ACTIVE;
                fire(BundleEvent.STARTED, this);
            }
        }

        @Override
        public void stop() throws BundleException {
            if (state == Bundle.UNINSTALLED) {
                throw new BundleException(name + " is uninstalled");
            }
            if (state == Bundle.ACTIVE) {
                state = Bundle.RESOLVED;
                fire(BundleEvent.STOPPED, this);
            }
        }

        @Override
        public void uninstall() throws BundleException {
            if (!bundles.remove(this)) {
                throw new BundleException(name + " is uninstalled");
            }
            state = Bundle.UNINSTALLED;
            fire(BundleEvent.UNINSTALLED, this);
        }
    }

    private static class Registration implements ServiceReference {
        final String clazz;
        final Object service;
        final Dictionary properties;

        Registration(String clazz, Object service, Dictionary properties) {
            this.clazz = clazz;
            this.service = service;
            this.properties = properties;
        }

        /** A null filter matches all; "(a=1,b=2)" needs every pair among the properties. */
        boolean matches(String filter) {
            if (filter == null) {
                return true;
            }
            String body = filter.trim().replaceAll("^\\(|\\)$", "");
            for (String pair : body.split(",")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length < 2 || !keyValue[1].equals(String.valueOf(properties.get(keyValue[0])))) {
                    return false;
                }
            }
            return true;
        }
    }
}
