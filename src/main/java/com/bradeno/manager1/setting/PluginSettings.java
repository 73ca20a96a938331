/*
 * Keeps the displayed plug list in step with plug events and persists the per-plug state map to a
 * file. The constructor registers an EventBus listener that moves work to background threads. A
 * list update runs syncPlugList(), which uninstalls out-of-range plugs, auto-installs,
 * auto-starts, applies updates and publishes the list; a state update runs updatePlugState(); a
 * settings change rewrites the file. initSettingsFile() sets the file that reads and writes use,
 * so it must run first. Every install goes through PlugInstaller, which drops repeated requests
 * for the same plug.
 */
package com.bradeno.manager1.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bradeno.interf.PlugInterface;
import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager1.UpdateNoticeActivity;
import com.bradeno.manager1.bundle.TestBundle;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.event.EventType;
import com.bradeno.manager1.plug.PlugItem;
import com.bradeno.manager1.util.PluginManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class PluginSettings {

    private static String logTag = "PlugSetting";
    /**
     * Shared by both sync paths, so its duplicate-install guard covers every install this class
     * starts.
     */
    private PlugInstaller installer = new PlugInstaller();

    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is created when getInstance() first touches this class, and
         * class initialization guarantees that happens once.
         */
        static PluginSettings instance = new PluginSettings();

    }

    public static PluginSettings getInstance(){
        return SingletonHolder.instance;
    }

    private File mSettingFile = null;

    private PluginSettings(){
        // eventListener comes from a field initializer, and field initializers run before the
        // constructor body, so it is already set when registered here.
        EventBus.getInstance().addListener(eventListener);
    }

    public void initSettingsFile(Context context) {
        // The folder sits beside the cache directory in the app's data directory, giving
        // <data>/tfplug_setting/settings.
        String settingFolderPath = context.getCacheDir().getParent() + File.separator
                + "tfplug_setting" + File.separator;
        String filePath = settingFolderPath + "settings";


        File file = new File(filePath);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            boolean isSuc = parent.mkdirs();
            if (!isSuc) {
                Log.e(logTag, "mkdirs failed");
            }
        }

        // Set before the read and write below, since both use it.
        mSettingFile = file;

        // A new file is left empty; an existing one is loaded into PlugManager and then written
        // straight back.
        if (!file.exists()) {
            try {
                boolean isSuc = file.createNewFile();
                if (!isSuc) {
                    Log.e(logTag, "createNewFile failed");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //执行一次,初始化本地缓存对象
            readSettings();
            //下次启动,重写一遍
            writeSettings();
        }
    }

    //在子线程执行
    public synchronized void syncPlugList() {
        // Snapshot of the installed plugs, so iteration is unaffected by concurrent changes to
        // PlugManager's list.
        List<TfPlugInfo> copyInstalledList = new CopyOnWriteArrayList<>(PlugManager.getInstance().getInstalledPlugs());

        List<PlugItem> displayedPlugItems = new ArrayList<>();

        //检查插件自身的范围是否正确，如果不正确立即删除
        for (TfPlugInfo plugInfo : copyInstalledList) {
            PlugItem plugItem = new PlugItem(plugInfo);
            // Only plugs that are not new are checked. The first one out of range is uninstalled
            // and the method returns at once, so nothing else is synced and the list is not
            // republished in this call.
            if ((!plugItem.isNew()) && !plugItem.isWithinValidRange()) {
                //框架或客户端版本超过了插件范围
                plugItem.uninstall();
                return;
            }
        }

        for (TfPlugInfo plugInfo : copyInstalledList) {
            PlugItem plugItem = new PlugItem(plugInfo);

            // Showable plugs go to the displayed list, except the management plug, which is still
            // processed below for installs and updates.
            if(plugItem.isShowable()) {
                if (!plugItem.getPlugName().equals("管理插件")) {
                    displayedPlugItems.add(plugItem);
                }

                // A new plug is installed only when it is marked auto-install and is usable;
                // otherwise an installed auto-start plug is started only if it is pinned.
                if (plugItem.isNew() && plugItem.shouldAutoInstall()) {
                    if (plugItem.canUse()) {
                        installer.installPlug(plugInfo, false);
                    }
                } else if (plugItem.getPlugState() == PlugState.STATE_INSTALLED) {
                    if (plugItem.shouldAutoStart()) {
                        try {
                            if (plugItem.isPinned()) {
                                PluginManager.getPlugInterface().makeSurePluginStarted(plugInfo.plug_name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The management plug and forced updates install at once, forced ones after
                // stopping any running bundle of the same name. Pinned plugs handle non-forced
                // updates here. Unpinned non-forced updates are left to updatePlugState(), which
                // prompts when the plug becomes active.
                if (plugItem.hasUpdate()) {
                    //管理插件直接更新
                    if (TextUtils.equals("管理插件", plugItem.getPlugName())) {
                        installer.installPlug(plugInfo, true);
                    } else if (plugItem.isForceUpdate()) {
                        if (plugItem.isActive()) {
                            // Bundles are matched by name, so every bundle with that name is
                            // stopped before the install.
                            for (Bundle bundle : TestBundle.getBundleContext().getBundles()) {
                                if (TextUtils.equals(plugItem.getPlugName(), bundle.getName())) {
                                    try {
                                        bundle.stop();
                                    } catch (BundleException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        //直接安装
                        installer.installPlug(plugInfo, true);
                    } else if (plugItem.isPinned()) {

                        if (plugItem.isActive()) {
                            // For a non-forced update of a running plug, the install happens at
                            // once while the app is in the background or in its first minute.
                            // Otherwise the notice is shown, unless it is already pending.
                            if (PluginManager.isAppInBackground()) {
                                installer.installPlug(plugInfo, true);
                            } else {
                                if (!plugItem.isPending()) {
                                    //弹出更新公告
                                    UpdateNoticeActivity.launchUpdateNotice(plugItem);
                                }
                            }
                        } else {
                            //无需结束插件就可以安装
                            installer.installPlug(plugInfo, true);
                        }
                    }
                }
            } else {
                // Hidden plugs are never displayed or updated here; an installed one with
                // auto-start is started without any pinned check.
                if (plugInfo.plugState != null && plugInfo.plugState == PlugState.STATE_INSTALLED) {
                    if (plugItem.shouldAutoStart()) {
                        try {
                            PluginManager.getPlugInterface().makeSurePluginStarted(plugInfo.plug_name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Replaces PlugManager's list with the displayed items, then notifies listeners.
        PlugManager.getInstance().setPlugList(displayedPlugItems);

        EventBus.getInstance().postPlugEntitiesUpdated();
    }

    public synchronized void updatePlugState(TfPlugInfo plugInfo) {
        // Works on a copy and sets the copy back, so anyone holding the old list does not see it
        // change.
        List<PlugItem> copyPlugList = new ArrayList<>(PlugManager.getInstance().getPlugList());
        boolean resetPlugList = false;
        for (Iterator<PlugItem> iterator = copyPlugList.iterator(); iterator.hasNext(); ) {
            PlugItem origPlugItem = iterator.next();
            // Every item with the same id is handled and removed, and one fresh PlugItem built
            // from plugInfo is appended afterwards, so duplicates collapse to one and the plug
            // moves to the end. With no match the list is set back unchanged but still
            // republished.
            if (origPlugItem.getPlugId().equals(plugInfo.plug_id)) {
                if (!origPlugItem.isPinned()) {
                    if (origPlugItem.hasUpdate() && (plugInfo.plugState == PlugState.STATE_ACTIVE)) {
                        //弹出更新窗口
                        final PlugItem item = origPlugItem;
                        // This runs on a background thread via runAsync, so the activity launch is
                        // posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                UpdateNoticeActivity.launchUpdate(item);
                            }
                        });
                    }
                } else if (origPlugItem.hasUpdate() && origPlugItem.isForceUpdate() && (plugInfo.plugState == PlugState.STATE_ACTIVE)) {
                    // For a pinned plug with a forced update that has just become active, each
                    // bundle of that name gets a toast, the install is started, and the bundle is
                    // then stopped.
                    for (Bundle bundle : TestBundle.getBundleContext().getBundles()) {
                        if (TextUtils.equals(origPlugItem.getPlugName(), bundle.getName())) {
                            PluginManager.showToast(origPlugItem.getDisplayName() + "正在更新!");
                            installer.installPlug(plugInfo, true);
                            try {
                                bundle.stop();
                            } catch (BundleException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                iterator.remove();
                resetPlugList = true;
            }
        }

        if (resetPlugList) {
            copyPlugList.add(new PlugItem(plugInfo));
        }

        PlugManager.getInstance().setPlugList(copyPlugList);

        EventBus.getInstance().postPlugEntitiesUpdated();
    }


    /**
     * Each event's work is handed to PluginManager.runAsync under a task name, so the bus caller
     * is not blocked; for state updates, data is the TfPlugInfo.
     */
    EventBus.EventBusListener eventListener = new EventBus.EventBusListener() {
        @Override
        public void onEvent(EventType eventType, final Object data) {
            switch (eventType) {
                case EVENT_TYPE_PLUG_LIST_UPDATED: {
                    PluginManager.runAsync("dealWithPlugInfo", new Runnable() {
                        @Override
                        public void run() {
                            syncPlugList();
                        }
                    });
                }
                break;

                case EVENT_TYPE_PLUG_STATE_UPDATED: {
                    PluginManager.runAsync("updateState", new Runnable() {
                        @Override
                        public void run() {
                            updatePlugState((TfPlugInfo) data);
                        }
                    });
                }
                break;

                case EVENT_TYPE_USER_SETTING_CHANGED: {
                    //保存设置,允许失败
                    PluginManager.runAsync("saveSetting", new Runnable() {
                        @Override
                        public void run() {
                            writeSettings();
                        }
                    });
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * A plug counts as enabled unless its stored state is STATE_RESOLVED or STATE_LIMIT; a missing
     * id, a missing entry or an empty state all mean enabled. A state string that names no
     * PlugState constant makes valueOf throw IllegalArgumentException.
     */
    public boolean isPlugEnabled(TfPlugInfo plugInfo) {
        ConcurrentHashMap<String,Map<String,String>> mPlugStates = PlugManager.getInstance().getPlugStates();
        if (TextUtils.isEmpty(plugInfo.plug_id) || !mPlugStates.containsKey(plugInfo.plug_id)) {
            return true;
        } else {
            String plugState = mPlugStates.get(plugInfo.plug_id).get("state");
            if (TextUtils.isEmpty(plugState)) {
                return true;
            } else {
                PlugState state = PlugState.valueOf(plugState);
                switch (state) {
                    case STATE_NONE:
                    case STATE_ACTIVE:
                    case STATE_INSTALLED:
                        return true;
                    case STATE_RESOLVED:
                    case STATE_LIMIT:
                        return false;
                    default:
                        return true;
                }
            }
        }
    }

    /**
     * Reads one object and installs it as PlugManager's state map only if it is a
     * ConcurrentHashMap. Anything else, an empty file (where the ObjectInputStream constructor
     * throws EOFException) or any other read error leaves the current states unchanged, since
     * every exception is swallowed.
     */
    private synchronized void readSettings() {
        //读取plugstate
        try {
            FileInputStream fis = new FileInputStream(mSettingFile);
            try {
                BufferedInputStream bis = new BufferedInputStream(fis);
                ObjectInputStream ois = new ObjectInputStream(bis);

                Object obj = ois.readObject();
                if (obj instanceof ConcurrentHashMap) {
                    ConcurrentHashMap<String,Map<String,String>> tmpSettings = (ConcurrentHashMap<String,Map<String,String>>) obj;

                    PlugManager.getInstance().setPlugStates(tmpSettings);
                }
            } finally {
                // Closing the file stream is enough here; the buffered and object streams only
                // wrap it for reading.
                fis.close();
            }
        } catch (FileNotFoundException e) {
        } catch (OptionalDataException e) {
        } catch (StreamCorruptedException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Overwrites the file with the serialized current state map; errors are only printed. It is
     * synchronized like readSettings, so a read and a write never overlap.
     */
    private synchronized void writeSettings() {
        //保存plugstate
        try {
            FileOutputStream fos = new FileOutputStream(mSettingFile);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(PlugManager.getInstance().getPlugStates());
                // flush() pushes the object stream and its buffer into the file before fos is
                // closed; closing fos alone would drop the buffered bytes.
                oos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops repeated install requests per plug name. installTimes holds 0 while an install is in
     * flight and the finish time once a callback reports success or failure; a name with no entry,
     * or whose last install finished at least a second ago, may install again.
     */
    private static class PlugInstaller {
        private Map<String, Long> installTimes = new ConcurrentHashMap<>();

        public synchronized void installPlug(final TfPlugInfo info, boolean isUpdate) {
            if (this.installTimes.containsKey(info.plug_name)) {
                Long time = installTimes.get(info.plug_name);
                Long now = System.currentTimeMillis();

                // Unboxes the stored Long; 0 means an install for this name is still running.
                if (time == 0) {
                    Log.e(logTag, "打点: 重复安装"+info.plug_name);
                    return;
                }

                // Absolute distance between now and the finish time: finished at 5000 and called
                // at 5600 gives 600, which is refused, while a call at 6200 gives 1200, which is
                // allowed.
                long interval = Math.max(time, now) - Math.min(time, now);

                if (interval < 1000) {
                    Log.e(logTag, "打点: 1秒内重复安装"+info.plug_name);
                    return;
                }
            }

            Log.e(logTag, "打点: 安装"+info.plug_name);

            // Marks the install as in flight before starting it, so calls arriving before a
            // callback are refused.
            installTimes.put(info.plug_name, 0l);

            try {
                PluginManager.getPlugInterface().installBundleNoCondition(PlugInterface.InstallType.Cloud,
                        info.plug_id, info.plug_name, new PlugInterface.PluginInstallCallback() {

                            @Override
                            public void onSuccess() {
                                Log.e(logTag, "打点: 安装成功"+info.plug_name);
                                // Records the finish time, which starts the one-second window;
                                // installTimes is a ConcurrentHashMap, so this write needs no lock
                                // on the installer.
                                installTimes.put(info.plug_name, System.currentTimeMillis());
                            }

                            @Override
                            public void onDownloadProgress(long downloaded, long total) {

                            }

                            @Override
                            public void onFailed(String message) {
                                Log.e(logTag, "打点: 安装失败"+info.plug_name);
                                // A failure starts the same one-second window as a success.
                                installTimes.put(info.plug_name, System.currentTimeMillis());
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // If starting the install throws, the in-flight mark is removed so that the next
                // request is not refused.
                this.installTimes.remove(info.plug_name);

                Log.e(logTag, "打点: 安装异常"+info.plug_name);
            }

        }
    }


}
