package com.tellalix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge; registers NativePlugin on create and shuts the shared TorrentEngine
 * only when the activity is finishing.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom native plugins BEFORE the Bridge is created.
        registerPlugin(NativePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stop the torrent engine when truly leaving the app (not on rotation/recreate).
        if (isFinishing()) TorrentEngine.get(this).shutdown();
        // Engine shutdown runs before the superclass teardown.
        super.onDestroy();
    }
}
