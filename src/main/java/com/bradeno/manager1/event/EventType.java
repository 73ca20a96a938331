/*
 * Lists the events delivered to EventBus listeners; each ordinal travels as a Message's what code.
 */
package com.bradeno.manager1.event;

public enum EventType {
	EVENT_TYPE_PLUG_LIST_UPDATED,
	EVENT_TYPE_PLUG_STATE_UPDATED,
	EVENT_TYPE_WIFI_STATE_UPDATED,
	EVENT_TYPE_PLUG_ENTITIES_UPDATED,
	EVENT_TYPE_CUR_PLUG_ENTITIES_UPDATED,
	EVENT_TYPE_USER_SETTING_CHANGED
}
