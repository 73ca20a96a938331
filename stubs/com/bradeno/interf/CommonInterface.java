/*
 * Stand-in for the host app's common service interface (not served by any registry), such as the
 * "lujing" service that answers the host's version name.
 */
package com.bradeno.interf;

public interface CommonInterface {
    interface Callback {
        void callback(boolean isSuccess, String callback, String error);
    }

    void call(String serviceName, String method, String para, Callback callback);
}
