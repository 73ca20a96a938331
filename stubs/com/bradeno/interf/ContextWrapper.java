/*
 * Stand-in for the host app's shared context holder (not served by any registry).
 */
package com.bradeno.interf;

import android.content.Context;

public class ContextWrapper {
    private final Context context;

    public ContextWrapper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
