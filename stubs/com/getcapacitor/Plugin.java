// Stand-in for Capacitor (not a library Maven can use): the base of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }

    /** Called once the bridge has made the plugin and handed it the context. */
    public void load() {}
}
