/*
 * Handles host actions addressed to the "manager" plugin: "init" opens MainActivity with the
 * caller's bundle as extras, "checkUpdate" posts a plugin-list request on the event bus, and
 * anything else is ignored.
 */
package com.bradeno.manager1.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bradeno.interf.ContextWrapper;
import com.bradeno.interf.Interface;
import com.bradeno.manager1.MainActivity;
import com.bradeno.manager1.event.ActionType;
import com.bradeno.manager1.event.EventBus;

public class Impl implements Interface {
    @Override
    public void doAction(String plugUuid, String action, ContextWrapper kContext, int plugCallback, Bundle para) {
        if("manager".equals(plugUuid)) {
            if(TextUtils.equals("init", action)) {
                Intent intent = new Intent(kContext.getContext(), MainActivity.class);
                intent.putExtras(para);
                kContext.getContext().startActivity(intent);
            }else if(TextUtils.equals("checkUpdate", action)) {
                // Passes null as the payload, so the event type alone asks for the plugin list.
                EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
            }
        }
    }
}
