/*
 * Wraps one TfPlugInfo for the plug-manager screens and answers display and policy questions about
 * it. When the wrapped info is null, nearly every method falls back to a fixed default. Most
 * policy answers come from string flags in the info's para map, combined with per-plug switches in
 * PluginSettings and records kept by the core.PlugManager singleton. Install and uninstall calls
 * first record a state in core.PlugManager and then hand the work to the plug interface or to the
 * OSGi bundle context. Visibility combines a reserved bundle name with optional date and
 * host-version windows, which checkDateAndVersionRange evaluates with the shared numeric
 * versionComparator.
 */
package com.bradeno.manager1.plug;

import android.text.TextUtils;
import android.util.Log;

import com.bradeno.interf.PlugInterface;
import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.PluginInstallCallback;
import com.bradeno.manager1.bundle.TestBundle;
import com.bradeno.manager1.event.PlugManager;
import com.bradeno.manager1.setting.PluginSettings;
import com.bradeno.manager1.util.PluginManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

public class PlugItem implements Serializable {
	/**
	 * Null is allowed; every accessor checks it and returns a neutral value instead of throwing.
	 */
	private PlugInterface.TfPlugInfo plugInfo = null;
	
	public PlugItem(PlugInterface.TfPlugInfo plugInfo) {
		this.plugInfo = plugInfo;
	}
	
	public String getPlugName() {
		return plugInfo != null ? plugInfo.plug_name : "";
	}
	
	public String getVersionText() {
		// Shows "installed -> available" when PlugManager reports a newer version. For example,
		// installedVersion 1.0 and version 1.2 give "1.0 -> 1.2"; otherwise only the available
		// version is shown.
		return plugInfo != null ? hasUpdate() ? plugInfo.installedVersion + " -> " + plugInfo.version : plugInfo.version : "";
	}
	
	public String getInfo() {
		return plugInfo != null ? plugInfo.info : "";
	}
	
