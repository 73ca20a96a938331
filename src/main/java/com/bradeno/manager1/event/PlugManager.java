/*
 * Singleton that keeps core.PlugManager's plug list in step with the OSGi bundles actually
 * installed and the list the plug interface returns. start() must run first: it registers the
 * bundle listener, initializes PluginSettings, requests the first list, loads the host version and
 * registers a connectivity receiver. Bundle install, uninstall and update events, and Wi-Fi events
 * from EventBus, trigger a fresh query; its result is merged with the current bundles and stored.
 * Bundle start and stop events instead update matching entries in place, and each change is
 * announced through EventBus.
 */
package com.bradeno.manager1.event;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bradeno.interf.PlugInterface.PlugQueryCallback;
import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager1.bundle.TestBundle;
import com.bradeno.manager1.event.EventBus.EventBusListener;
import com.bradeno.manager1.setting.PluginSettings;
import com.bradeno.manager1.util.PluginManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class PlugManager {
	/**
	 * Guards against overlapping queries. It is set before the request and cleared in the success
	 * or failure callback, or when the request throws, so calls made in between are dropped.
	 */
	private boolean querying = false;
	
	private PluginSettings pluginSettings = null;
	private NetworkReceiver networkReceiver = new NetworkReceiver();
	/**
	 * Registered with EventBus in the constructor; a Wi-Fi state event re-queries the plug list.
	 */
	EventBusListener eventListener = new EventBusListener() {
		@Override
		public void onEvent(EventType eventType, Object obj) {
			switch (eventType) {
			case EVENT_TYPE_WIFI_STATE_UPDATED:
				EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
				break;
			default:
				break;
			}
		}
	};
	
	private static class PlugManagerHolder {
		static PlugManager instance = new PlugManager();
	}
	
	public static PlugManager getInstance() {
		return PlugManagerHolder.instance;
	}
	
	public void start() {
		TestBundle.getBundleContext().addBundleListener(bundleListener);
		
		pluginSettings = PluginSettings.getInstance();
		pluginSettings.initSettingsFile(TestBundle.getBundleContext().getAndroidContext());
		
		EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
		PluginManager.loadHostVersion(TestBundle.getBundleContext().getAndroidContext());
		
		TestBundle.getBundleContext().getAndroidContext().registerReceiver(networkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public boolean hasNewerVersion(TfPlugInfo tfPlugInfo) {
		boolean res = false;
		
		// Looks up stored entries by plug_id and compares that entry's installedVersion with its
		// own version, not the argument's fields. Both values need a dot, and parts are compared
		// numerically. Equal shared parts with fewer installed parts count as older, so 1.2
		// against 1.2.1 reports newer, while 1.10 against 1.9 does not.
		for (TfPlugInfo pi : com.bradeno.manager1.core.PlugManager.getInstance().getInstalledPlugs()) {
			if (pi.plug_id != null && pi.plug_id.equals(tfPlugInfo.plug_id)) {
				if (!TextUtils.isEmpty(pi.installedVersion) && pi.installedVersion.contains(".") && pi.version.contains(".")) {
					String[] installedVerArr = pi.installedVersion.split("\\.");
					String[] verArr = pi.version.split("\\.");
					int compareRes = 0;
					
					for (int i = 0; i < (installedVerArr.length > verArr.length ? verArr.length : installedVerArr.length); ++i) {
						compareRes = versionComparator.compare(installedVerArr[i], verArr[i]);
						
						if (compareRes < 0) {
							return true;
						} else if (compareRes > 0) {
							return res;
						}
					}
					
					if (installedVerArr.length < verArr.length) {
						return true;
					}
				}
			}
		}
		return res;
	}
	
	public void queryPlugList() {
		if (!querying) {
			querying = true;
			try {
				PluginManager.getPlugInterface().queryPlugList(new PlugQueryCallback() {
    				@Override
    				public void onSuccess(List<TfPlugInfo> list) {
    					querying = false;
    					
    					// Merging with the live bundles fills in installed versions and states
    					// before the list is stored and announced.
    					List<TfPlugInfo> mergePlugList = mergeBundlesAndPlugs(TestBundle.getBundleContext().getBundles(), list);
    					com.bradeno.manager1.core.PlugManager.getInstance().setInstalledPlugs(mergePlugList);
    					EventBus.getInstance().postPlugListUpdated();
    				}
    				
    				@Override
    				public void onPlugExtra(String key, Map<String, String> map) {
    				}
    				
    				@Override
    				public void onFailed(String reason) {
    					querying = false;
    				}
    			});
			} catch (Exception e) {
				e.printStackTrace();
				querying = false;
			}
		}
	}
	
	// Adds installed bundles to the cloud list and copies their installed version and state.
	private List<TfPlugInfo> mergeBundlesAndPlugs(Bundle[] bundles, List<TfPlugInfo> plugList) {
		List<TfPlugInfo> res = new ArrayList<>();
		// Keyed by symbolic name; if two bundles share a name, the later one in the array wins.
		Map<String, Bundle> bundleMap = new HashMap<>();
		Map<String, List<TfPlugInfo>> plugMap = new HashMap<>();
		
		for (Bundle b : bundles) {
			if (!TextUtils.isEmpty(b.getName())) {
				bundleMap.put(b.getName(), b);
			}
		}
		
		// Cloud entries are grouped by name, since several may share one name with different
		// plug_id values.
		for (TfPlugInfo i : plugList) {
			if (!plugMap.containsKey(i.plug_name)) {
				plugMap.put(i.plug_name, new ArrayList<>());
			}
			plugMap.get(i.plug_name).add(i);
		}
		
		for (Map.Entry<String, Bundle> entry : bundleMap.entrySet()) {
			// A bundle with no cloud entry of its name becomes a synthetic entry without a
			// plug_id. Its available and installed versions are equal, so it never reports a newer
			// version.
			if (!plugMap.containsKey(entry.getKey())) {
				TfPlugInfo tfPlugInfo = new TfPlugInfo();
				tfPlugInfo.plug_name = entry.getKey();
				tfPlugInfo.version = entry.getValue().getVersion();
				tfPlugInfo.installedVersion = entry.getValue().getVersion();
				// STARTING and STOPPING map to installed; bundle states outside these cases leave
				// plugState untouched.
				switch (entry.getValue().getState()) {
				case Bundle.RESOLVED:
				case Bundle.UNINSTALLED:
					tfPlugInfo.plugState = PlugState.STATE_RESOLVED;
					break;
				case Bundle.INSTALLED:
				case Bundle.STOPPING:
				case Bundle.STARTING:
					tfPlugInfo.plugState = PlugState.STATE_INSTALLED;
					break;
				case Bundle.ACTIVE:
					tfPlugInfo.plugState = PlugState.STATE_ACTIVE;
					break;
				}
				plugMap.put(entry.getKey(), new ArrayList<>());
				plugMap.get(entry.getKey()).add(tfPlugInfo);
				continue;
			}
			for (TfPlugInfo i : plugMap.get(entry.getKey())) {
				// Only the entry whose plug_id matches the bundle's plug_id header takes its
				// installed version and state. Same-named entries with other ids stay as they came
				// from the cloud.
				if (TextUtils.equals(i.plug_id, (CharSequence) entry.getValue().getHeaders().get("plug_id"))) {
					i.installedVersion = entry.getValue().getVersion();
					switch (entry.getValue().getState()) {
					case Bundle.RESOLVED:
					case Bundle.UNINSTALLED:
						i.plugState = PlugState.STATE_RESOLVED;
						break;
					case Bundle.INSTALLED:
					case Bundle.STOPPING:
					case Bundle.STARTING:
						i.plugState = PlugState.STATE_INSTALLED;
						break;
					case Bundle.ACTIVE:
						i.plugState = PlugState.STATE_ACTIVE;
						break;
					}
				}
			}
		}
		
		// Cloud entries with no installed bundle pass through unchanged. The result's order
		// follows HashMap iteration, not the input list.
		for (List<TfPlugInfo> l : plugMap.values()) {
			res.addAll(l);
		}
		
		return res;
	}
	
	private Comparator<String> versionComparator = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			return compareParts(o1, o2);
		}
		
		public int compareParts(String aStr, String bStr) {
			int ret = 0;
			
			try {
				int a = Integer.parseInt(aStr);
				int b = Integer.parseInt(bStr);
				ret = Integer.valueOf(a).compareTo(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return ret;
		}
	};
	
	public static class NetworkReceiver extends BroadcastReceiver {
		@TargetApi(Build.VERSION_CODES.CUPCAKE)
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
	
			// Sync is enabled only when the available active network is Wi-Fi; a mobile network or
			// no network disables it.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				switch (activeNetInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					com.bradeno.manager1.core.PlugManager.getInstance().setSyncEnabled(true);
					break;
				default:
					com.bradeno.manager1.core.PlugManager.getInstance().setSyncEnabled(false);
					break;
				}
			} else {
				com.bradeno.manager1.core.PlugManager.getInstance().setSyncEnabled(false);
			}
		}
	}
	
	private BundleListener bundleListener = new BundleListener() {
		@Override
		public void bundleChanged(BundleEvent event) {
			switch (event.getType()) {
			// Install, uninstall and update change which bundles exist, so the whole list is
			// re-queried and merged.
			case BundleEvent.INSTALLED:
			case BundleEvent.UNINSTALLED:
			case BundleEvent.UPDATED:
				EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
				break;
			// Start and stop only change state, so existing entries are patched without a query.
			case BundleEvent.STARTED:
			case BundleEvent.STOPPED:
				handleBundleEvent(event);
				break;
			}
		}
	};
	
	public void stop() {
		TestBundle.getBundleContext().removeBundleListener(bundleListener);
		TestBundle.getBundleContext().getAndroidContext().unregisterReceiver(networkReceiver);
	}
	
	private void handleBundleEvent(BundleEvent event) {
		// The plug_id header is cast to String. A bundle without it yields null, which
		// updatePlugState ignores.
		String plugId = (String) event.getBundle().getHeaders().get("plug_id");
		
		switch (event.getType()) {
		case BundleEvent.STARTED:
			updatePlugState(plugId, PlugState.STATE_ACTIVE);
			break;
		case BundleEvent.STOPPED:
			updatePlugState(plugId, PlugState.STATE_INSTALLED);
			break;
		}
	}
	
	private void updatePlugState(String plugId, PlugState plugState) {
		if (!TextUtils.isEmpty(plugId)) {
			// Every stored entry with this id is updated, and each one gets its own state event.
			for (TfPlugInfo i : com.bradeno.manager1.core.PlugManager.getInstance().getInstalledPlugs()) {
				if (plugId.equals(i.plug_id)) {
					i.plugState = plugState;
					EventBus.getInstance().postPlugStateUpdated(i);
				}
			}
		}
	}
	private PlugManager() {
		// Creating the singleton registers its listener with EventBus, whose addListener posts the
		// addition to the main looper.
		EventBus.getInstance().addListener(eventListener);
	}
	
}
