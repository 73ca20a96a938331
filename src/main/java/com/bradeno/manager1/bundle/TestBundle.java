/*
 * OSGi bundle activator for the manager plugin. On start it keeps the framework's BundleContext in
 * a static field, registers an Impl object as a service under the Interface class name, and then
 * starts the event-package PlugManager singleton. On stop it stops that same singleton. Other code
 * in the bundle reads the stored context through getBundleContext.
 */
package com.bradeno.manager1.bundle;

import android.util.Log;

import com.bradeno.interf.Interface;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.impl.Impl;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TestBundle implements BundleActivator {
    private static String tag = TestBundle.class.getSimpleName();

    private static BundleContext bundleContext = null;

    private static com.bradeno.manager1.setting.PluginSettings pluginSettings = null;
    private static com.bradeno.manager1.event.PlugManager bundleManager = null;
    private static PlugManager plugManager = PlugManager.getInstance();

    /**
     * One instance per activator, created with it and registered during start.
     */
    private Impl service = new Impl();//加入的服务

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        TestBundle.bundleContext = bundleContext;

        Log.e(tag, "管理插件起来了");
        // The service is registered before event.PlugManager starts, and this relies on the
        // bundleContext field being assigned first.
        registerService();

        com.bradeno.manager1.event.PlugManager.getInstance().start();

        bundleManager = com.bradeno.manager1.event.PlugManager.getInstance();

        pluginSettings = com.bradeno.manager1.setting.PluginSettings.getInstance();
    }

    @Override
    public void stop(BundleContext bundleContext) {
        Log.e(tag, "管理插件已停止");
        com.bradeno.manager1.event.PlugManager.getInstance().stop();
    }

    private void registerService() {
        Dictionary properties = new Hashtable();
        //将业务和插件进行关联
        properties.put("serviceName", "manager");
        bundleContext.registerService(Interface.class.getName(), service, properties);
    }

    /**
     * Returns null until start has run.
     */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }
}
