/*
 * Capacitor bridge activity that registers the live-timer plugin before the bridge starts, so the
 * web layer can call it.
 */
package de.tormevan.sportchallenge;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RivaliqLiveTimerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
