/*
 * Singleton that delivers EventType notifications to registered listeners on the Android main
 * thread. Each post method puts the event's ordinal, and optionally a TfPlugInfo, into a Message
 * for a main-looper Handler. That handler maps the code back to an EventType and calls every live
 * listener. Listeners are held weakly and are only added, removed or iterated on the main thread,
 * so the list needs no locking. dispatchAction, by contrast, runs plug-list queries directly on
 * the caller's thread and only moves the update-notice launch to the main thread.
 */
package com.bradeno.manager1.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager1.UpdateNoticeActivity;
import com.bradeno.manager1.plug.PlugItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventBus {
	private Handler handler = null;
	/**
	 * Weak references let listeners be collected if they are never removed; cleared entries are
	 * dropped at the next dispatch.
	 */
	private List<WeakReference<EventBusListener>> listeners = new ArrayList<>();
	
	public interface EventBusListener {
		public void onEvent(EventType eventType, Object obj);
	}
	
	private static class EventBusHolder {
		static EventBus instance = new EventBus();
	}
	
	public static EventBus getInstance() {
		return EventBusHolder.instance;
	}
	
	public void addListener(final EventBusListener listener) {
		if (listener != null) {
			// Adding through the handler keeps every change to the list on the main thread. A
			// listener added from inside onEvent is therefore appended after the running loop
			// ends, not during it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listeners.add(new WeakReference<>(listener));
				}
			});
		}
	}
	
	public void removeListener(final EventBusListener listener) {
		// Posted like addListener, so it also drops a listener whose addition is still queued.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator<WeakReference<EventBusListener>> itr = listeners.iterator(); itr.hasNext();) {
					if (itr.next().get() == listener) {
						itr.remove();
					}
				}
			}
		});
	}
	
	public void postPlugStateUpdated(TfPlugInfo plugInfo) {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_PLUG_STATE_UPDATED.ordinal();
		msg.obj = plugInfo;
		msg.sendToTarget();
	}
	
	public void postPlugListUpdated() {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_PLUG_LIST_UPDATED.ordinal();
		msg.sendToTarget();
	}
	
	public void postWifiStateUpdated() {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_WIFI_STATE_UPDATED.ordinal();
		msg.sendToTarget();
	}
	
	public void postUserSettingChanged() {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_USER_SETTING_CHANGED.ordinal();
		msg.sendToTarget();
	}
	
	public void postCurPlugEntitiesUpdated() {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_CUR_PLUG_ENTITIES_UPDATED.ordinal();
		msg.sendToTarget();
	}
	
	public void dispatchAction(ActionType actionType, PlugItem plugItem) {
		switch (actionType) {
		case ACTION_TYPE_GET_PLUG_LIST:
			PlugManager.getInstance().queryPlugList();
			break;
		case ACTION_TYPE_SHOW_UPDATE_NOTICE:
			// Needs a non-null plugItem. The notice appears only for an active plug with a newer
			// version whose pinned flag is off.
			if (!plugItem.isPinned() && plugItem.hasUpdate() && plugItem.getPlugState() == PlugState.STATE_ACTIVE) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UpdateNoticeActivity.launchUpdate(plugItem);
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	private EventBus() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				EventType[] eventTypes = EventType.values();
				
				// Ignore messages whose code is not a known event type
				if (what >= 0 && what < eventTypes.length) {
					EventType eventType = eventTypes[what];
					
					for (Iterator<WeakReference<EventBusListener>> itr = listeners.iterator(); itr.hasNext();) {
						// Each listener runs in its own try block, so one listener that throws
						// does not stop delivery to the rest.
						try {
							WeakReference<EventBusListener> listener = itr.next();
							
							if (listener.get() == null) {
								itr.remove();
							} else {
								listener.get().onEvent(eventType, msg.obj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
	public void postPlugEntitiesUpdated() {
		Message msg = handler.obtainMessage();
		msg.what = EventType.EVENT_TYPE_PLUG_ENTITIES_UPDATED.ordinal();
		msg.sendToTarget();
	}
}
