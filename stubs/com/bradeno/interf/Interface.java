/*
 * Stand-in for the host app's shared interface (not served by any registry): the service that
 * each plug registers under its serviceName and that the host calls to run an action.
 */
package com.bradeno.interf;

import android.os.Bundle;

public interface Interface {
    void doAction(String plugUuid, String action, ContextWrapper kContext, int plugCallback, Bundle para);
}
