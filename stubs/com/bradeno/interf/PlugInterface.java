/*
 * Stand-in for the host app's plug service interface (not served by any registry): the cloud plug
 * list, installs from the cloud or the host's own assets, and starting a plug.
 */
package com.bradeno.interf;

import java.util.List;
import java.util.Map;

public interface PlugInterface {
    enum PlugState {
        STATE_NONE, STATE_INSTALLED, STATE_RESOLVED, STATE_ACTIVE, STATE_LIMIT
    }

    enum InstallType {
        Cloud, Assets
    }

    class TfPlugInfo {
        public String plug_id;
        public String plug_name;
        public String version;
        public String installedVersion;
        public PlugState plugState;
        public String info;
        public String icon;
        public Map<String, String> para;
    }

    interface PlugQueryCallback {
        void onSuccess(List<TfPlugInfo> list);

        void onPlugExtra(String key, Map<String, String> map);

        void onFailed(String reason);
    }

    interface PluginInstallCallback {
        void onSuccess();

        void onDownloadProgress(long downloaded, long total);

        void onFailed(String message);
    }

    void queryPlugList(PlugQueryCallback callback);

    void installBundleNoCondition(InstallType type, String plugId, String plugName, PluginInstallCallback callback);

    void makeSurePluginStarted(String plugName);
}
