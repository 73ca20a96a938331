/*
 * Process-wide holder of plugin state, shared through one lazily created singleton. It holds the
 * current plugin list and the selected plugin, per-plugin settings keyed by plug_id, the installed
 * plugins, and a list of plugins waiting for install or uninstall. Setters that change what the UI
 * shows update their field before posting an EventBus notification, so listeners read the new
 * value. The plugin and installed lists are handed out as copies, but getPlugStates returns the
 * live map.
 */
package com.bradeno.manager1.core;

import android.text.TextUtils;

import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.plug.PlugItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 插件管理类
 */
public class PlugManager {
    private boolean syncEnabled = false;

    private List<PlugItem> plugList = new ArrayList<>();
    private PlugItem selectedPlug;

    /**
     * Maps plug_id to a small map of settings; this class writes only the keys "state" and
     * "update", both as strings.
     */
    private ConcurrentHashMap<String, Map<String, String>> plugStates = new ConcurrentHashMap<>();
    private List<TfPlugInfo> installedPlugs = new ArrayList<>();
    private List<TfPlugInfo> pendingPlugs = new ArrayList<>();

    private PlugManager() {
    }

    /**
     * 单例对象
     */
    private static class SingletonHolder {
        /**
         * JVM class initialization runs this once, on the first getInstance call.
         */
        static PlugManager instance = new PlugManager();
    }

    /**
     * Returns the {@link PlugManager} instance.
     */
    public static PlugManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 设置开关状态的同时发送开关状态改变通知
     */
    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
        // Only turning sync on posts an event; turning it off is silent.
        if (this.syncEnabled) {
            EventBus.getInstance().postWifiStateUpdated();
        }
    }

    public PlugItem getSelectedPlug() {
        return selectedPlug;
    }

    public void setSelectedPlug(PlugItem selectedPlug) {
        this.selectedPlug = selectedPlug;
    }

    public List<PlugItem> getPlugList() {
        // Callers get a snapshot copy, empty while no list is set, so iterating it is not affected
        // by a later setPlugList.
        return plugList == null ? new CopyOnWriteArrayList<PlugItem>() : new CopyOnWriteArrayList<>(plugList);//返回安装的插件列表
    }

    public void setPlugList(List<PlugItem> plugList) {
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // through.
        this.plugList = plugList;
        //同时update plugList ,update 当前插件信息引用
        if (this.plugList == null || selectedPlug == null) {
            return;
        }
        // selectedPlug is re-pointed to the matching item in the new list only when its state
        // differs, and the loop then posts one event and stops. For example, if the selected plug
        // was installed and the new list has it uninstalled, selectedPlug becomes the new item. If
        // the states are equal, selectedPlug keeps the old object.
        for (PlugItem plugItem : plugList) {
            if (selectedPlug.isSamePlug(plugItem)) {
                if (selectedPlug.getPlugState() != plugItem.getPlugState()) {
                    selectedPlug = plugItem;
                    EventBus.getInstance().postCurPlugEntitiesUpdated();//当插件安装或卸载时需要更新item
                    break;
                }
            }
        }
    }

    public List<TfPlugInfo> getInstalledPlugs() {
        return new CopyOnWriteArrayList<>(installedPlugs);//返回安装的插件列表
    }

    public void setInstalledPlugs(List<TfPlugInfo> installedPlugs) {
        this.installedPlugs = installedPlugs;
    }

    public ConcurrentHashMap<String, Map<String, String>> getPlugStates() {
        return plugStates;
    }

    public void setPlugStates(ConcurrentHashMap<String, Map<String, String>> plugStates) {
        this.plugStates = plugStates;
    }

    public void setPlugState(TfPlugInfo info, PlugState state) {
        // A plugin without an id gets no settings entry and triggers no event.
        if (TextUtils.isEmpty(info.plug_id)) {
            return;
        }

        if (!plugStates.containsKey(info.plug_id)) {//plugstates 中不包含插件Id、自己创建
            plugStates.put(info.plug_id, new HashMap<String, String>());
        }
        plugStates.get(info.plug_id).put("state", state.toString());
        EventBus.getInstance().postUserSettingChanged();
    }

    public boolean isUpdateEnabled(TfPlugInfo info) {
        if (TextUtils.isEmpty(info.plug_id)) {
            // With no id there is no setting to look up, so updates count as enabled.
            return true;
        }
        //获取该插件是否更新的信息
        boolean defaultUpdate = new PlugItem(info).shouldAutoUpdate();
        // A stored value wins over the plugin's own default. Boolean.parseBoolean gives true only
        // for "true" in any letter case, so "TRUE" gives true and "yes" gives false.
        return plugStates.containsKey(info.plug_id)//查找plugStates是否包含该插件信息
                && plugStates.get(info.plug_id).containsKey("update") ?
                //如果$plug_id 找到了<$key , $value>pair ,且$key = update， 则返回$value 的bool 值
                Boolean.parseBoolean(plugStates.get(info.plug_id).get("update")) : defaultUpdate;
    }

    public void setUpdateEnabled(TfPlugInfo info, boolean update) {
        if (TextUtils.isEmpty(info.plug_id)) {
            return;
        }

        if (!plugStates.containsKey(info.plug_id)) {
            plugStates.put(info.plug_id, new HashMap<String, String>());
        }
        plugStates.get(info.plug_id).put("update", String.valueOf(update));//设置是否update
        EventBus.getInstance().postUserSettingChanged();//发送user setting changed事件
    }

    public void addPendingPlug(TfPlugInfo info) {//添加等待安装插件列表
        if (TextUtils.isEmpty(info.plug_id)) {
            return;
        }

        // Every entry with the same id is dropped before appending, which keeps at most one entry
        // per plug_id, with the newest info at the end of the list.
        Iterator<TfPlugInfo> iter = pendingPlugs.iterator();//从插件列表中删除
        while (iter.hasNext()) {
            TfPlugInfo item = iter.next();
            if (TextUtils.equals(item.plug_id, info.plug_id)) {
                iter.remove();
            }
        }
        pendingPlugs.add(info);

    }

    public void removePendingPlug(TfPlugInfo info) {
        if (TextUtils.isEmpty(info.plug_id)) {
            return;
        }

        Iterator<TfPlugInfo> iter = pendingPlugs.iterator();
        while (iter.hasNext()) {
            TfPlugInfo item = iter.next();
            if (TextUtils.equals(item.plug_id, info.plug_id)) {
                iter.remove();
            }
        }
    }

    public boolean isPendingPlug(TfPlugInfo info) {//安装或卸载等待列表中是否包含某个插件
        boolean pending = false;
        if (TextUtils.isEmpty(info.plug_id)) {
            return pending;
        }

        // Scans the whole list, and any entry whose id matches under TextUtils.equals makes the
        // result true.
        for (TfPlugInfo item : pendingPlugs) {
            if (TextUtils.equals(item.plug_id, info.plug_id)) {
                pending = true;
            }
        }
        return pending;
    }
}
