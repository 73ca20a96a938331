/*
 * Static helpers a plugin uses inside its host: OSGi service lookup through TestBundle's bundle
 * context, host version detection, dotted-version comparison, and host, setting and foreground
 * checks. loadHostVersion fills the shared hostVersion field that isHostSupported reads, so it
 * should run first, since the empty initial value fails every check. A class-load timestamp holds
 * back toasts and the background check for one minute.
 */
package com.bradeno.manager1.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bradeno.interf.CommonInterface;
import com.bradeno.interf.PlugInterface;
import com.bradeno.manager1.bundle.TestBundle;

import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apkplug.Bundle.OSGIServiceAgent;
import org.osgi.framework.ServiceReference;

public class PluginManager {
    /**
     * Shared by every runAsync call, so at most three tasks run at once and the rest wait in the
     * queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    private static Comparator<String> versionComparator = new Comparator<String>() {

        @Override
        public int compare(String s, String s2) {
            return compareNumeric(s, s2);
        }

        // Compares one segment as integers, so "10" ranks above "9"; if either side fails to
        // parse, the segments count as equal (0).
        public int compareNumeric(String v1, String v2) {
            int result = 0;
            try {
                Integer a = Integer.valueOf(v1);
                Integer b = Integer.valueOf(v2);
                result = a.compareTo(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    /**
     * Set when the class is initialized; marks the start of the one-minute quiet period.
     */
    private static long startTime = new Date().getTime();
    private static String TAG = "管理插件";

    public static String hostVersion = "";


    public static PlugInterface getPlugInterface() throws Exception {
        OSGIServiceAgent agent = new OSGIServiceAgent(TestBundle.getBundleContext(), PlugInterface.class, null, OSGIServiceAgent.real_time);
        PlugInterface plugInterface = (PlugInterface) agent.getService();
        return plugInterface;
    }

    /**
     * Joins every entry as key=value with commas inside one pair of parentheses, so
     * {serviceName=lujing} gives "(serviceName=lujing)" and an empty table gives "()". Hashtable
     * iteration order decides the order of several entries.
     */
    public static String buildFilter(Hashtable<String, String> data) {
        StringBuilder filter = new StringBuilder("(");
        for (String p : data.keySet()) {
            if (filter.length() > 1)
                filter.append(",");
            filter.append(p + "=");
            filter.append(data.get(p));
        }
        filter.append(")");
        return filter.toString();
    }

    //查找某个服务
    public static Object getService(Class cls, Hashtable<String, String> serviceArgument) throws Exception {
        ServiceReference[] serviceReferences = TestBundle.getBundleContext().getServiceReferences(cls.getName(), PluginManager.buildFilter(serviceArgument));
        Object service = null;
        if (serviceReferences != null && serviceReferences.length > 0) {
            // Only the first matching reference is used, and the service is released right after
            // it is fetched; the result is null when nothing matches.
            service = TestBundle.getBundleContext().getService(serviceReferences[0]);
            TestBundle.getBundleContext().ungetService(serviceReferences[0]);
        }
        return service;
    }

