/*
 * Stand-in for the host app's plug service and its "lujing" common service (the host is not part
 * of this project). The host's cloud plug list, the bundles it has installed and the copies it
 * ships in its assets are read from a JSON data file (stubs/plugs.json) at each call.
 */
package host;

import android.content.Context;

import com.bradeno.interf.CommonInterface;
import com.bradeno.interf.PlugInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

public class HostPlugService implements PlugInterface, CommonInterface {
    private final HostFramework framework;
    private final File dataFile;

    public HostPlugService(HostFramework framework, File dataFile) {
        this.framework = framework;
        this.dataFile = dataFile;
    }

    /**
     * Starts the host: a framework over the context with the data file's installed bundles, the
     * plug service, and the common service under serviceName=lujing.
     */
    public static HostFramework boot(Context context, File dataFile) throws Exception {
        HostFramework framework = new HostFramework(context);
        HostPlugService host = new HostPlugService(framework, dataFile);
        JSONArray installed = host.data().getJSONArray("installed");
        for (int i = 0; i < installed.length(); i++) {
            JSONObject item = installed.getJSONObject(i);
            HostFramework.HostBundle bundle = framework.install(item.getString("plug_name"),
                    item.getString("version"), item.getString("plug_id"));
            if ("ACTIVE".equals(item.optString("state"))) {
                bundle.start();
            }
        }
        framework.registerService(PlugInterface.class.getName(), host, null);
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("serviceName", "lujing");
        framework.registerService(CommonInterface.class.getName(), host, properties);
        return framework;
    }

    private JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public void queryPlugList(PlugQueryCallback callback) {
        List<TfPlugInfo> list = new ArrayList<>();
        try {
            JSONArray cloud = data().getJSONArray("cloud");
            for (int i = 0; i < cloud.length(); i++) {
                list.add(toInfo(cloud.getJSONObject(i)));
            }
        } catch (Exception e) {
            callback.onFailed(e.toString());
            return;
        }
        callback.onSuccess(list);
    }

    private TfPlugInfo toInfo(JSONObject item) {
        TfPlugInfo info = new TfPlugInfo();
        info.plug_id = item.optString("plug_id", null);
        info.plug_name = item.optString("plug_name", null);
        info.version = item.optString("version", null);
        info.info = item.optString("info", null);
        info.icon = item.optString("icon", null);
        if (info.icon != null && !info.icon.contains("://") && !new File(info.icon).isAbsolute()) {
            info.icon = new File(dataFile.getParentFile(), info.icon).getAbsolutePath();
        }
        JSONObject para = item.optJSONObject("para");
        if (para != null) {
            info.para = new HashMap<>();
            for (Iterator<String> keys = para.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.para.put(key, para.optString(key));
            }
        }
        return info;
    }

    /** Cloud takes the cloud entry of that name (and id, when given); Assets the host's own copy. */
    @Override
    public void installBundleNoCondition(InstallType type, String plugId, String plugName, PluginInstallCallback callback) {
        JSONObject found = null;
        try {
            JSONArray source = data().getJSONArray(type == InstallType.Cloud ? "cloud" : "assets");
            for (int i = 0; i < source.length() && found == null; i++) {
                JSONObject item = source.getJSONObject(i);
                boolean sameId = plugId == null || plugId.isEmpty() || plugId.equals(item.optString("plug_id"));
                if (item.optString("plug_name").equals(plugName) && sameId) {
                    found = item;
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailed(e.toString());
            }
            return;
        }
        if (found == null) {
            if (callback != null) {
                callback.onFailed("没有可安装的" + plugName + " (" + type + ")");
            }
            return;
        }
        framework.install(plugName, found.optString("version"), found.optString("plug_id"));
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void makeSurePluginStarted(String plugName) {
        for (Bundle bundle : framework.getBundles()) {
            if (bundle.getName().equals(plugName)) {
                ((HostFramework.HostBundle) bundle).start();
            }
        }
    }

    @Override
    public void call(String serviceName, String method, String para, Callback callback) {
        try {
            if ("getVersionName".equals(method)) {
                callback.callback(true, data().getString("host_version"), null);
                return;
            }
        } catch (Exception e) {
            callback.callback(false, null, e.toString());
            return;
        }
        callback.callback(false, null, "unknown method " + method);
    }
}
