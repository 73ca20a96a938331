/*
 * Lists the requests handled by EventBus.dispatchAction: refresh the plug list, or show an update
 * notice.
 */
package com.bradeno.manager1.event;

public enum ActionType {
	ACTION_TYPE_GET_PLUG_LIST,
	ACTION_TYPE_SHOW_UPDATE_NOTICE
}