    public static void loadHostVersion(final Context context) {
        // Starts from a built-in default, lower for three listed package names, so a value exists
        // even if the host service below cannot be reached.
        hostVersion = "2.1.9";
        if (TextUtils.equals("tf56.tradedriver.test", context.getPackageName())
                || TextUtils.equals("com.bradeno56.project.uc", context.getPackageName())
                || TextUtils.equals("com.bradeno56.project.uc.demo", context.getPackageName())) {
            hostVersion = "1.6.9";
        }
        try {
            // Probes for the interface class first; if it cannot be loaded, the defaults stay and
            // the error is caught below.
            Class.forName("com.bradeno.interf.CommonInterface");

            Hashtable<String, String> serviceArgument = new Hashtable<>();
            serviceArgument.put("serviceName", "lujing");
            try {
                // A null lookup result makes the next call throw, which the inner catch absorbs,
                // leaving the default version.
                CommonInterface commonInterface = (CommonInterface) PluginManager.getService(CommonInterface.class, serviceArgument);
                commonInterface.call("lujing",
                        "getVersionName",
                        null,
                        new CommonInterface.Callback() {
                            @Override
                            public void callback(boolean isSuccess, String callback, String error) {
                                if (isSuccess) {
                                    hostVersion = callback;
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {

        }
        Log.e(TAG, "获得宿主版本:" + hostVersion);
    }

    //当前版本是否大于等于
    public static boolean isVersionAtLeast(String currentVersion, String atLeastVersion) {
        boolean isVersionAtLeast = false;
        // A null or empty version on either side gives false.
        if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(atLeastVersion)) {
            boolean isVersionLessThan = false;
            boolean isVersionGreaterThan = false;
            // If either version has no dot, no segment is compared and the result is true.
            if (currentVersion.contains(".")) {
                String ver[] = currentVersion.split("\\.");
                if (!TextUtils.isEmpty(atLeastVersion) && atLeastVersion.contains(".")) {
                    String dependency[] = atLeastVersion.split("\\.");
                    // Only as many segments as the shorter version has are compared: "2.1.9"
                    // against "2.0.0" stops at 1 > 0 and gives true, while "1.6.9" stops at 1 < 2
                    // and gives false.
                    int length = ver.length > dependency.length ? dependency.length : ver.length;
                    int result = 0;
                    for (int ii = 0; ii < length; ii++) {
                        result = versionComparator.compare(ver[ii], dependency[ii]);
                        if (result < 0) {
                            isVersionLessThan = true;
                            break;
                        } else if (result > 0) {
                            isVersionGreaterThan = true;
                            break;
                        }
                    }
                    // When all compared segments are equal, the version with fewer parts counts as
                    // lower: "2.1" against "2.1.0" gives false.
                    if (!isVersionGreaterThan && result == 0) {
                        if (ver.length < dependency.length) {
                            isVersionLessThan = true;
                        }
                    }
                }
            }
            if (isVersionLessThan) {
                isVersionAtLeast = false;
            } else {
                isVersionAtLeast = true;
            }
        }
        return isVersionAtLeast;

    }

    public static boolean isHostSupported(Context context) {
        // Each package-name group has its own minimum: 2.0.0 for the first three names and 3.0.0
        // for the second three, and any other package is unsupported.
        return (isVersionAtLeast(hostVersion, "2.0.0")
                && (TextUtils.equals("tf56.tradedriver.test", context.getPackageName())
                || TextUtils.equals("com.bradeno56.project.uc", context.getPackageName())
                || TextUtils.equals("com.bradeno56.project.uc.demo", context.getPackageName()))
                || (isVersionAtLeast(hostVersion, "3.0.0") && (TextUtils.equals("tf56.tradeowner.test", context.getPackageName())
                || TextUtils.equals("com.galdezo.chlogistics.phone", context.getPackageName())
                || TextUtils.equals("com.galdezo.chlogistics.phone.demo", context.getPackageName()))));
    }


    public static boolean isSettingEquals(String key, String value) {
        SharedPreferences sp = TestBundle.getBundleContext().getAndroidContext().getSharedPreferences("saveDataGrobal", Context.MODE_PRIVATE);
        // A missing key reads as null, which matches only a null value.
        String setting = sp.getString(key, null);
        return TextUtils.equals(setting, value);
    }

    public static void runAsync(String name, Runnable runnable) {
        executor.submit(runnable);
    }

    //启动一分钟内、或当前进程不在前台运行时返回true
    public static boolean isAppInBackground() {
        // Gives true during the first minute without querying processes; after that it gives false
        // only when a process named after this package runs at foreground importance, and true
        // otherwise, even when no such process is listed.
        boolean appInForeground = true;
        if (Math.abs(new Date().getTime() - startTime) >= 60 * 1000) {
            appInForeground = true;

            ActivityManager am = (ActivityManager) TestBundle.getBundleContext().getAndroidContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(TestBundle.getBundleContext().getAndroidContext().getPackageName())) {
                    appInForeground = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    if (appInForeground) {
                        Log.i("前台", appProcess.processName);
                        return false;
                    } else {
                        Log.i("后台", appProcess.processName);
                        return true;
                    }
                }
            }
        }
        return appInForeground;
    }

    public static void showToast(final String message) {
        // Toasts are dropped during the first minute; later ones are posted to the main looper,
        // because a Toast must be shown on the UI thread.
        if (Math.abs(new Date().getTime() - startTime) >= 60 * 1000) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TestBundle.getBundleContext().getAndroidContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