	public void installFromAssets(WeakReference<PluginInstallCallback> callback) {
		if (plugInfo != null) {
			// Only removable plugs may be reinstalled from assets. A plug whose para sets
			// can_remove to "false" makes this throw a RuntimeException before any state changes.
			if (!isRemovable()) {
				throw new RuntimeException("未实现的业务:不允许卸载的插件");
			}
			// The state is recorded as resolved before the install call starts, so listeners see
			// it even while the install runs; a failing install call is only printed.
			com.bradeno.manager1.core.PlugManager.getInstance().setPlugState(plugInfo, PlugState.STATE_RESOLVED);
			try {
				// An assets install passes an empty id and relies on the plug name. The callback
				// is whatever the weak reference still holds at call time, which may be null.
				PluginManager.getPlugInterface().installBundleNoCondition(PlugInterface.InstallType.Assets, "", plugInfo.plug_name, callback.get());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void uninstall() {
		if (plugInfo != null) {
			Log.e("管理插件", "卸载不可用的插件:" + plugInfo.plug_name + "\t" + getVersionText());
			try {
				// Uninstalls every framework bundle whose name equals plug_name and whose plug_id
				// manifest header equals plug_id. Several matches are all removed, and
				// TextUtils.equals treats two null ids as equal. Any exception stops the loop and
				// is only printed.
				Bundle[] bundles = TestBundle.getBundleContext().getBundles();
				String plugId = plugInfo.plug_id;
				for (int i = 0; i < bundles.length; ++i) {
					Bundle bundle = bundles[i];
					if (bundle.getName().equals(plugInfo.plug_name)) {
						CharSequence thisPlugId = (CharSequence) bundle.getHeaders().get("plug_id");
	
						if (TextUtils.equals(thisPlugId, plugId)) {
							bundle.uninstall();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void installFromCloud(WeakReference<PluginInstallCallback> callback) {
		if (plugInfo != null) {
			// Unlike the assets path, a cloud install records the plug as active up front and
			// passes both the id and the name.
			com.bradeno.manager1.core.PlugManager.getInstance().setPlugState(plugInfo, PlugState.STATE_ACTIVE);
			try {
				PluginManager.getPlugInterface().installBundleNoCondition(PlugInterface.InstallType.Cloud, plugInfo.plug_id, plugInfo.plug_name, callback.get());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isRemovable() {
		// A null info counts as removable; otherwise canRemove decides.
		return plugInfo != null ? canRemove() : true;
	}
	
	public PlugState getPlugState() {
		return plugInfo != null ? plugInfo.plugState : PlugState.STATE_NONE;
	}
	
	public boolean isNew() {
		// A plug counts as new when no installed version is recorded, as for a cloud entry that
		// mergeBundlesAndPlugs matched to no bundle.
		return (plugInfo != null && plugInfo.installedVersion == null);
	}
	
	public String getIcon() {
		return plugInfo != null ? plugInfo.icon : null;
	}
	
	public boolean canJump() {
		boolean ret = false;
		
		// Only the exact string "true" enables jumping; a missing para, a missing key or any other
		// value gives false.
		if (plugInfo != null && plugInfo.para != null && plugInfo.para.containsKey("can_jump")) {
			ret = TextUtils.equals(plugInfo.para.get("can_jump"), "true");
		}
		
		return ret;
	}
	
	public boolean isSamePlug(PlugItem plug) {
		// The other item and its info must be non-null, and a null plug_id on the other item
		// always gives false.
		return (plugInfo != null && plug.plugInfo.plug_id != null) ? TextUtils.equals(plug.plugInfo.plug_id, plugInfo.plug_id) : false;
	}
	
	public String getPlugId() {
		return (plugInfo != null && plugInfo.plug_id != null) ? plugInfo.plug_id : "";
	}
	
	public boolean isPinned() {
		// Reads core.PlugManager.isUpdateEnabled for this info, which is the same flag that
		// setPinned writes.
		return plugInfo != null ? com.bradeno.manager1.core.PlugManager.getInstance().isUpdateEnabled(plugInfo) : false;
	}
	
	public void setPinned(boolean pinned) {
		if (plugInfo != null) {
			com.bradeno.manager1.core.PlugManager.getInstance().setUpdateEnabled(plugInfo, pinned);
		}
	}
	
	public boolean hasUpdate() {
		return plugInfo != null ? PlugManager.getInstance().hasNewerVersion(plugInfo) : false;
	}
	
	public boolean isActive() {
		return getPlugState() == PlugInterface.PlugState.STATE_ACTIVE;
	}
	
	public boolean isDisabled() {
		// Reads the state that installFromCloud and installFromAssets record.
		return plugInfo != null && !PluginSettings.getInstance().isPlugEnabled(plugInfo);
	}
	
	public boolean isPending() {
		// Reads core.PlugManager.isPendingPlug, the set that markPending and clearPending maintain;
		// a null info counts as pending.
		return plugInfo != null ? com.bradeno.manager1.core.PlugManager.getInstance().isPendingPlug(plugInfo) : true;
	}
	
	public void markPending() {
		if (plugInfo != null) {
			com.bradeno.manager1.core.PlugManager.getInstance().addPendingPlug(plugInfo);
		}
	}
	
	public void clearPending() {
		if (plugInfo != null) {
			com.bradeno.manager1.core.PlugManager.getInstance().removePendingPlug(plugInfo);
		}
	}
	
	public boolean isForceUpdate() {
		boolean res = false;
		
		if (plugInfo == null) {
			res = false;
		} else if (plugInfo.para == null) {
			res = false;
		} else if (TextUtils.equals(plugInfo.para.get("force_update"), "true")) {
			res = true;
		}
		
		return res;
	}
	
	public boolean shouldAutoInstall() {
		boolean res = false;
		
		if (plugInfo == null) {
			res = false;
		} else if (plugInfo.para == null) {
			res = true;
		} else if (!TextUtils.isEmpty(plugInfo.para.get("auto_install")) && plugInfo.para.get("auto_install").equals("false")) {
			res = false;
		} else {
			res = PluginSettings.getInstance().isPlugEnabled(plugInfo);
		}
		
		return res;
	}
	
	public boolean isShowable() {
		// The bundle named SystemBundle is never shown; this assumes plug_name is non-null.
		return plugInfo != null && !plugInfo.plug_name.equals("SystemBundle") && isWithinValidRange();
	}
	
	public boolean isWithinValidRange() {
		boolean ret = false;
		
		if (plugInfo == null) {
			ret = false;
		} else if (plugInfo.para == null) {
			ret = true;
		} else {
			String dateStart = plugInfo.para.get("date_start");
			String dateEnd = plugInfo.para.get("date_end");
			String versionStart = plugInfo.para.get("version_start");
			String versionEnd = plugInfo.para.get("version_end");
			
			// With no bound set at all the plug is always in range, and no date parsing happens.
			if (TextUtils.isEmpty(dateStart) && TextUtils.isEmpty(dateEnd) && TextUtils.isEmpty(versionStart) && TextUtils.isEmpty(versionEnd)) {
				ret = true;
			} else {
				ret = checkDateAndVersionRange(dateStart, dateEnd, versionStart, versionEnd);
			}
		}
		
		return ret;
	}
	
	// Date-only bounds are compared against today at midnight; version bounds against the host version.
	private boolean checkDateAndVersionRange(String dateStart, String dateEnd, String versionStart, String versionEnd) {
		boolean ret = false;
		Date now = new Date();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
		if (!TextUtils.isEmpty(dateStart)) {
			try {
				// A value longer than the ten-character day pattern is read as a full timestamp
				// and compared with the exact current time. Shorter values are read as a day and
				// compared with today's midnight, so a start day of today already passes.
				if (dateStart.length() > "yyyy-MM-dd".length()) {
					if (now.before(dateTimeFormat.parse(dateStart))) {
						return ret;
					}
				} else {
					Date d = dateFormat.parse(dateStart);
					Calendar dStart = Calendar.getInstance();
					dStart.setTime(d);
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTime(now);
					nowCal.set(Calendar.HOUR_OF_DAY, 0);
					nowCal.set(Calendar.MINUTE, 0);
					nowCal.set(Calendar.SECOND, 0);
					nowCal.set(Calendar.MILLISECOND, 0);
					
					if (nowCal.compareTo(dStart) < 0) {
						return ret;
					}
				}
			} catch (ParseException e) {
				// An unparseable date is printed and that bound is ignored rather than failing the
				// check.
				e.printStackTrace();
			}
		}
		
		if (!TextUtils.isEmpty(dateEnd)) {
			try {
				if (dateEnd.length() > "yyyy-MM-dd".length()) {
					if (now.after(dateTimeFormat.parse(dateEnd))) {
						return ret;
					}
				} else {
					Date d = dateFormat.parse(dateEnd);
					Calendar dEnd = Calendar.getInstance();
					dEnd.setTime(d);
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTime(now);
					nowCal.set(Calendar.HOUR_OF_DAY, 0);
					nowCal.set(Calendar.MINUTE, 0);
					nowCal.set(Calendar.SECOND, 0);
					nowCal.set(Calendar.MILLISECOND, 0);
					
					// Comparing midnights keeps the whole end day valid; the plug drops out from
					// the next day on.
					if (nowCal.compareTo(dEnd) > 0) {
						return ret;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		String hostVersion = PluginManager.hostVersion;
		// Version bounds apply only when both the host version and the bound contain a dot;
		// otherwise they are ignored.
		if (hostVersion.contains(".")) {
			String[] hostVerArr = hostVersion.split("\\.");
			
			if (!TextUtils.isEmpty(versionStart) && versionStart.contains(".")) {
				int compareRes = 0;
				String[] verArr = versionStart.split("\\.");
				
				// Compares numeric parts over the shorter length and stops at the first
				// difference. For example, host 3.2.1 against start 3.10 fails because 2 is less
				// than 10.
				for (int i = 0; i < (hostVerArr.length > verArr.length ? verArr.length : hostVerArr.length); ++i) {
					compareRes = versionComparator.compare(hostVerArr[i], verArr[i]);
					
					if (compareRes < 0) {
						return ret;
					} else if (compareRes > 0) {
						break;
					}
				}
				
				// When all shared parts are equal, a shorter host counts as lower, so host 2.1 is
				// below start 2.1.0.
				if (compareRes == 0 && hostVerArr.length < verArr.length) {
					return ret;
				}
			}
			
			if (!TextUtils.isEmpty(versionEnd) && versionEnd.contains(".")) {
				int compareRes = 0;
				String[] verArr = versionEnd.split("\\.");
				
				for (int i = 0; i < (hostVerArr.length > verArr.length ? verArr.length : hostVerArr.length); ++i) {
					compareRes = versionComparator.compare(hostVerArr[i], verArr[i]);
					
					if (compareRes > 0) {
						return ret;
					} else if (compareRes < 0) {
						break;
					}
				}
				
				// Likewise, host 2.1.5 is above end 2.1 and falls outside the window, while a
				// bound equal to the host version passes on both sides.
				if (compareRes == 0 && hostVerArr.length > verArr.length) {
					return ret;
				}
			}
		}
		
		// Reaching here means every bound that was set has passed.
		return true;
	}
	public boolean shouldAutoUpdate() {
		// Follows the same rule as shouldAutoInstall, keyed on auto_update.
		boolean res = false;
		
		if (plugInfo == null) {
			res = false;
		} else if (plugInfo.para == null) {
			res = true;
		} else if (!TextUtils.isEmpty(plugInfo.para.get("auto_update")) && plugInfo.para.get("auto_update").equals("false")) {
			res = false;
		} else {
			res = PluginSettings.getInstance().isPlugEnabled(plugInfo);
		}
		
		return res;
	}
	
	public boolean canRemove() {
		boolean res = false;
		
		if (plugInfo == null) {
			res = true;
		} else if (plugInfo.para == null) {
			res = true;
		} else if (TextUtils.isEmpty(plugInfo.para.get("can_remove")) || !plugInfo.para.get("can_remove").equals("false")) {
			res = true;
		}
		
		return res;
	}
	
	// Every "key=value" pair, or every entry of a JSON object, in can_use must match the host setting.
	public boolean canUse() {
		boolean ret = false;
		
		if (plugInfo == null) {
			ret = false;
		} else if (plugInfo.para == null) {
			ret = true;
		} else {
			ret = true;
			
			// Both formats are tried in turn: comma-separated key=value pairs first, then the
			// whole string as a JSON object. A plain pair list fails JSON parsing, which is
			// caught, so it passes once all its pairs match; pieces without '=' are skipped.
			if (!TextUtils.isEmpty(plugInfo.para.get("can_use"))) {
				String canUseString = plugInfo.para.get("can_use");
				
				try {
					String[] splitedArr = canUseString.split(",");
					for (String s : splitedArr) {
						if (s.contains("=")) {
							// Passes the first two '='-separated pieces of the pair to
							// PluginManager.isSettingEquals.
							if (!PluginManager.isSettingEquals(s.split("=")[0], s.split("=")[1])) {
								return false;
							}
						}
					}
					
					JSONObject obj = new JSONObject(canUseString);
					Iterator<String> keys = obj.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (!PluginManager.isSettingEquals(key, obj.getString(key))) {
							return false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public String getDisplayName() {
		String ret = "";
		
		if (plugInfo == null) {
			ret = "";
		} else if (plugInfo.para == null) {
			ret = plugInfo.plug_name;
		} else {
			// A non-empty display_name overrides plug_name; a null info yields an empty string.
			if (!TextUtils.isEmpty(plugInfo.para.get("display_name"))) {
				ret = plugInfo.para.get("display_name");
			} else {
				ret = plugInfo.plug_name;
			}
		}
		
		return ret;
	}
	
	public boolean shouldAutoStart() {
		boolean res = false;
		
		if (plugInfo == null) {
			res = false;
		} else if (plugInfo.para == null) {
			res = true;
		} else if (!TextUtils.isEmpty(plugInfo.para.get("auto_start")) && plugInfo.para.get("auto_start").equals("false")) {
			res = false;
		} else {
			res = PluginSettings.getInstance().isPlugEnabled(plugInfo);
		}
		
		return res;
	}
	
	/**
	 * Compares one dot-separated part as an integer, so 10 sorts after 9. A part that is not a
	 * number is printed and treated as equal; for example, 2a against 3 gives 0.
	 */
	private static Comparator<String> versionComparator = new Comparator<String>() {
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
}
